/*
 * One key/value pair from the config list, filled by Gson from "key" and "value". Each getter
 * returns null when its field is missing.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * ConfigEntity
 */
public class ConfigEntity {
    @SerializedName("key")
    private String key = null;

    @SerializedName("value")
    private String value = null;

    @Schema(description = "")
    public String getKey() {
        return key;
    }

    @Schema(description = "")
    public String getValue() {
        return value;
    }
}
