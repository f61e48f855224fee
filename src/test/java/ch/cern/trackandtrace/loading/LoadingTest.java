/*
 * Drives the truck-loading flow through the activity and the test server behind qualiac. It covers
 * the prefetch of active deliveries, scanning a plate and parcels, the submit of loaded items, and
 * a failed refresh and submit followed by a retry. Most scans raise a dialog that the test answers
 * before the next scan, so the order of presses matters. Fresh DeliveryStorage instances then read
 * back what the activity saved. A second activity shows that a recent cache is reused without a
 * new fetch.
 */
package ch.cern.trackandtrace.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.utils.FetchAllActiveDeliveriesWithFileCacheTask;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Loading a truck, from its main-selection row.
 */
public class LoadingTest extends AppTestCase {

    @Test
    public void knownParcelsAreBookedAsLoadedWithThePlate() throws Exception {
        LoadingActivity loading = openFlow("Truck loading", LoadingActivity.class).get();
        // Until the prefetch has ended, no barcode is taken.
        assertFalse(scan(loading, "PKG-1001"));
        waitForPrefetch(loading);
        // Exactly one fetch of all active deliveries so far, and the active file it filled holds
        // all five deliveries.
        assertEquals(1, qualiac.requestCount("ActiveDelivery/all"));
        DeliveryStorage fetched = new DeliveryStorage(RuntimeEnvironment.getApplication());
        fetched.load(false);
        assertEquals(5, fetched.findDeliveries(true).size());

        // The plate button makes the next scan a plate, so GE-12345 fills the plate field and
        // raises no dialog.
        loading.findViewById(R.id.vehicle_plate_scan_button).performClick();
        assertTrue(scan(loading, "GE-12345"));
        assertEquals("GE-12345", ((TextView) loading.findViewById(R.id.vehicle_plate_value)).getText().toString());

        // Each scan here raises one dialog: the unknown barcode, the plate scanned again, the two
        // parcels to confirm, and a repeat of PKG-1004. Negative dismisses and positive accepts.
        assertTrue(scan(loading, "NOT-A-PARCEL"));
        assertEquals(loading.getString(R.string.activityLoadingAlertDialogInvalidBarcode_message, "NOT-A-PARCEL"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(scan(loading, "GE-12345"));
        assertEquals(loading.getString(R.string.activityLoadingAlertLoadingBarcodeAlreadySetAsLicensePlateMessage, "GE-12345"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(scan(loading, "PKG-1001"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(scan(loading, "PKG-1004"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(scan(loading, "PKG-1004"));
        assertEquals(loading.getString(R.string.alertManualPackageDuplicateDialogMessage, "PKG-1004"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Only the two accepted parcels count, because the refused and duplicate scans added
        // nothing.
        assertEquals("2", ((TextView) loading.findViewById(R.id.barcode_list_counter)).getText().toString());

        loading.findViewById(R.id.barcode_submit_button).performClick();
        // The submit runs in the background, so the test waits until the server has recorded the
        // request.
        waitUntil("the submit is answered", () -> !qualiac.received("loadedItems").isEmpty());
        assertEquals(loading.getString(R.string.activityLoadingSubmitSuccessMessage), message(dialog()));
        JsonObject sent = qualiac.received("loadedItems").get(0);
        assertEquals("GE-12345", sent.get("vehicleLicencePlate").getAsString());
        assertEquals(EMAIL, sent.get("userId").getAsString());
        // Two objects for the two parcels are sent, with the plate and the logged-in user's email
        // in the same payload.
        assertEquals(2, sent.getAsJsonArray("objects").size());
        assertEquals("LOADED", sent.getAsJsonArray("objects").get(0).getAsJsonObject().get("status").getAsString());
        // The neutral button on the success dialog closes the activity.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(loading.isFinishing());

        DeliveryStorage loaded = new DeliveryStorage(RuntimeEnvironment.getApplication());
        loaded.load(true);
        assertTrue(loaded.findParcelByBarcode("PKG-1001").getIsLoaded());
        assertTrue(loaded.findParcelByBarcode("PKG-1004").getIsLoaded());
        // PKG-1002 was never scanned and is absent from the loaded file, which holds two
        // deliveries.
        assertNull(loaded.findParcelByBarcode("PKG-1002"));
        assertEquals(2, loaded.findDeliveries(false).size());

        // Within the cache age the deliveries are not fetched again.
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitForPrefetch(again);
        assertEquals(1, qualiac.requestCount("ActiveDelivery/all"));
        // The new activity also shows the plate that the first one set.
        assertEquals("GE-12345", ((TextView) again.findViewById(R.id.vehicle_plate_value)).getText().toString());
    }

    @Test
    public void aFailedRefreshKeepsTheCachedDeliveriesAndAFailedSubmitCanBeRetried() throws Exception {
        LoadingActivity loading = openFlow("Truck loading", LoadingActivity.class).get();
        waitForPrefetch(loading);
        loading.findViewById(R.id.vehicle_plate_scan_button).performClick();
        assertTrue(scan(loading, "GE-12345"));
        // The port is kept so the server can be started again on the same address for the retry.
        int port = qualiac.port();
        qualiac.stop();

        // The menu's refresh fetches once the cache is older than 5 s; here the fetch fails.
        Thread.sleep(5100);
        shadowOf(loading).clickMenuItem(R.id.refresh_data_action);
        waitForPrefetch(loading);
        // The failed refresh shows the failure text within its message. The five cached deliveries
        // stay in the active file and can still be scanned.
        assertTrue(message(dialog()).contains(loading.getString(R.string.activityLoadingSubmitFailedMessage)));
        press(AlertDialog.BUTTON_NEUTRAL);
        DeliveryStorage cached = new DeliveryStorage(RuntimeEnvironment.getApplication());
        cached.load(false);
        assertEquals(5, cached.findDeliveries(true).size());
        assertTrue(scan(loading, "PKG-1001"));
        assertEquals(loading.getString(R.string.activityLoadingAlertLoadingScannedBarcodeMessage, "PKG-1001"), message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);

        View submit = loading.findViewById(R.id.barcode_submit_button);
        submit.performClick();
        // With the server down the submit fails, and the button is enabled again afterwards so the
        // same parcels can be sent once more.
        finishTasks();
        assertTrue(message(dialog()).contains(loading.getString(R.string.activityLoadingSubmitFailedMessage)));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(submit.isEnabled());

        qualiac.start(port);
        submit.performClick();
        waitUntil("the retry is answered", () -> !qualiac.received("loadedItems").isEmpty());
        assertEquals(loading.getString(R.string.activityLoadingSubmitSuccessMessage), message(dialog()));
    }

    @Test
    public void theFetchWithoutAMaxAgeFillsTheStorage() throws Exception {
        openMainSelection();
        DeliveryStorage storage = new DeliveryStorage(RuntimeEnvironment.getApplication());
        new FetchAllActiveDeliveriesWithFileCacheTask(prefs(), storage, "Loading", null).execute();
        finishTasks();
        assertEquals(5, storage.findDeliveries(true).size());
    }

    /**
     * Runs pending tasks, then checks that the busy overlay is gone and the scanner is not busy.
     * This is the state in which scans were accepted above.
     */
    static void waitForPrefetch(LoadingActivity loading) {
        finishTasks();
        assertEquals(View.GONE, loading.findViewById(R.id.busy_indicator_layout).getVisibility());
        assertFalse(loading.isScannerBusy());
    }
}
