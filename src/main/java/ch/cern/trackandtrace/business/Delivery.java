package ch.cern.trackandtrace.business;

import android.util.Log;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacBarcodeModelEntity;
import ch.cern.trackandtrace.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A delivery with its parcels, indexed by barcode. The object is mutable: its status and the
 * state of its parcels are changed from the outside.
 */
public final class Delivery
{
    /**
     * The state of a delivery. The states that a delivery goes through correspond to the status of
     * the parcels on the delivery.
     */
    public enum DeliveryStatus
    {
        OPEN,       //this includes the loaded state
        RECEIVED,
        DELIVERED,
        FAILED
    }

    private static final String TAG = "CTT_" + Delivery.class.getSimpleName();

    /**
     * Init to an empty string so that functions don't need to check for null before they access it.
     */
    private String deliveryId = "";
    private String code = "";
    private String destination = "";  //order address
    private String orderNumber = "";
    private String receiverName = "";
    private String receiverPhone = "";
    private boolean flagToSign;
    //parcels are unique by their barcode within a delivery
    private Hashtable<String, Parcel> parcelsByBarcode = new Hashtable<>();
    private long loadingDate = 0;
    private long deliveryDate = 0;  //this is the actual date of the event (delivered or failed)
    private DeliveryStatus deliveryStatus;  //open, delivered, failed, etc

    /**
     * Converts a time in milliseconds to a day number of the form yyyyMMdd.
     */
    public static long dateToDay(long timeMs) {
        // Uses the device's default time zone. Each part takes its own decimal digits (year ×
        // 10000, month × 100, day), so comparing day numbers as longs gives calendar order.
        Date date = new Date(timeMs);
        // Unfortunately for legacy reasons the year counts from 1900 and the month goes from 0 to 11
        return (date.getYear() + 1900) * 10000L + (date.getMonth() + 1) * 100L + date.getDate();
    }

    public Delivery() {
    }

    /**
     * Ctor of a delivery representation of an entity, which does not have additional for a running
     * application fields such as parcel status and current geo-location coordinates.
     */
    Delivery(ActiveDeliveryModelEntity deliveryEntity)
    {
        deliveryId = StringUtils.stringOrEmptyIfNull(deliveryEntity.getDeliveryid());
        code       = StringUtils.stringOrEmptyIfNull(deliveryEntity.getCode());
        destination = StringUtils.stringOrEmptyIfNull(deliveryEntity.getDeliverydestination());
        orderNumber = StringUtils.stringOrEmptyIfNull(deliveryEntity.getOrdernumber());
        receiverName  = StringUtils.stringOrEmptyIfNull(deliveryEntity.getReceivername());
        receiverPhone = StringUtils.stringOrEmptyIfNull(deliveryEntity.getReceiverphone());
        deliveryStatus = DeliveryStatus.OPEN;  //OPEN does not mean unloaded!

        // A missing flag counts as "N". After upper-casing, only TRUE, Y or 1 (in any case) turn
        // signing on. Any other value leaves it off.
        final String flagToSignRemote = deliveryEntity.getFlagtosign() == null
                ? "N"
                : deliveryEntity.getFlagtosign().toUpperCase();
        flagToSign = false;
        if (flagToSignRemote.equals("TRUE") || flagToSignRemote.equals("Y") || flagToSignRemote.equals("1")) {
            flagToSign = true;
        }

        // Each barcode entity becomes one parcel. A repeated barcode replaces the earlier parcel,
        // so the list can hold more entries than the delivery ends up with.
        for (QualiacBarcodeModelEntity barcodeEntity : deliveryEntity.getBarcodeList())
        {
            this.addParcel(new Parcel(barcodeEntity));
        }
    }

    public void addParcel(Parcel parcel) {
        // Keyed by barcode, so adding a parcel with an existing barcode replaces the old one.
        // Hashtable takes no null key, so a parcel without a barcode throws NullPointerException.
        parcelsByBarcode.put(parcel.getBarcode(), parcel);
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public long getDeliveryDay() {
        // 0 means no delivered/failed event yet. Return 0 rather than converting the epoch into a
        // day.
        if (deliveryDate == 0) return 0;
        return dateToDay(deliveryDate);
    }

    public long getLoadingDay() {
        if (loadingDate == 0) return 0;
        return dateToDay(loadingDate);
    }

    public String getCode() {
        return code;
    }

    public String getDestination() {
        return destination;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getDeliveryStatusName()
    {
        switch (deliveryStatus) {
            // The enum has no loaded state. An OPEN delivery is reported as LOADED as soon as any
            // of its parcels is loaded.
            case OPEN: return isLoaded() ? "LOADED" : "OPEN";
            case RECEIVED: return "RECEIVED";
            case DELIVERED: return "DELIVERED";
            case FAILED: return "FAILED";
            default: return "UNKNOWN";
        }
    }

    public boolean isStatusOpen() {
        return (deliveryStatus == DeliveryStatus.OPEN);
    }

    public boolean isStatusFailed() {
        return (deliveryStatus == DeliveryStatus.FAILED);
    }

    public boolean isStatusDelivered() {
        return (deliveryStatus == DeliveryStatus.DELIVERED);
    }

    /**
     * Sets the status in this object and marks its parcels that should be submitted accordingly
     */
    public void updateDeliveryStatusInDeliveryAndMarkedParcels(DeliveryStatus newStatus)
    {
        //close the delivery and also mark it's parcels correspondingly
        this.deliveryStatus = newStatus;
        // Only parcels flagged for submission change, and their scanned flag is cleared. For OPEN
        // or RECEIVED only the status changes, and deliveryDate keeps its value.
        if (deliveryStatus == DeliveryStatus.FAILED) {
            for (Parcel parcel : getParcels()) {
                if (parcel.getShouldSubmitToQualiac()) {
                    parcel.setIsFailed(true);
                    parcel.setIsScanned(false);
                }
            }
            // Stamped each time; calling this again overwrites the earlier event time.
            deliveryDate = new Date().getTime();
        } else if (deliveryStatus == DeliveryStatus.DELIVERED) {
            for (Parcel parcel : getParcels()) {
                if (parcel.getShouldSubmitToQualiac()) {
                    parcel.setIsDelivered(true);
                    parcel.setIsScanned(false);
                }
            }
            deliveryDate = new Date().getTime();
        }
    }

    /**
     * Only open (and not partiallly failed, partiallly delivered) ones can be marked as loaded
     *
     * If no parcels are loaded, a delivery may be unloaded
     */
    public boolean isLoaded() {
        // A delivery that is not OPEN never counts as loaded, even if its parcels still carry the
        // loaded flag.
        if (deliveryStatus != DeliveryStatus.OPEN)
            return false;       //no loaded parcels in partial completed deliveries

        for (Parcel parcel : getParcels()) {
            if (parcel.getIsLoaded())
                return true;    //any loaded parcel makes the delivery loaded
        }
        return false;
    }

    public boolean getFlagToSign() {
        return flagToSign;
    }

    public Collection<Parcel> getParcels() {
        // Returns a new set, so callers can iterate while the delivery changes. Adding to or
        // removing from the result does not affect the delivery.
        return new HashSet<>(parcelsByBarcode.values());
    }

    public Parcel findParcelByBarcode(String barcode)
    {
        // Hashtable.containsKey throws NullPointerException on a null barcode; there is no null
        // result for it.
        if (!parcelsByBarcode.containsKey(barcode))
            return null;

        return parcelsByBarcode.get(barcode);
    }

    /**
     * Copies the parcel states, the delivery status and the loading and delivery dates from the
     * given delivery into this one.
     */
    void copyDeliveryAndParcelStateFrom(Delivery copyFromDelivery)
    {
        // Only parcels present in both deliveries get the copied state. Parcels only in this one
        // keep their own state. Parcels only in the source are logged and skipped.
        for (Parcel copyParcel : copyFromDelivery.getParcels()) {
            Parcel parcel = findParcelByBarcode(copyParcel.getBarcode());
            if (parcel == null) {
                Log.w(TAG, ".copyDeliveryStatus(): loaded parcel disappeared in updated delivery, shouldn't happen!");
                continue;
            }

            parcel.setIsLoaded(copyParcel.getIsLoaded());
            parcel.setIsScanned(copyParcel.getIsScanned());
            parcel.setIsDelivered(copyParcel.getIsDelivered());
            parcel.setIsFailed(copyParcel.getIsFailed());
            parcel.setShouldSubmitToQualiac(copyParcel.getShouldSubmitToQualiac());
        }
        //restore the status of the delivery
        this.deliveryStatus = copyFromDelivery.deliveryStatus;
        //ditto  for loadingDate
        this.loadingDate = copyFromDelivery.loadingDate;
        //ditto  for deliveryDate
        this.deliveryDate = copyFromDelivery.deliveryDate;
    }

    void readObject(ObjectInputStream s, int docVersion)
            throws ClassNotFoundException, IOException {
        // Fields are read in exactly the order writeObject writes them. Changing one side without
        // the other breaks stored data.
        deliveryId = s.readUTF();
        code = s.readUTF();
        destination = s.readUTF();
        orderNumber = s.readUTF();
        receiverName = s.readUTF();
        receiverPhone = s.readUTF();
        flagToSign = s.readBoolean();

        deliveryStatus = (DeliveryStatus) s.readObject();
        loadingDate = s.readLong();
        deliveryDate = s.readLong();

        // Parcels are rebuilt from barcode and status int only, since that is all writeObject
        // stores per parcel. Any existing parcels are discarded.
        int numParcels = s.readInt();
        parcelsByBarcode = new Hashtable<>();
        for (int i = 0; i < numParcels; ++i) {
            String barcode = s.readUTF();
            int status = s.readInt();
            Parcel parcel = new Parcel(barcode, status);
            parcelsByBarcode.put(barcode, parcel);
        }
    }

    /**
     * @param onlyPersistLoadedParcels - This parameter controls which parcels are saved. If set
     * to false all parcels are stored, otherwise only the loaded parcels.
     */
    void writeObject(ObjectOutputStream s, boolean onlyPersistLoadedParcels) throws IOException {
        Collection<Parcel> filteredParcels = new HashSet<>();
        // Checks every parcel, not just the persisted ones, so loadingDate is set even when
        // filtering would drop parcels.
        boolean loaded = false;
        for (Parcel entry : parcelsByBarcode.values()) {
            if (entry.getIsLoaded()) {
                loaded = true;
            }
            if (onlyPersistLoadedParcels && !entry.getIsLoaded() ) {
                continue;
            }
            filteredParcels.add(entry);
        }

        // the whole delivery was loaded due to some of its parcels being loaded
        if (loadingDate == 0 && loaded) {
            // Writing has a side effect: the first save that sees a loaded parcel stamps
            // loadingDate. Later saves keep that first value.
            loadingDate = new Date().getTime();
        }

        // writeUTF throws UTFDataFormatException if a string encodes to more than 65535 bytes.
        s.writeUTF(deliveryId);
        s.writeUTF(code);
        s.writeUTF(destination);
        s.writeUTF(orderNumber);
        s.writeUTF(receiverName);
        s.writeUTF(receiverPhone);
        s.writeBoolean(flagToSign);

        s.writeObject(deliveryStatus);
        s.writeLong(loadingDate);
        s.writeLong(deliveryDate);

        // The filtered count is written, so the reader expects exactly this many barcode/status
        // pairs.
        s.writeInt(filteredParcels.size());
        for (Parcel parcel : filteredParcels) {
            s.writeUTF(parcel.getBarcode());
            s.writeInt(parcel.getStatus());
        }
    }

    @Override
    public String toString() {
        String parcels = "NULL";
        if (parcelsByBarcode != null) {
            parcels = Arrays.toString(parcelsByBarcode.values().toArray(new Parcel[]{}));
        }

        return "Delivery{" +
                "deliveryId='" + deliveryId + '\'' +
                ", code='" + code + '\'' +
                ", destination='" + destination + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", receiverName='" + receiverName + '\'' +
                ", receiverPhone='" + receiverPhone + '\'' +
                ", flagToSign=" + flagToSign +
                ", parcelsByBarcode=" + parcels +
                ", loadingDate=" + loadingDate +
                ", deliveryDate=" + deliveryDate +
                ", deliveryStatus=" + deliveryStatus +
                '}';
    }
}
