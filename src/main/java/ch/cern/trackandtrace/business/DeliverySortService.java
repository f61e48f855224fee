/*
 * Orders deliveries for display by one of three columns, ascending or descending. The column and
 * the direction are kept on the instance and changed by the three setOrFlip methods.
 * sortDeliveries then sorts a copy of the given list according to that state and leaves the input
 * list unchanged.
 */
package ch.cern.trackandtrace.business;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class DeliverySortService {

    public enum SortingColumnNames {
        DELIVERY_ID, ADDRESS, STATUS; //add other sorting params if needed.
    }

    public enum SortingDirection {
        ASC, DESC
    }

    /**
     * A new instance starts as ADDRESS ascending.
     */
    private SortingDirection currSortingOrder = SortingDirection.ASC;
    private SortingColumnNames currSortingColumn = SortingColumnNames.ADDRESS;

    public List<Delivery> sortDeliveries(List<Delivery> deliveryList){
        Vector<Delivery> deliveries = new Vector<>(deliveryList);
        this.sortList(deliveries);
        return deliveries;
    }

    public SortingDirection getSortingOrder() {
        return currSortingOrder;
    }

    public SortingColumnNames getSortingColumn() {
        return currSortingColumn;
    }

    /**
     * Selecting the current column again reverses the direction, while selecting another column
     * keeps the direction. From ADDRESS ASC, a first call gives STATUS ASC and a second call gives
     * STATUS DESC.
     */
    public void setOrFlipStatusSortColumn(){
        if(SortingColumnNames.STATUS == currSortingColumn){
            this.flipSortingOrder();
        }else{
            this.currSortingColumn = SortingColumnNames.STATUS;
        }
    }

    public void setOrFlipAddressSortColumn(){
        if(SortingColumnNames.ADDRESS == currSortingColumn){
            this.flipSortingOrder();
        }else{
            this.currSortingColumn = SortingColumnNames.ADDRESS;
        }
    }

    public void setOrFlipDeliverySortColumn(){
        if(SortingColumnNames.DELIVERY_ID == currSortingColumn){
            this.flipSortingOrder();
        }else{
            this.currSortingColumn = SortingColumnNames.DELIVERY_ID;
        }
    }

    /**
     * Every SortingColumnNames value has a case here; a value without a case would leave the list
     * in its input order.
     */
    protected void sortList(List<Delivery> deliveries) {
        switch (currSortingColumn){
            case DELIVERY_ID:
                sortByDeliveryID(deliveries);
                break;
            case ADDRESS:
                sortByAddress(deliveries);
                break;
            case STATUS:
                sortByStatus(deliveries);
                break;
        }
    }

    private void sortByStatus(List<Delivery> deliveries) {
        // Orders by position in the DeliveryStatus declaration, so ASC gives OPEN, RECEIVED,
        // DELIVERED, FAILED, and reordering that enum changes this sort. Collections.sort is
        // stable, so deliveries with the same status keep their input order.
        Collections.sort(deliveries, (delivery1, delivery2) -> {
            if(SortingDirection.ASC == currSortingOrder){
                return Integer.compare(delivery1.getDeliveryStatus().ordinal(), delivery2.getDeliveryStatus().ordinal());
            }else{
                return Integer.compare(delivery2.getDeliveryStatus().ordinal(), delivery1.getDeliveryStatus().ordinal());
            }
        });
    }

    private void sortByAddress(List<Delivery> deliveries) {

        // Compares upper-cased strings, so "b street" and "B street" tie and keep their input
        // order. The ordering follows character codes, not locale collation.
        Collections.sort(deliveries, (delivery1, delivery2) -> {
            if(SortingDirection.ASC == currSortingOrder){
                return delivery1.getDestination().toUpperCase().compareTo(delivery2.getDestination().toUpperCase());
            }else{
                return delivery2.getDestination().toUpperCase().compareTo(delivery1.getDestination().toUpperCase());
            }
        });
    }

    private void sortByDeliveryID(List<Delivery> deliveries) {

        // Uses the same upper-cased comparison as the address sort, applied to the delivery id.
        Collections.sort(deliveries, (delivery1, delivery2) -> {
            if(SortingDirection.ASC == currSortingOrder){
                return delivery1.getDeliveryId().toUpperCase().compareTo(delivery2.getDeliveryId().toUpperCase());
            }else{
                return delivery2.getDeliveryId().toUpperCase().compareTo(delivery1.getDeliveryId().toUpperCase());
            }
        });
    }

    private void flipSortingOrder() {
        if(SortingDirection.ASC == currSortingOrder){
            this.currSortingOrder = SortingDirection.DESC;
        }else{
            this.currSortingOrder = SortingDirection.ASC;
        }
    }
}
