/*
 * Tests for the reception screen that is opened from the "Reception Meyrin" row, run against the
 * qualiac server held by AppTestCase. The first test fills the barcode list by scanning and by
 * typing, checks both duplicate alerts and the removal of a row, then submits and reads back the
 * scannedItems body and the parcel states from the server. The second test submits a code the
 * server refuses. Submitting does not finish at once, so both tests poll with waitUntil before
 * reading the server or the result dialog.
 */
package ch.cern.trackandtrace.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Reception at the Meyrin dock, from its main-selection row.
 */
public class ReceptionTest extends AppTestCase {

    @Test
    public void scannedAndTypedBarcodesAreSubmittedAsReceivedAtTheConfiguredDock() throws Exception {
        ReceptionActivity reception = openFlow("Reception Meyrin", ReceptionActivity.class).get();
        assertEquals("  CERN " + reception.getString(R.string.activityReceptionActionBarTitle),
                reception.getSupportActionBar().getTitle().toString());
        // The location shown here must equal the locationId in the submitted body checked further
        // down.
        assertEquals("194-R-011", ((TextView) reception.findViewById(R.id.location_value)).getText().toString());
        TextView field = reception.findViewById(R.id.manual_barcode_edittext);
        assertFalse(reception.findViewById(R.id.barcode_submit_button).isEnabled());

        assertTrue(scan(reception, "PKG-1001"));
        press(AlertDialog.BUTTON_POSITIVE);
        type(field, "PKG-1002");
        type(field, "PKG-1004");
        assertEquals(List.of("PKG-1001", "PKG-1002", "PKG-1004"), listedBarcodes(reception));

        // PKG-1001 is already listed, so nothing is added; the list stays at three entries.
        type(field, "PKG-1001");
        assertEquals(reception.getString(R.string.alertManualPackageDuplicateDialogMessage, "PKG-1001"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // A scanned duplicate gets a different message resource than a typed one.
        assertTrue(scan(reception, "PKG-1002"));
        assertEquals(reception.getString(R.string.alertManualPackageReceptionDuplicateDialogMessage, "PKG-1002"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);

        ListView list = reception.findViewById(R.id.scanned_barcode_list);
        // Position 2 of [PKG-1001, PKG-1002, PKG-1004] is PKG-1004, so confirming leaves two
        // entries and a counter of "2".
        list.getAdapter().getView(2, null, list).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("PKG-1001", "PKG-1002"), listedBarcodes(reception));
        assertEquals("2", ((TextView) reception.findViewById(R.id.barcode_list_counter)).getText().toString());

        // Together with the check on sentAt, this allows a dateTime from one second before the
        // click up to the time of the check.
        long before = System.currentTimeMillis();
        reception.findViewById(R.id.barcode_submit_button).performClick();
        waitUntil("the submit is answered", () -> !qualiac.received("scannedItems").isEmpty());
        assertEquals(reception.getString(R.string.activityReceptionSubmitSuccessMessage), message(dialog()));

        JsonObject sent = qualiac.received("scannedItems").get(0);
        assertEquals("194-R-011", sent.get("locationId").getAsString());
        assertEquals(EMAIL, sent.get("userId").getAsString());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without the UTC zone, the literal 'Z' would be read in the default zone and the parsed
        // time would shift by its offset.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sentAt = utc.parse(sent.get("dateTime").getAsString()).getTime();
        assertTrue(sentAt >= before - 1000 && sentAt <= System.currentTimeMillis());
        // Only the two remaining barcodes are sent, so the removed PKG-1004 stays OPEN on the
        // server.
        assertEquals(2, sent.getAsJsonArray("objects").size());
        assertEquals("RECEIVED", qualiac.parcelStatus("PKG-1001"));
        assertEquals("RECEIVED", qualiac.parcelStatus("PKG-1002"));
        assertEquals("OPEN", qualiac.parcelStatus("PKG-1004"));

        // The neutral button of the success dialog closes the activity.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(reception.isFinishing());
    }

    @Test
    public void aRefusedSubmitShowsTheAlertAndKeepsTheList() throws Exception {
        ReceptionActivity reception = openFlow("Reception Meyrin", ReceptionActivity.class).get();
        // The server rejects a body holding a code it has no parcel for with 400, so this submit
        // fails.
        type(reception.findViewById(R.id.manual_barcode_edittext), "NOT-A-PARCEL");

        reception.findViewById(R.id.barcode_submit_button).performClick();
        // The message is checked with contains, so extra text may follow the failure string.
        waitUntil("the alert shows", () -> dialog().getButton(AlertDialog.BUTTON_NEUTRAL) != null
                && message(dialog()).contains(reception.getString(R.string.activityReceptionSubmitFailedMessage)));

        // A rejected body is never recorded, while the list, the activity and the scanner all stay
        // usable.
        assertTrue(qualiac.received("scannedItems").isEmpty());
        assertEquals(List.of("NOT-A-PARCEL"), listedBarcodes(reception));
        assertFalse(reception.isFinishing());
        assertFalse(reception.isScannerBusy());
    }

}
