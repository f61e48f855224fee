package ch.cern.trackandtrace.business;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacBarcodeModelEntity;
import ch.cern.trackandtrace.utils.StringUtils;

import java.util.Objects;

/**
 * This class provides a structure to store locally the parcels, as well as the current status of processing.
 */
public final class Parcel {

  /**
   * Status is a bit set: these flags can be combined, e.g. 3 means scanned and loaded, and 12
   * means delivered and failed.
   */
  private static final int SCANNED = 1;
  private static final int LOADED = 2;
  private static final int DELIVERED = 4;
  private static final int FAILED = 8;

  private String barcode = "";
  private int status;

  /**
   * We don't track if a parcel has been signed as delivered or failed here. Here we track the processing state of the parcel during a delivery.
   */
  private boolean shouldSubmitToQualiac; // Default is false, we will set this as true if we need to submit.

  /**
   * A null barcode from the server becomes "", and the status starts with no flags set.
   */
  Parcel(QualiacBarcodeModelEntity barcodeModelEntity) {
    this.barcode = StringUtils.stringOrEmptyIfNull(barcodeModelEntity.getBarcode());
    this.status = 0;
  }

  /**
   * The barcode is stored as given, null included.
   */
  public Parcel(String barcode, int status) {
    this.barcode = barcode;
    this.status = status;
  }

  public String getBarcode() {
    return barcode;
  }

  public int getStatus() {
    return status;
  }

  public boolean getIsLoaded() {
    return (status & LOADED) == LOADED;
  }

  void setIsLoaded(boolean isLoaded) {
    // Only the LOADED bit changes; the other flags are kept.
    status = ((isLoaded) ? (status | LOADED) : (status & ~LOADED));
  }

  public boolean getIsScanned() {
    return (status & SCANNED) == SCANNED;
  }

  public void setIsScanned(boolean isScanned) {
    status = ((isScanned) ? (status | SCANNED) : (status & ~SCANNED));
  }

  public boolean getShouldSubmitToQualiac() {
    return shouldSubmitToQualiac;
  }

  public void setShouldSubmitToQualiac(boolean submitToQualiac) {
    this.shouldSubmitToQualiac = submitToQualiac;
  }

  public boolean getIsDelivered() {
    return (status & DELIVERED) == DELIVERED;
  }

  void setIsDelivered(boolean isDelivered) {
    status = ((isDelivered) ? (status | DELIVERED) : (status & ~DELIVERED));
  }

  public boolean getIsFailed() {
    return (status & FAILED) == FAILED;
  }

  void setIsFailed(boolean isFailed) {
    status = ((isFailed) ? (status | FAILED) : (status & ~FAILED));
  }

  //----------------------------------------------------------------------------------------------------------------
  // Miscellaneous methods
  //----------------------------------------------------------------------------------------------------------------

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Parcel parcel = (Parcel) o;
    // Equality ignores status and the submit flag. Two parcels are equal when their barcodes are
    // equal or both are null.
    return (barcode != null || parcel.getBarcode() == null) && (barcode == null || barcode.equals(parcel.getBarcode()));
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which uses the barcode only.
    return Objects.hash(barcode);
  }

  @Override
  public java.lang.String toString() {
    return "Parcel{" +
        "barcode='" + barcode + '\'' +
        ", status=" + status +
        '}';
  }

}
