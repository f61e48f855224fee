/*
 * Holds one barcode, filled by Gson from the JSON field "barcode". getBarcode returns null when
 * the answer lacks that field.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * QualiacBarcodeModelEntity
 */
public class QualiacBarcodeModelEntity {
    @SerializedName("barcode")
    private String barcode = null;

    @Schema(description = "")
    public String getBarcode() {
        return barcode;
    }
}
