/*
 * Describes a completed delivery as Gson maps it: who delivered it, the delivery, location and
 * badge ids, three free-text fields, a nested status, a date-time string and the list of objects
 * handed over. Each field has a fluent method that returns this, plus a getter and setter. The
 * objects list starts empty so items can be appended straight away. equals, hashCode and toString
 * use all ten fields in the same order.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * QualiacDeliveredItemsModelEntity
 */

public class QualiacDeliveredItemsModelEntity {
    /**
     * As with the other keys, the JSON key comes from SerializedName and must stay in step with
     * the receiving service.
     */
    @SerializedName("userId")
    private String userId = null;

    @SerializedName("deliveryId")
    private String deliveryId = null;

    @SerializedName("locationId")
    private String locationId = null;

    @SerializedName("badgeId")
    private String badgeId = null;

    @SerializedName("deliveryComment")
    private String deliveryComment = null;

    @SerializedName("openAreaDescription")
    private String openAreaDescription = null;

    @SerializedName("damageDescription")
    private String damageDescription = null;

    /**
     * A nested object, serialized by Gson as a JSON object with its own fields rather than as a
     * string.
     */
    @SerializedName("deliveryStatus")
    private QualiacStatusEntity deliveryStatus = null;

    /**
     * The timestamp is held as plain text; nothing here parses or checks its format, so the
     * sender's format passes through unchanged.
     */
    @SerializedName("deliveryDateTime")
    private String deliveryDateTime = null;

    /**
     * Starts as an empty ArrayList rather than null, so addObjectsItem works on a new instance.
     * The element type is the same one the loaded-items model uses.
     */
    @SerializedName("objects")
    private List<QualiacObjectModelEntity> objects = new ArrayList<QualiacObjectModelEntity>();

    /**
     * Assigns and returns this so several fields can be set in one chained expression.
     */
    public QualiacDeliveredItemsModelEntity userId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * required = true is schema metadata only; the value can still be null at runtime.
     */
    @Schema(required = true, description = "")
    public String getUserId() {
        return userId;
    }


    /**
     * Makes the same assignment as userId(String) but returns void, so it cannot be chained.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public QualiacDeliveredItemsModelEntity deliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
        return this;
    }

    @Schema(required = true, description = "")
    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public QualiacDeliveredItemsModelEntity locationId(String locationId) {
        this.locationId = locationId;
        return this;
    }

    @Schema(required = true, description = "")
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public QualiacDeliveredItemsModelEntity badgeId(String badgeId) {
        this.badgeId = badgeId;
        return this;
    }

    @Schema(required = true, description = "")
    public String getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public QualiacDeliveredItemsModelEntity deliveryComment(String deliveryComment) {
        this.deliveryComment = deliveryComment;
        return this;
    }

    @Schema(required = true, description = "")
    public String getDeliveryComment() {
        return deliveryComment;
    }

    public void setDeliveryComment(String deliveryComment) {
        this.deliveryComment = deliveryComment;
    }

    public QualiacDeliveredItemsModelEntity openAreaDescription(String openAreaDescription) {
        this.openAreaDescription = openAreaDescription;
        return this;
    }

    @Schema(required = true, description = "")
    public String getOpenAreaDescription() {
        return openAreaDescription;
    }

    public void setOpenAreaDescription(String openAreaDescription) {
        this.openAreaDescription = openAreaDescription;
    }

    public QualiacDeliveredItemsModelEntity damageDescription(String damageDescription) {
        this.damageDescription = damageDescription;
        return this;
    }

    @Schema(required = true, description = "")
    public String getDamageDescription() {
        return damageDescription;
    }

    public void setDamageDescription(String damageDescription) {
        this.damageDescription = damageDescription;
    }

    public QualiacDeliveredItemsModelEntity deliveryStatus(QualiacStatusEntity deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
        return this;
    }

    @Schema(required = true, description = "")
    public QualiacStatusEntity getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(QualiacStatusEntity deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public QualiacDeliveredItemsModelEntity deliveryDateTime(String deliveryDateTime) {
        this.deliveryDateTime = deliveryDateTime;
        return this;
    }

    @Schema(required = true, description = "")
    public String getDeliveryDateTime() {
        return deliveryDateTime;
    }

    public void setDeliveryDateTime(String deliveryDateTime) {
        this.deliveryDateTime = deliveryDateTime;
    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller and this object share later
     * changes.
     */
    public QualiacDeliveredItemsModelEntity objects(List<QualiacObjectModelEntity> objects) {
        this.objects = objects;
        return this;
    }

    /**
     * Throws NullPointerException if objects was replaced with null, and
     * UnsupportedOperationException if an unmodifiable list was passed in.
     */
    public QualiacDeliveredItemsModelEntity addObjectsItem(QualiacObjectModelEntity objectsItem) {
        this.objects.add(objectsItem);
        return this;
    }

    /**
     * Returns the live list, so callers can add or remove objects through it.
     */
    @Schema(required = true, description = "")
    public List<QualiacObjectModelEntity> getObjects() {
        return objects;
    }

    public void setObjects(List<QualiacObjectModelEntity> objects) {
        this.objects = objects;
    }


    /**
     * Because of the getClass check, instances of different classes never match even if their
     * fields do. Every one of the ten fields must match, including the nested status and the list,
     * element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QualiacDeliveredItemsModelEntity qualiacDeliveredItemsModelEntity = (QualiacDeliveredItemsModelEntity) o;
        return Objects.equals(this.userId, qualiacDeliveredItemsModelEntity.userId) &&
                Objects.equals(this.deliveryId, qualiacDeliveredItemsModelEntity.deliveryId) &&
                Objects.equals(this.locationId, qualiacDeliveredItemsModelEntity.locationId) &&
                Objects.equals(this.badgeId, qualiacDeliveredItemsModelEntity.badgeId) &&
                Objects.equals(this.deliveryComment, qualiacDeliveredItemsModelEntity.deliveryComment) &&
                Objects.equals(this.openAreaDescription, qualiacDeliveredItemsModelEntity.openAreaDescription) &&
                Objects.equals(this.damageDescription, qualiacDeliveredItemsModelEntity.damageDescription) &&
                Objects.equals(this.deliveryStatus, qualiacDeliveredItemsModelEntity.deliveryStatus) &&
                Objects.equals(this.deliveryDateTime, qualiacDeliveredItemsModelEntity.deliveryDateTime) &&
                Objects.equals(this.objects, qualiacDeliveredItemsModelEntity.objects);
    }

    /**
     * Mixes the same ten fields as equals; changing any of them after the object is stored as a
     * hash key makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, deliveryId, locationId, badgeId, deliveryComment, openAreaDescription, damageDescription, deliveryStatus, deliveryDateTime, objects);
    }


    /**
     * The objects list prints in ArrayList form, such as "[a, b]". Each element's multi-line
     * toString is indented by the replace in toIndentedString, so nested object blocks line up
     * under the label.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class QualiacDeliveredItemsModelEntity {\n");

        sb.append("    userId: ").append(toIndentedString(userId)).append("\n");
        sb.append("    deliveryId: ").append(toIndentedString(deliveryId)).append("\n");
        sb.append("    locationId: ").append(toIndentedString(locationId)).append("\n");
        sb.append("    badgeId: ").append(toIndentedString(badgeId)).append("\n");
        sb.append("    deliveryComment: ").append(toIndentedString(deliveryComment)).append("\n");
        sb.append("    openAreaDescription: ").append(toIndentedString(openAreaDescription)).append("\n");
        sb.append("    damageDescription: ").append(toIndentedString(damageDescription)).append("\n");
        sb.append("    deliveryStatus: ").append(toIndentedString(deliveryStatus)).append("\n");
        sb.append("    deliveryDateTime: ").append(toIndentedString(deliveryDateTime)).append("\n");
        sb.append("    objects: ").append(toIndentedString(objects)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // null prints as "null" so toString never fails on unset fields.
        if (o == null) {
            return "null";
        }
        // Adds four spaces after every newline, so a nested block "x {\n    y\n}" is shifted one
        // more level inside this object's output.
        return o.toString().replace("\n", "\n    ");
    }

}
