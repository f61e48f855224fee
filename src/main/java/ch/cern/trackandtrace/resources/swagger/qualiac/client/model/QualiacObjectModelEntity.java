/*
 * Holds one tracked object as Gson maps it: its code, a nested status and an optional delivery id.
 * Unlike the other two fields, the delivery id getter is not marked required in its schema
 * annotation. Fluent methods, getters and setters set each field. equals, hashCode and toString
 * use all three fields.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * QualiacObjectModelEntity
 */

public class QualiacObjectModelEntity {
    @SerializedName("code")
    private String code = null;

    @SerializedName("status")
    private QualiacStatusEntity status = null;

    /**
     * Optional per its schema annotation; when unset it stays null and prints as "null".
     */
    @SerializedName("deliveryId")
    private String deliveryId = null;

    public QualiacObjectModelEntity code(String code) {
        this.code = code;
        return this;
    }

    /**
     * required = true documents the field but does not stop it from being null.
     */
    @Schema(required = true, description = "")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public QualiacObjectModelEntity status(QualiacStatusEntity status) {
        this.status = status;
        return this;
    }

    @Schema(required = true, description = "")
    public QualiacStatusEntity getStatus() {
        return status;
    }

    public void setStatus(QualiacStatusEntity status) {
        this.status = status;
    }

    public QualiacObjectModelEntity deliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
        return this;
    }

    @Schema(description = "")
    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    /**
     * Two objects match only if they have the same class and equal code, status and deliveryId,
     * with null matching null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QualiacObjectModelEntity qualiacObjectModelEntity = (QualiacObjectModelEntity) o;
        return Objects.equals(this.code, qualiacObjectModelEntity.code) &&
                Objects.equals(this.status, qualiacObjectModelEntity.status) &&
                Objects.equals(this.deliveryId, qualiacObjectModelEntity.deliveryId);
    }

    /**
     * Objects.hash builds on Arrays.hashCode, so an instance with all three fields null hashes to
     * ((1*31+0)*31+0)*31+0 = 29791.
     */
    @Override
    public int hashCode() {
        return Objects.hash(code, status, deliveryId);
    }


    /**
     * Prints the three fields on indented lines; the nested status block is shifted one level
     * further.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class QualiacObjectModelEntity {\n");

        sb.append("    code: ").append(toIndentedString(code)).append("\n");
        sb.append("    status: ").append(toIndentedString(status)).append("\n");
        sb.append("    deliveryId: ").append(toIndentedString(deliveryId)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // null becomes the text "null" so toString works on a partly filled object.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
