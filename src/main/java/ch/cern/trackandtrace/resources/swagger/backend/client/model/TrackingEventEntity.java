/*
 * Body of the tracking event POST, set field by field and written to JSON by Gson under the
 * SerializedName names. Fields left unset stay null, and Gson omits them by default.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * TrackingEventEntity
 */
public class TrackingEventEntity {
    @SerializedName("activity")
    private String activity = null;

    @SerializedName("username")
    private String username = null;

    @SerializedName("email")
    private String email = null;

    /**
     * Epoch milliseconds, written as a JSON number.
     */
    @SerializedName("timestampMillis")
    private Long timestampMillis = null;

    @SerializedName("url")
    private String url = null;

    /**
     * Gson writes data as a JSON string, so JSON text set here arrives quoted and escaped, not as
     * a nested object.
     */
    @SerializedName("data")
    private String data = null;

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The boxed Long lets the timestamp stay null, so Gson omits it instead of sending 0.
     */
    public void setTimestampMillis(Long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setData(String data) {
        this.data = data;
    }
}
