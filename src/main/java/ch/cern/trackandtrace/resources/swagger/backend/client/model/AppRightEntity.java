/*
 * One app right, read by Gson from the JSON field "name". The field stays null when the answer
 * lacks it.
 */
package ch.cern.trackandtrace.resources.swagger.backend.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * AppRightEntity
 */
public class AppRightEntity {
    @SerializedName("name")
    private String name = null;

    @Schema(description = "")
    public String getName() {
        return name;
    }
}
