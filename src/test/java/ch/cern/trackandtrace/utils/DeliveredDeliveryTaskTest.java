/*
 * Loads the configuration and the active deliveries into a DeliveryStorage through the app's own
 * tasks, marks one parcel scanned, and then runs DeliveredDeliveryTask for two deliveries with the
 * same photo given twice. Each task is executed and followed by finishTasks() before its results
 * are read.
 */
package ch.cern.trackandtrace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.business.DeliveryStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The delivered task's rules: an image the server already has (409) counts as sent, and a
 * delivery without parcels to submit sends no item list.
 */
public class DeliveredDeliveryTaskTest extends AppTestCase {

    @Test
    public void anImageAnswered409CountsAsSentAndAnEmptyItemListIsNotSent() throws Exception {
        logIn(USER, PASSWORD);
        new FetchAndStoreConfigurationFromBackendTask(prefs()).execute();
        DeliveryStorage storage = new DeliveryStorage(RuntimeEnvironment.getApplication());
        new FetchAllActiveDeliveriesWithFileCacheTask(prefs(), storage, "Test", null).execute(0L);
        finishTasks();

        // Only PKG-1005 is scanned; D-0003 gets the delivered report while D-0004 has nothing to
        // send and stays OPEN.
        storage.findParcelByBarcode("PKG-1005").setIsScanned(true);
        storage.markScannedParcelsInDeliveriesForSubmissionToQualiac(new String[]{"D-0003", "D-0004"}, true);
        File photo = File.createTempFile("DAMAGE_", "", RuntimeEnvironment.getApplication().getCacheDir());
        // The image body must not be empty, or the server answers 400 instead of storing it.
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});

        DeliveredDeliveryTask task = new DeliveredDeliveryTask(storage, "Test", new String[]{"D-0003", "D-0004"},
                "damaged corner", prefs(), null, List.of(photo, photo), null, null, "BADGE-7", null, null);
        task.execute();
        finishTasks();

        assertNull(task.getException());
        // Only one hash is stored, although the photo was uploaded twice.
        assertEquals(1, qualiac.images("D-0003", "damageImage").size());
        // The first upload, then the same image three times (the client retries the 409).
        assertEquals(4, qualiac.requestCount("damageImage/D-0003"));
        assertEquals(1, qualiac.received("deliveredItems").size());
        assertEquals("D-0003", qualiac.received("deliveredItems").get(0).get("deliveryId").getAsString());
        assertEquals("DELIVERED", qualiac.deliveryStatus("D-0003"));
        assertEquals("OPEN", qualiac.deliveryStatus("D-0004"));
        assertTrue(storage.findDeliveryById("D-0003").isStatusDelivered());
    }
}
