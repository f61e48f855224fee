/*
 * Describes a loading event as Gson maps it: the user, the vehicle licence plate, a loading
 * date-time string and the list of objects loaded. Fluent methods return this for chaining
 * alongside plain getters and setters. The objects list starts empty. equals, hashCode and
 * toString use all four fields.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * QualiacLoadedItemsModelEntity
 */

public class QualiacLoadedItemsModelEntity {

    @SerializedName("userId")
    private String userId = null;

    /**
     * Stored as text exactly as received; no normalising of case or spacing is done.
     */
    @SerializedName("vehicleLicencePlate")
    private String vehicleLicencePlate = null;

    /**
     * The timestamp stays a String, so any format the sender uses is kept unchecked.
     */
    @SerializedName("loadingDateTime")
    private String loadingDateTime = null;

    /**
     * Starts as an empty ArrayList, so addObjectsItem works on a fresh instance without calling
     * objects first.
     */
    @SerializedName("objects")
    private List<QualiacObjectModelEntity> objects = new ArrayList<QualiacObjectModelEntity>();

    public QualiacLoadedItemsModelEntity userId(String userId) {
        this.userId = userId;
        return this;
    }

    @Schema(required = true, description = "")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public QualiacLoadedItemsModelEntity vehicleLicencePlate(String vehicleLicencePlate) {
        this.vehicleLicencePlate = vehicleLicencePlate;
        return this;
    }

    @Schema(required = true, description = "")
    public String getVehicleLicencePlate() {
        return vehicleLicencePlate;
    }

    public void setVehicleLicencePlate(String vehicleLicencePlate) {
        this.vehicleLicencePlate = vehicleLicencePlate;
    }

    public QualiacLoadedItemsModelEntity loadingDateTime(String loadingDateTime) {
        this.loadingDateTime = loadingDateTime;
        return this;
    }

    @Schema(required = true, description = "")
    public String getLoadingDateTime() {
        return loadingDateTime;
    }

    public void setLoadingDateTime(String loadingDateTime) {
        this.loadingDateTime = loadingDateTime;
    }

    /**
     * Stores the given list reference; later additions go into the caller's list.
     */
    public QualiacLoadedItemsModelEntity objects(List<QualiacObjectModelEntity> objects) {
        this.objects = objects;
        return this;
    }

    /**
     * Throws NullPointerException if objects was set to null, or UnsupportedOperationException if
     * the held list is unmodifiable.
     */
    public QualiacLoadedItemsModelEntity addObjectsItem(QualiacObjectModelEntity objectsItem) {
        this.objects.add(objectsItem);
        return this;
    }

    @Schema(required = true, description = "")
    public List<QualiacObjectModelEntity> getObjects() {
        return objects;
    }

    public void setObjects(List<QualiacObjectModelEntity> objects) {
        this.objects = objects;
    }


    /**
     * Uses exact-class matching and null-safe comparison of the four fields; the list compares
     * element by element and in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QualiacLoadedItemsModelEntity qualiacLoadedItemsModelEntity = (QualiacLoadedItemsModelEntity) o;
        return Objects.equals(this.userId, qualiacLoadedItemsModelEntity.userId) &&
                Objects.equals(this.vehicleLicencePlate, qualiacLoadedItemsModelEntity.vehicleLicencePlate) &&
                Objects.equals(this.loadingDateTime, qualiacLoadedItemsModelEntity.loadingDateTime) &&
                Objects.equals(this.objects, qualiacLoadedItemsModelEntity.objects);
    }

    /**
     * Hashes the same four fields as equals, so it must be updated with equals whenever a field is
     * added.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, vehicleLicencePlate, loadingDateTime, objects);
    }


    /**
     * Each of the four fields goes on its own line, and elements of the objects list are indented
     * as nested blocks.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class QualiacLoadedItemsModelEntity {\n");

        sb.append("    userId: ").append(toIndentedString(userId)).append("\n");
        sb.append("    vehicleLicencePlate: ").append(toIndentedString(vehicleLicencePlate)).append("\n");
        sb.append("    loadingDateTime: ").append(toIndentedString(loadingDateTime)).append("\n");
        sb.append("    objects: ").append(toIndentedString(objects)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Prints unset fields as "null" instead of throwing.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
