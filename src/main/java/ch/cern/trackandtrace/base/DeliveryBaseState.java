package ch.cern.trackandtrace.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Screen state of the delivery flow, serialized with Gson into the activity's bundle, so its
 * instance fields are what survives a restart.
 */
public class DeliveryBaseState {

    private static final String TAG = "CTT_" + DeliveryBaseState.class.getSimpleName();

    /**
     * The parcel barcodes shown on the delivery overview.
     */
    private Set<String> parcelBarcodesForDeliveryOverview = new TreeSet<>();

    /*
    * The ID of the delivery selected for the details screen
     */
    private String deliveryIdForDeliveryDetails;

    /*
    * deliveries, which we want to put into the finalize screen.
     */
    private Set<String> selectedDeliveryIdsForFinalizeProcess = new LinkedHashSet<>();

    /*
    * parcel barcodes for the finalize screen.
    */
    private Set<String> parcelBarcodesForFinalize = new LinkedHashSet<>();

    /**
     * Null until setCameraPaneMode is called, including in a freshly created state.
     */
    private CameraPaneMode cameraPaneMode;

    // the badge which was scanned
    private String scannedBadgeBarcode;

    // the scanned door
    private String scannedDoorBarcode;

    // a handle to the last requested photo file
    private String pathToRequestedPhotoFile;

    // the handle to the signature file
    private File signatureImageFile;

    // a List containing all the damage photos of the current camera session
    private List<File> damageImageFilesList = new ArrayList<>();

    // a List containing all the open area photos of the current camera session
    private List<File> areaImageFilesList = new ArrayList<>();

    // The comment regarding the parcel damage
    private String damageComment;

    // The comment regarding the open area comment
    private String areaComment;

    /* ---------- usage of the IDs of the selected deliveries ---------- */

    public Set<String> getParcelBarcodesForDeliveryOverview() {
        return parcelBarcodesForDeliveryOverview;
    }

    /**
     * The TreeSet keeps barcodes sorted and unique. A null barcode throws NullPointerException.
     */
    public void addParcelBarcodesForDeliveryOverview(String barcode) {
        this.parcelBarcodesForDeliveryOverview.add(barcode);
    }

    public void clearParcelBarcodesForDeliveryOverview() {
        this.parcelBarcodesForDeliveryOverview.clear();
    }

    public void removeParcelBarcodeForOverview(String parcelBarcode) {
        this.parcelBarcodesForDeliveryOverview.remove(parcelBarcode);
    }

    public void clearSelectedDeliveryIdsForFinalize() {
        this.selectedDeliveryIdsForFinalizeProcess.clear();
    }

    public void clearParcelBarcodesForFinalizeProcess() {
        this.parcelBarcodesForFinalize.clear();
    }

    public String getDeliveryIdSelectedForDetails() {
        return deliveryIdForDeliveryDetails;
    }

    public void setDeliveryIdForDeliveryDetails(String deliveryIdForDeliveryDetails) {
        this.deliveryIdForDeliveryDetails = deliveryIdForDeliveryDetails;
    }

    /**
     * Adds to the current selection rather than replacing it. Null is ignored, and duplicates are
     * kept once in first-seen order, e.g. {A, B} plus [B, C] gives A, B, C.
     */
    public void setSelectedDeliveriesForFinalizeProcess(String[] deliveryIdAr) {
        if (deliveryIdAr != null) {
            for(String id : deliveryIdAr) {
                this.selectedDeliveryIdsForFinalizeProcess.add(id);
            }
        }
    }
    public String[] getSelectedDeliveryIdsForFinalize() {
        // Returns a new array; an empty selection gives length 0.
        return selectedDeliveryIdsForFinalizeProcess.toArray(new String[0]);
    }

    public String getScannedBadgeBarcode() {
        return scannedBadgeBarcode;
    }

    public void setScannedBadgeBarcode(String scannedBadgeBarcode) {
        this.scannedBadgeBarcode = scannedBadgeBarcode;
    }

    public String getScannedDoorBarcode() {
        return scannedDoorBarcode;
    }

    public void setScannedDoorBarcode(String scannedDoorBarcode) {
        this.scannedDoorBarcode = scannedDoorBarcode;
    }

    public String getPathToRequestedPhotoFile() {
        return pathToRequestedPhotoFile;
    }

    public void setPathToRequestedPhotoFile(String pathToRequestedPhotoFile) {
        this.pathToRequestedPhotoFile = pathToRequestedPhotoFile;
    }

    /* ---------------- Handling of the image files -------------------- */


    public File getSignatureImageFile() {
        return signatureImageFile;
    }

    public void setSignatureImageFile(File signatureImageFile) {
        this.signatureImageFile = signatureImageFile;
    }

    public void addDamageImageFile(File file) {
        this.damageImageFilesList.add(file);
    }

    public void removeDamageImageFile(File file) {
        // Matches by absolute path, deletes each matching file from disk and drops every matching
        // entry. The delete result is not checked, and a null file throws NullPointerException.
        for (Iterator<File> iterator = this.damageImageFilesList.iterator(); iterator.hasNext();) {
            File fileFromList = iterator.next();
            if(fileFromList.getAbsolutePath().equals(file.getAbsolutePath())) {
                fileFromList.delete();
                iterator.remove();
            }
        }
    }

    public void addOpenAreaImageFile(File file) {
        this.areaImageFilesList.add(file);
    }

    public void removeAreaImageFile(File file) {
        // Same rules as removeDamageImageFile, applied to the open area list.
        for (Iterator<File> iterator = this.areaImageFilesList.iterator(); iterator.hasNext();) {
            File fileFromList = iterator.next();
            if(fileFromList.getAbsolutePath().equals(file.getAbsolutePath())) {
                fileFromList.delete();
                iterator.remove();
            }
        }
    }

    public void clearImageFiles() {
        // Only the references are dropped. Unlike the remove methods, the image files stay on
        // disk.
        this.areaImageFilesList.clear();
        this.damageImageFilesList.clear();
        this.signatureImageFile = null;
    }

    public List<File> getDamageImageFilesList() {
        // Returns the live list, so changes made by callers affect this state.
        return damageImageFilesList;
    }

    public List<File> getAreaImageFilesList() {
        return areaImageFilesList;
    }


    /* ---------------- CameraPane state & operations -------------- */

    public enum CameraPaneMode {
        /**
         * Read by onSupportNavigateUp to decide whether back closes the camera or leaves the
         * screen.
         */
        FULLSCREEN, SPLITSCREEN, INVISIBLE
    }

    public DeliveryBaseState.CameraPaneMode getCameraPaneMode() {
        return cameraPaneMode;
    }

    public void setCameraPaneMode(DeliveryBaseState.CameraPaneMode cameraPaneMode) {
        this.cameraPaneMode = cameraPaneMode;
    }

    /* ---------------- Comments passed back from dialogs  -------------------- */

    public String getDamageComment() {
        return damageComment;
    }

    public void setDamageComment(String damageComment) {
        this.damageComment = damageComment;
    }

    public String getAreaComment() {
        return areaComment;
    }

    public void setAreaComment(String areaComment) {
        this.areaComment = areaComment;
    }
}
