/*
 * Checks DeliveryStorage on entities built from JSON. It covers which scanned or undelivered
 * parcels of the chosen deliveries get the submission mark, which deliveries share a whole
 * destination, and how save and load round-trip deliveries and drop earlier days. Each test starts
 * from a fresh storage that fillStorage fills with four deliveries and seven parcels. Save and
 * load use one file for false and another for true, and writeFile writes those same two files by
 * name in the app's documents directory.
 */
package ch.cern.trackandtrace.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DeliveryStorageTest {

    /**
     * Recreated before each test, so scans and marks in memory never carry over between tests.
     */
    private DeliveryStorage storage;

    @Before
    public void fillStorage() {
        storage = new DeliveryStorage(RuntimeEnvironment.getApplication());
        // D-0001 holds PKG-1001 to PKG-1003 and D-0003 holds PKG-1005 and PKG-1006. D-0004 and
        // D-0005 hold one parcel each, and entity() gives all four the same destination.
        storage.updateDeliveries(List.of(
                entity("D-0001", "PKG-1001", "PKG-1002", "PKG-1003"),
                entity("D-0003", "PKG-1005", "PKG-1006"),
                entity("D-0004", "PKG-1007"),
                entity("D-0005", "PKG-1008")));
    }

    // ---- marking and filtering of the parcels to submit

    @Test
    public void theScannedParcelsOfTheChosenDeliveriesAreMarkedAndOnlyTheirDeliveriesSubmitted() {
        // PKG-1008 belongs to D-0005, which is not among the chosen deliveries, so its scan must
        // not lead to a mark.
        scan("PKG-1001", "PKG-1002", "PKG-1005", "PKG-1008");
        storage.findParcelByBarcode("PKG-1002").setIsDelivered(true);
        // D-0004 has no scanned parcel, D-0009 is unknown, D-0005 is not chosen.
        String[] chosen = {"D-0001", "D-0003", "D-0004", "D-0009"};

        // PKG-1002 is scanned but already delivered, so with the flag false it is left out. The
        // result is PKG-1001 of D-0001 and PKG-1005 of D-0003.
        assertEquals(Set.of("PKG-1001", "PKG-1005"), barcodes(storage.markScannedParcelsInDeliveriesForSubmissionToQualiac(chosen, false)));
        assertEquals(Set.of("PKG-1001", "PKG-1005"), marked());
        // Only deliveries with at least one marked parcel come back, so D-0004 and the unknown
        // D-0009 drop out. The comparison is between sets, so the order is not checked.
        assertEquals(Set.of("D-0001", "D-0003"), Set.of(storage.filterDeliveriesWithParcelsToSubmit(chosen)));

        // Delivering also takes parcels already delivered.
        assertEquals(Set.of("PKG-1001", "PKG-1002", "PKG-1005"), barcodes(storage.markScannedParcelsInDeliveriesForSubmissionToQualiac(chosen, true)));

        // Unmarking the same chosen ids clears every mark. After that no chosen delivery has
        // parcels to submit, which gives an empty array, not null.
        storage.unmarkParcelsMarkedForSubmissionToQualiac(chosen);
        assertEquals(Set.of(), marked());
        assertArrayEquals(new String[0], storage.filterDeliveriesWithParcelsToSubmit(chosen));
    }

    @Test
    public void undeliveredParcelsAreMarkedAndEarlierMarksThatNoLongerQualifyCleared() {
        scan("PKG-1001");
        storage.findParcelByBarcode("PKG-1003").setIsDelivered(true);
        String[] chosen = {"D-0001"};

        // With the flag false, the undelivered parcels of D-0001 are PKG-1001 and PKG-1002,
        // because PKG-1003 is delivered.
        assertEquals(Set.of("PKG-1001", "PKG-1002"), barcodes(storage.markUndeliveredParcelsInDeliveriesForSubmissionToQualiac(chosen, false)));
        // With the flag true only the scanned parcel qualifies. The mark PKG-1002 got from the
        // call before is cleared, as marked() confirms next.
        assertEquals(Set.of("PKG-1001"), barcodes(storage.markUndeliveredParcelsInDeliveriesForSubmissionToQualiac(chosen, true)));
        assertEquals(Set.of("PKG-1001"), marked());
    }

    // ---- deliveries to one destination

    @Test
    public void theDeliveriesToTheWholeDestinationAreFoundInAnyCase() {
        // Replaces the stored deliveries with four whose destinations differ only in case, by one
        // extra trailing character, or entirely.
        storage.updateDeliveries(List.of(
                new ActiveDeliveryModelEntity().deliveryid("D-0001").deliverydestination("Building 40 / 2-A01"),
                new ActiveDeliveryModelEntity().deliveryid("D-0002").deliverydestination("BUILDING 40 / 2-a01"),
                new ActiveDeliveryModelEntity().deliveryid("D-0003").deliverydestination("Building 40 / 2-A012"),
                new ActiveDeliveryModelEntity().deliveryid("D-0004").deliverydestination("Building 864 / 1-015")));

        // Case is ignored, but the whole destination must match. D-0003, with one character more,
        // is not found, and a prefix finds nothing.
        assertEquals(Set.of("D-0001", "D-0002"), ids(storage.findDeliveriesWithSameDestination("building 40 / 2-A01")));
        assertEquals(Set.of("D-0004"), ids(storage.findDeliveriesWithSameDestination("Building 864 / 1-015")));
        assertEquals(Set.of(), ids(storage.findDeliveriesWithSameDestination("Building 40")));
    }

    // ---- saving and loading

    @Test
    public void savedDeliveriesLoadBackWithTheirParcelStates() {
        // A local storage apart from the field that fillStorage prepared, so only D-1 and D-2 are
        // saved.
        DeliveryStorage storage = new DeliveryStorage(RuntimeEnvironment.getApplication());
        storage.updateDeliveries(List.of(entity("D-1", "PKG-1", "PKG-2"), entity("D-2", "PKG-3")));
        // Only PKG-1 is flagged loaded, which makes D-1 the only delivery with a loaded parcel.
        storage.loadParcelsWithBarcode(List.of("PKG-1"));
        // The same state is saved to both files, and each load below reads one of them into a
        // fresh storage.
        storage.save(false);
        storage.save(true);

        DeliveryStorage active = new DeliveryStorage(RuntimeEnvironment.getApplication());
        active.load(false);
        assertEquals(2, active.findDeliveries(true).size());
        assertTrue(active.findParcelByBarcode("PKG-1").getIsLoaded());
        assertFalse(active.findParcelByBarcode("PKG-2").getIsLoaded());
        // A file that was just saved reads as under 5 seconds old.
        assertTrue(active.getAgeSeconds() < 5);

        DeliveryStorage loaded = new DeliveryStorage(RuntimeEnvironment.getApplication());
        loaded.load(true);
        // Reading back with true gives only D-1, and PKG-2 is not found, so the loaded parcel's
        // flag survived while unloaded PKG-2 did not.
        assertEquals(1, loaded.findDeliveries(true).size());
        assertTrue(loaded.findParcelByBarcode("PKG-1").getIsLoaded());
        assertNull(loaded.findParcelByBarcode("PKG-2"));
    }

    @Test
    public void earlierDaysAreDroppedOnLoadExceptOpenDeliveries() throws Exception {
        // 24 * 3600 * 1000 = 86,400,000 ms before now. The L suffix makes the product a long.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // For this file the two longs are the loading and delivery times. The delivered delivery
        // from the earlier day is dropped. The open one is kept although it is old. The failed one
        // is kept because its delivery time is now.
        writeFile("delivery_storage_loaded.txt",
                new Object[]{"D-OLD-DONE", Delivery.DeliveryStatus.DELIVERED, yesterday, yesterday},
                new Object[]{"D-OLD-OPEN", Delivery.DeliveryStatus.OPEN, yesterday, yesterday},
                new Object[]{"D-TODAY-DONE", Delivery.DeliveryStatus.FAILED, yesterday, now});
        // In the active file, an open delivery loaded on the earlier day is dropped and one loaded
        // now is kept. One with a loading time of 0 is kept too.
        writeFile("delivery_storage_active.txt",
                new Object[]{"D-LOADED-YESTERDAY", Delivery.DeliveryStatus.OPEN, yesterday, 0L},
                new Object[]{"D-LOADED-TODAY", Delivery.DeliveryStatus.OPEN, now, 0L},
                new Object[]{"D-NOT-LOADED", Delivery.DeliveryStatus.OPEN, 0L, 0L});

        DeliveryStorage loaded = new DeliveryStorage(RuntimeEnvironment.getApplication());
        loaded.load(true);
        assertNull(loaded.findDeliveryById("D-OLD-DONE"));
        assertNotNull(loaded.findDeliveryById("D-OLD-OPEN"));
        assertNotNull(loaded.findDeliveryById("D-TODAY-DONE"));

        DeliveryStorage active = new DeliveryStorage(RuntimeEnvironment.getApplication());
        active.load(false);
        assertNull(active.findDeliveryById("D-LOADED-YESTERDAY"));
        assertNotNull(active.findDeliveryById("D-LOADED-TODAY"));
        assertNotNull(active.findDeliveryById("D-NOT-LOADED"));
    }

    /**
     * Writes a storage file as DeliveryStorage.save does, with the given id, status, loading and
     * delivery time per delivery and one parcel each.
     */

    private static void writeFile(String name, Object[]... deliveries) throws Exception {
        // The same directory the storage reads from: the app's private dir named by the documents
        // constant, with mode 0.
        File dir = RuntimeEnvironment.getApplication().getDir(Environment.DIRECTORY_DOCUMENTS, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)))) {
            // The reader expects this exact order: an int 1, the save time, the delivery count,
            // then per delivery six strings, a boolean, the status object, two longs and the
            // parcel block.
            out.writeInt(1);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(deliveries.length);
            for (Object[] d : deliveries) {
                // The id comes first, followed by five fixed strings that are the same for every
                // delivery.
                for (String field : new String[]{(String) d[0], "code", "Building 40", "PO-1", "Receiver", "+41"}) {
                    out.writeUTF(field);
                }
                out.writeBoolean(false);
                out.writeObject(d[1]);
                out.writeLong((Long) d[2]);
                out.writeLong((Long) d[3]);
                // One parcel per delivery, whose barcode is PKG- plus the delivery id, followed by
                // the int 2 the reader takes for it.
                out.writeInt(1);
                out.writeUTF("PKG-" + d[0]);
                out.writeInt(2);
            }
        }
    }

    /**
     * Sets the scanned flag on each named parcel. findParcelByBarcode gives null for a barcode it
     * lacks (as the save test shows), so an unknown barcode here would throw NullPointerException.
     */
    private void scan(String... barcodes) {
        for (String barcode : barcodes) {
            storage.findParcelByBarcode(barcode).setIsScanned(true);
        }
    }

    /**
     * Collects the parcels that carry the submission mark across every delivery that
     * findDeliveries(true) returns, not only the chosen ones.
     */
    private Set<String> marked() {
        List<Parcel> parcels = new ArrayList<>();
        for (Delivery delivery : storage.findDeliveries(true)) {
            for (Parcel parcel : delivery.getParcels()) {
                if (parcel.getShouldSubmitToQualiac()) {
                    parcels.add(parcel);
                }
            }
        }
        return barcodes(parcels);
    }

    private static Set<String> ids(Collection<Delivery> deliveries) {
        Set<String> ids = new TreeSet<>();
        for (Delivery delivery : deliveries) {
            ids.add(delivery.getDeliveryId());
        }
        return ids;
    }

    /**
     * Turns parcels into a sorted barcode set and fails when the set is smaller than the list,
     * which catches a parcel returned twice.
     */
    static Set<String> barcodes(Collection<Parcel> parcels) {
        Set<String> barcodes = new TreeSet<>();
        for (Parcel parcel : parcels) {
            barcodes.add(parcel.getBarcode());
        }
        assertEquals("a parcel listed twice", parcels.size(), barcodes.size());
        return barcodes;
    }

    /**
     * Builds an entity from JSON, with the given barcodes joined by commas into barcode_list, and
     * a fixed destination and flagtosign N. With no barcodes the list is empty.
     */
    static ActiveDeliveryModelEntity entity(String id, String... barcodes) {
        StringBuilder list = new StringBuilder();
        for (String barcode : barcodes) {
            list.append(list.length() == 0 ? "" : ",").append("{\"barcode\":\"").append(barcode).append("\"}");
        }
        String json = String.format("{\"deliveryid\":\"%s\",\"deliverydestination\":\"Building 40 / 2-A01\",\"flagtosign\":\"N\",\"barcode_list\":[%s]}", id, list);
        return new Gson().fromJson(json, ActiveDeliveryModelEntity.class);
    }
}
