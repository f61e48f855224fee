/*
 * Checks DeliveryFilterService on deliveries built from backend entities. With no expression it
 * passes every pending delivery in input order. A set expression keeps those where any field
 * contains it, ignoring case. A separate flag switches between the pending deliveries and the
 * completed or failed ones. The filter keeps its expression and flag between calls, so each
 * assertion reads the state left by the setters before it.
 */
package ch.cern.trackandtrace.business;

import static org.junit.Assert.assertEquals;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The overview's filter: the text matches a part of a field, in any case, and the pending and the
 * completed/failed deliveries are shown apart.
 */
public class DeliveryFilterServiceTest {

    /**
     * Two fixed deliveries that differ in each field, so each expression below picks one of them,
     * both through a shared word, or neither.
     */
    private static final Delivery MARIE = delivery("D-0001", "DLV-240501", "Building 40 / 2-A01", "PO-778120", "Marie Dubois", "+41 22 767 1234");
    private static final Delivery ELENA = delivery("D-0003", "DLV-240503", "Building 864 / 1-015", "PO-778135", "Elena Costa", "+41 22 766 4321");

    @Test
    public void theTextMatchesAPartOfAnyFieldInAnyCase() {
        DeliveryFilterService filter = new DeliveryFilterService();
        List<Delivery> both = List.of(MARIE, ELENA);

        // With no expression set, both pass and keep their input order.
        assertEquals(List.of("D-0001", "D-0003"), ids(filter.filterDeliveryList(both)));
        filter.setFilterExpression("po-778135");
        assertEquals(List.of("D-0003"), ids(filter.filterDeliveryList(both)));
        filter.setFilterExpression("d-0001");
        assertEquals(List.of("D-0001"), ids(filter.filterDeliveryList(both)));
        filter.setFilterExpression("COSTA");
        assertEquals(List.of("D-0003"), ids(filter.filterDeliveryList(both)));
        // The expression is a substring of the first destination, trailing space included, and of
        // no field of the second, regardless of case.
        filter.setFilterExpression("building 40 ");
        assertEquals(List.of("D-0001"), ids(filter.filterDeliveryList(both)));
        // This matches inside the phone number, which shows the phone field is searched too.
        filter.setFilterExpression("766 43");
        assertEquals(List.of("D-0003"), ids(filter.filterDeliveryList(both)));
        filter.setFilterExpression("dlv-240501");
        assertEquals(List.of("D-0001"), ids(filter.filterDeliveryList(both)));
        // A word that both destinations share keeps both deliveries.
        filter.setFilterExpression("Building");
        assertEquals(List.of("D-0001", "D-0003"), ids(filter.filterDeliveryList(both)));
        filter.setFilterExpression("Weber");
        assertEquals(List.of(), ids(filter.filterDeliveryList(both)));
        // An empty expression again passes everything, like the unset one.
        filter.setFilterExpression("");
        assertEquals(List.of("D-0001", "D-0003"), ids(filter.filterDeliveryList(both)));
    }

    @Test
    public void pendingAndCompletedOrFailedDeliveriesAreShownApart() {
        // Every delivery starts out open, and the updates below move three of them to received,
        // delivered and failed.
        Delivery open = delivery("D-0001", "DLV-1", "Building 40", "PO-1", "Marie Dubois", "1");
        Delivery received = delivery("D-0002", "DLV-2", "Building 40", "PO-2", "Jonas Weber", "2");
        received.updateDeliveryStatusInDeliveryAndMarkedParcels(Delivery.DeliveryStatus.RECEIVED);
        Delivery delivered = delivery("D-0003", "DLV-3", "Building 864", "PO-3", "Elena Costa", "3");
        delivered.updateDeliveryStatusInDeliveryAndMarkedParcels(Delivery.DeliveryStatus.DELIVERED);
        Delivery failed = delivery("D-0004", "DLV-4", "Building 513", "PO-4", "Tomas Horvat", "4");
        failed.updateDeliveryStatusInDeliveryAndMarkedParcels(Delivery.DeliveryStatus.FAILED);
        List<Delivery> all = List.of(open, received, delivered, failed);
        DeliveryFilterService filter = new DeliveryFilterService();

        // By default the received delivery counts as pending along with the open one, and the
        // delivered and failed ones are hidden.
        assertEquals(List.of("D-0001", "D-0002"), ids(filter.filterDeliveryList(all)));
        filter.setShowFailedCompleted(true);
        assertEquals(List.of("D-0003", "D-0004"), ids(filter.filterDeliveryList(all)));
        // The text filter and the status flag combine. Only the failed-or-completed delivery whose
        // receiver matches stays. Switching back to pending then leaves nothing, since no pending
        // delivery matches that text.
        filter.setFilterExpression("costa");
        assertEquals(List.of("D-0003"), ids(filter.filterDeliveryList(all)));
        filter.setShowFailedCompleted(false);
        assertEquals(List.of(), ids(filter.filterDeliveryList(all)));
    }

    /**
     * Builds a delivery from an entity filled through its fluent setters. Each one gets flagtosign
     * N and no parcel list.
     */
    private static Delivery delivery(String id, String code, String destination, String orderNumber, String receiver, String phone) {
        ActiveDeliveryModelEntity entity = new ActiveDeliveryModelEntity()
                .deliveryid(id).code(code).deliverydestination(destination).ordernumber(orderNumber)
                .receivername(receiver).receiverphone(phone).flagtosign("N");
        return new Delivery(entity);
    }

    /**
     * Reduces the result to ids in result order, so the assertions also check the order.
     */
    private static List<String> ids(List<Delivery> deliveries) {
        List<String> ids = new ArrayList<>();
        for (Delivery delivery : deliveries) {
            ids.add(delivery.getDeliveryId());
        }
        return ids;
    }
}
