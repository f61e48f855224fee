/*
 * Checks DeliverySortService's column state on three deliveries whose id, status and destination
 * orders all differ. A new service sorts by destination, ascending. Each setOrFlip call either
 * switches to its column and keeps the current direction, or flips the direction when that column
 * is already chosen. The service keeps this state between sortDeliveries calls.
 */
package ch.cern.trackandtrace.business;

import static org.junit.Assert.assertEquals;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.List;

/**
 * The overview's header columns: a tap sorts by that column, a second tap on it flips the
 * direction, and another column keeps the direction.
 */
public class DeliverySortServiceTest {

    // Each column puts these three in another order.
    private final Delivery open = delivery("D-0003", "Building 864 / 1-015");
    private final Delivery failed = delivery("D-0001", "Building 513 / R-060", Delivery.DeliveryStatus.FAILED);
    /**
     * The lower-case b puts this destination first only when case is ignored. By code point, 'b'
     * (98) sorts after 'B' (66), so it would come last.
     */
    private final Delivery delivered = delivery("D-0002", "building 40 / 2-A01", Delivery.DeliveryStatus.DELIVERED);
    private final List<Delivery> deliveries = List.of(open, failed, delivered);

    @Test
    public void eachColumnSortsAscendingByItsOwnKey() {
        DeliverySortService sorter = new DeliverySortService();
        // Address first, case-insensitive.
        assertEquals(List.of(delivered, failed, open), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipDeliverySortColumn();
        // Ids ascending: D-0001, D-0002, D-0003.
        assertEquals(List.of(failed, delivered, open), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipStatusSortColumn();
        // Status ascending puts the open delivery before the delivered one, and the delivered one
        // before the failed one.
        assertEquals(List.of(open, delivered, failed), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipAddressSortColumn();
        assertEquals(List.of(delivered, failed, open), sorter.sortDeliveries(deliveries));
    }

    @Test
    public void aSecondTapFlipsTheDirectionAndAnotherColumnKeepsIt() {
        DeliverySortService sorter = new DeliverySortService();
        sorter.setOrFlipAddressSortColumn();
        // The first tap lands on the column that is already chosen by default, so it flips it and
        // gives descending destinations.
        assertEquals(List.of(open, failed, delivered), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipDeliverySortColumn();
        // Switching to the id column keeps the descending direction: D-0003, D-0002, D-0001.
        assertEquals(List.of(open, delivered, failed), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipDeliverySortColumn();
        assertEquals(List.of(failed, delivered, open), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipStatusSortColumn();
        // The status column takes over the ascending direction that the previous flip set.
        assertEquals(List.of(open, delivered, failed), sorter.sortDeliveries(deliveries));

        sorter.setOrFlipStatusSortColumn();
        assertEquals(List.of(failed, delivered, open), sorter.sortDeliveries(deliveries));
    }

    /**
     * Builds a delivery through Gson with one parcel, <id>-P1, and applies each given status in
     * turn. With no status given, it keeps the one the constructor sets.
     */
    static Delivery delivery(String id, String destination, Delivery.DeliveryStatus... status) {
        String json = String.format("{\"deliveryid\":\"%s\",\"deliverydestination\":\"%s\",\"barcode_list\":[{\"barcode\":\"%s-P1\"}]}", id, destination, id);
        Delivery delivery = new Delivery(new Gson().fromJson(json, ActiveDeliveryModelEntity.class));
        for (Delivery.DeliveryStatus s : status) {
            delivery.updateDeliveryStatusInDeliveryAndMarkedParcels(s);
        }
        return delivery;
    }
}
