/*
 * Answer of the login call, read by Gson. sessionToken, email and name come from JSON fields of
 * the same names and stay null when the answer leaves them out.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * LoginResponseViewModelEntity
 */
public class LoginResponseViewModelEntity {
    /**
     * SerializedName fixes the JSON name, so renaming the Java field does not change what Gson
     * reads.
     */
    @SerializedName("sessionToken")
    private String sessionToken = null;

    @SerializedName("email")
    private String email = null;

    @SerializedName("name")
    private String name = null;

    @Schema(description = "")
    public String getSessionToken() {
        return sessionToken;
    }

    @Schema(description = "")
    public String getEmail() {
        return email;
    }

    @Schema(description = "")
    public String getName() {
        return name;
    }
}
