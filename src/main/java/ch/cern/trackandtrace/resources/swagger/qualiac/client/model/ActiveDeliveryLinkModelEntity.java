package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * ActiveDeliveryLinkModelEntity: one entry of the "links" list of an ActiveDelivery answer, only
 * read by Gson.
 */
public class ActiveDeliveryLinkModelEntity {
    @SerializedName("rel")
    private String rel = null;

    @SerializedName("href")
    private String href = null;
}
