/*
 * Holds one active delivery as Gson reads and writes it: seven text fields, a nested status and a
 * list of barcode entries. Each field has a fluent method that sets it and returns this, plus a
 * plain getter and setter. The barcode list starts empty, so entries can be appended at once.
 * equals and hashCode cover all nine fields. toString prints one labelled line per field and
 * shifts the text of nested objects one level right through toIndentedString.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ActiveDeliveryModelEntity
 */

public class ActiveDeliveryModelEntity {
    /**
     * The SerializedName key, not the Java field name, is the JSON key Gson reads and writes, so
     * renaming the field keeps the wire format but editing the annotation changes it.
     */
    @SerializedName("deliveryid")
    private String deliveryid = null;

    @SerializedName("deliverydestination")
    private String deliverydestination = null;

    /**
     * This key is camel case, unlike the all-lowercase keys around it; the JSON must match it
     * exactly.
     */
    @SerializedName("deliveryStatus")
    private QualiacStatusEntity deliveryStatus = null;

    @SerializedName("ordernumber")
    private String ordernumber = null;

    @SerializedName("receivername")
    private String receivername = null;

    @SerializedName("receiverphone")
    private String receiverphone = null;

    /**
     * Kept as a String, so whatever text the JSON carries is stored as is and never read as a
     * boolean.
     */
    @SerializedName("flagtosign")
    private String flagtosign = null;

    @SerializedName("code")
    private String code = null;

    /**
     * The key uses an underscore. The list starts empty rather than null, so addBarcodeListItem
     * works on a new instance.
     */
    @SerializedName("barcode_list")
    private List<QualiacBarcodeModelEntity> barcodeList = new ArrayList<QualiacBarcodeModelEntity>();

    /**
     * Assigns and returns this so calls can chain, for example new
     * ActiveDeliveryModelEntity().deliveryid("A").code("B").
     */
    public ActiveDeliveryModelEntity deliveryid(String deliveryid) {
        this.deliveryid = deliveryid;
        return this;
    }

    /**
     * required = true is only schema metadata; nothing here enforces it, and the getter returns
     * null until a value is set.
     */
    @Schema(required = true, description = "")
    public String getDeliveryid() {
        return deliveryid;
    }

    public void setDeliveryid(String deliveryid) {
        this.deliveryid = deliveryid;
    }

    public ActiveDeliveryModelEntity deliverydestination(String deliverydestination) {
        this.deliverydestination = deliverydestination;
        return this;
    }

    @Schema(required = true, description = "")
    public String getDeliverydestination() {
        return deliverydestination;
    }

    public void setDeliverydestination(String deliverydestination) {
        this.deliverydestination = deliverydestination;
    }

    public ActiveDeliveryModelEntity deliveryStatus(QualiacStatusEntity deliveryStatus) {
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

    public ActiveDeliveryModelEntity ordernumber(String ordernumber) {
        this.ordernumber = ordernumber;
        return this;
    }

    @Schema(required = true, description = "")
    public String getOrdernumber() {
        return ordernumber;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public ActiveDeliveryModelEntity receivername(String receivername) {
        this.receivername = receivername;
        return this;
    }

    @Schema(required = true, description = "")
    public String getReceivername() {
        return receivername;
    }

    public void setReceivername(String receivername) {
        this.receivername = receivername;
    }

    public ActiveDeliveryModelEntity receiverphone(String receiverphone) {
        this.receiverphone = receiverphone;
        return this;
    }

    @Schema(required = true, description = "")
    public String getReceiverphone() {
        return receiverphone;
    }

    public void setReceiverphone(String receiverphone) {
        this.receiverphone = receiverphone;
    }

    public ActiveDeliveryModelEntity flagtosign(String flagtosign) {
        this.flagtosign = flagtosign;
        return this;
    }

    @Schema(required = true, description = "")
    public String getFlagtosign() {
        return flagtosign;
    }

    public void setFlagtosign(String flagtosign) {
        this.flagtosign = flagtosign;
    }

    public ActiveDeliveryModelEntity code(String code) {
        this.code = code;
        return this;
    }

    @Schema(required = true, description = "")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Stores the caller's list reference itself, so later addBarcodeListItem calls change that
     * same list.
     */
    public ActiveDeliveryModelEntity barcodeList(List<QualiacBarcodeModelEntity> barcodeList) {
        this.barcodeList = barcodeList;
        return this;
    }

    /**
     * Appends to whatever list is held. It throws NullPointerException if the list was set to
     * null, and UnsupportedOperationException if an unmodifiable list was passed in.
     */
    public ActiveDeliveryModelEntity addBarcodeListItem(QualiacBarcodeModelEntity barcodeListItem) {
        this.barcodeList.add(barcodeListItem);
        return this;
    }

    /**
     * Returns the live list, so changes a caller makes through it show up in this object.
     */
    @Schema(required = true, description = "")
    public List<QualiacBarcodeModelEntity> getBarcodeList() {
        return barcodeList;
    }

    public void setBarcodeList(List<QualiacBarcodeModelEntity> barcodeList) {
        this.barcodeList = barcodeList;
    }

    /**
     * The getClass comparison makes an instance of a subclass never equal to this one.
     * Objects.equals makes null fields compare equal to null, and the nested status and list use
     * their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ActiveDeliveryModelEntity activeDeliveryModelEntity = (ActiveDeliveryModelEntity) o;
        return Objects.equals(this.deliveryid, activeDeliveryModelEntity.deliveryid) &&
                Objects.equals(this.deliverydestination, activeDeliveryModelEntity.deliverydestination) &&
                Objects.equals(this.deliveryStatus, activeDeliveryModelEntity.deliveryStatus) &&
                Objects.equals(this.ordernumber, activeDeliveryModelEntity.ordernumber) &&
                Objects.equals(this.receivername, activeDeliveryModelEntity.receivername) &&
                Objects.equals(this.receiverphone, activeDeliveryModelEntity.receiverphone) &&
                Objects.equals(this.flagtosign, activeDeliveryModelEntity.flagtosign) &&
                Objects.equals(this.code, activeDeliveryModelEntity.code) &&
                Objects.equals(this.barcodeList, activeDeliveryModelEntity.barcodeList);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal objects get equal hashes. The
     * fields stay mutable, so changing one after the object is put in a HashSet or HashMap key
     * makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deliveryid, deliverydestination, deliveryStatus, ordernumber, receivername, receiverphone, flagtosign, code, barcodeList);
    }


    /**
     * Each field goes on its own line indented by four spaces. A multi-line nested value such as
     * deliveryStatus has its inner lines pushed four more spaces, so the whole tree reads as
     * nested blocks.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ActiveDeliveryModelEntity {\n");

        sb.append("    deliveryid: ").append(toIndentedString(deliveryid)).append("\n");
        sb.append("    deliverydestination: ").append(toIndentedString(deliverydestination)).append("\n");
        sb.append("    deliveryStatus: ").append(toIndentedString(deliveryStatus)).append("\n");
        sb.append("    ordernumber: ").append(toIndentedString(ordernumber)).append("\n");
        sb.append("    receivername: ").append(toIndentedString(receivername)).append("\n");
        sb.append("    receiverphone: ").append(toIndentedString(receiverphone)).append("\n");
        sb.append("    flagtosign: ").append(toIndentedString(flagtosign)).append("\n");
        sb.append("    code: ").append(toIndentedString(code)).append("\n");
        sb.append("    barcodeList: ").append(toIndentedString(barcodeList)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the text "null" instead of causing a NullPointerException.
        if (o == null) {
            return "null";
        }
        // Only the lines after the first are shifted, because the first line follows the field
        // label on the same line; "a\nb" becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }

}
