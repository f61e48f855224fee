/*
 * Body of the login call, filled through setters and written to JSON by Gson. It has no getters,
 * so the app only sends it and never reads it back.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * LoginViewModelEntity
 */
public class LoginViewModelEntity {
    @SerializedName("username")
    private String username = null;

    @SerializedName("password")
    private String password = null;

    /**
     * Gson leaves out null fields by default, so an unset deviceId or deviceInfo is not sent at
     * all.
     */
    @SerializedName("deviceId")
    private String deviceId = null;

    @SerializedName("deviceInfo")
    private String deviceInfo = null;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
