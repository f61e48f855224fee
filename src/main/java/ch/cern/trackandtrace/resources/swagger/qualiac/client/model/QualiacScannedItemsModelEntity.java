/*
 * A Gson-mapped record of one scan: the user, the location, a date-time string and the list of
 * scanned objects, each stored under the JSON key named in its @SerializedName annotation. Every
 * field has a getter, a void setter and a same-named setter that returns this, so callers can
 * build an instance in one chained expression. equals and hashCode both use all four fields.
 * toString renders a multi-line dump through toIndentedString, so nested objects keep their own
 * layout.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * QualiacScannedItemsModelEntity
 */
public class QualiacScannedItemsModelEntity {
  @SerializedName("userId")
  private String userId = null;

  @SerializedName("locationId")
  private String locationId = null;

  @SerializedName("dateTime")
  private String dateTime = null;

  /**
   * Starts as an empty list so addObjectsItem works on a fresh instance; once objects(null) or
   * setObjects(null) has run, addObjectsItem throws NullPointerException.
   */
  @SerializedName("objects")
  private List<QualiacObjectModelEntity> objects = new ArrayList<>();

  /**
   * Returns this so setters chain, e.g. new
   * QualiacScannedItemsModelEntity().userId("u").locationId("l") sets both fields in one
   * expression.
   */
  public QualiacScannedItemsModelEntity userId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * @return userId
  **/
  @Schema(description = "", required = true)
  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public QualiacScannedItemsModelEntity locationId(String locationId) {
    this.locationId = locationId;
    return this;
  }

  /**
   * @return locationId
  **/
  @Schema(description = "", required = true)
  public String getLocationId() {
    return locationId;
  }

  public void setLocationId(String locationId) {
    this.locationId = locationId;
  }

  public QualiacScannedItemsModelEntity dateTime(String dateTime) {
    this.dateTime = dateTime;
    return this;
  }

  /**
   * @return dateTime
  **/
  @Schema(description = "", required = true)
  public String getDateTime() {
    return dateTime;
  }

  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  public QualiacScannedItemsModelEntity objects(List<QualiacObjectModelEntity> objects) {
    // Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
    // list show up here, and also in equals and hashCode.
    this.objects = objects;
    return this;
  }

  public QualiacScannedItemsModelEntity addObjectsItem(QualiacObjectModelEntity objectsItem) {
    // Appends to whatever list is currently held, which may be a list the caller passed in through
    // objects or setObjects.
    this.objects.add(objectsItem);
    return this;
  }

  /**
   * @return objects
  **/
  @Schema(description = "", required = true)
  public List<QualiacObjectModelEntity> getObjects() {
    return objects;
  }

  public void setObjects(List<QualiacObjectModelEntity> objects) {
    this.objects = objects;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact runtime classes, so an instance of a subclass never equals an instance of
    // this class, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QualiacScannedItemsModelEntity qualiacScannedItemsModel = (QualiacScannedItemsModelEntity) o;
    // Objects.equals treats two null fields as equal, and List equality compares elements pairwise
    // in order, so the same objects in a different order are not equal.
    return Objects.equals(this.userId, qualiacScannedItemsModel.userId) &&
        Objects.equals(this.locationId, qualiacScannedItemsModel.locationId) &&
        Objects.equals(this.dateTime, qualiacScannedItemsModel.dateTime) &&
        Objects.equals(this.objects, qualiacScannedItemsModel.objects);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal instances always produce equal
    // hash codes.
    return Objects.hash(userId, locationId, dateTime, objects);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QualiacScannedItemsModelEntity {\n");
    
    sb.append("    userId: ").append(toIndentedString(userId)).append("\n");
    sb.append("    locationId: ").append(toIndentedString(locationId)).append("\n");
    sb.append("    dateTime: ").append(toIndentedString(dateTime)).append("\n");
    sb.append("    objects: ").append(toIndentedString(objects)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so a nested value "a\nb" becomes "a\n
    // b" and lines up under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
