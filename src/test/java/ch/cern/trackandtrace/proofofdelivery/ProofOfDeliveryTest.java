/*
 * Robolectric tests that drive the proof-of-delivery flow end to end on a tall screen. Each test
 * first books parcels as loaded through the Loading screen, then opens the flow from its
 * main-selection row. It then sorts, filters and toggles the delivery overview, looks parcels up
 * by scan, starts a delivery, and finalizes it or marks it failed. The reports and images received
 * by the inherited `qualiac` double are checked at the end. The private helpers read the laid-out
 * list rows into short strings such as "D-0001 Pending" and run `idle()` before reading, so queued
 * UI work has been applied.
 */
package ch.cern.trackandtrace.proofofdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.FingerPaintingCustomView;
import ch.cern.trackandtrace.loading.LoadingActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proof of delivery, from its main-selection row, on parcels booked as loaded through the Loading
 * screen: D-0001 (to be signed) and D-0002 go to Building 40 / 2-A01, D-0003 to Building 864.
 */
@Config(qualifiers = "h1000dp")
public class ProofOfDeliveryTest extends AppTestCase {

    /**
     * PKG-1005 belongs to D-0003, so the four parcels give three deliveries: D-0001 and D-0002 at
     * Building 40 / 2-A01 and D-0003 at Building 864.
     */
    @Test
    public void parcelsScannedAtOneAddressAreDeliveredWithTheirProofAndShowAsCompleted() throws Exception {
        loadThroughLoadingScreen("PKG-1001", "PKG-1002", "PKG-1004", "PKG-1005");
        ProofOfDeliveryActivity pod = openFlow("Proof of delivery", ProofOfDeliveryActivity.class).get();

        // Overview: the loaded deliveries, sorted by the headers, narrowed by the filter text.
        pod.findViewById(R.id.delivery_overview_deliveryid_column).performClick();
        // The first click on the id header sorts ascending and the second click, two lines down,
        // reverses it.
        assertEquals(List.of("D-0001 Pending", "D-0002 Pending", "D-0003 Pending"), listed(pod));
        pod.findViewById(R.id.delivery_overview_deliveryid_column).performClick();
        assertEquals(List.of("D-0003 Pending", "D-0002 Pending", "D-0001 Pending"), listed(pod));
        TextView filter = pod.findViewById(R.id.filter_overview_text_input);
        // The filter matches the address case-insensitively and keeps the descending order set by
        // the header.
        type(filter, "building 40");
        assertEquals(List.of("D-0002 Pending", "D-0001 Pending"), listed(pod));
        // "elena" matches D-0003's recipient, Elena Costa, so the filter also searches recipients.
        type(filter, "elena");
        assertEquals(List.of("D-0003 Pending"), listed(pod));
        type(filter, "");
        // The toggle switches from pending to completed-or-failed deliveries rather than adding
        // them, so the list is empty while nothing is done yet.
        pod.findViewById(R.id.show_completed_and_failed_button).performClick();
        assertEquals(List.of(), listed(pod));
        pod.findViewById(R.id.show_completed_and_failed_button).performClick();
        assertEquals(3, listed(pod).size());

        // Lookup: the camera goes fullscreen; an unknown barcode is refused; back closes the camera.
        pod.findViewById(R.id.lookup_package_button).performClick();
        // Camera visible with the screen gone means the camera is fullscreen.
        assertCamera(pod, View.VISIBLE, View.GONE);
        assertTrue(scan(pod, "NOT-A-PARCEL"));
        assertEquals(pod.getString(R.string.alertNotPartOfRunSheetMessage, "NOT-A-PARCEL"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Back first closes the camera and restores the screen; it does not leave the activity.
        pod.onBackPressed();
        idle();
        assertCamera(pod, View.GONE, View.VISIBLE);
        pod.findViewById(R.id.lookup_package_button).performClick();
        // A known barcode opens the details of its delivery.
        assertTrue(scan(pod, "PKG-1001"));
        assertEquals("Building 40 / 2-A01", text(pod, R.id.pod_delivery_details_text_address));
        assertEquals("Marie Dubois", text(pod, R.id.pod_delivery_details_text_recipient));

        // Start: every delivery to that address, the looked-up parcel already scanned.
        pod.findViewById(R.id.pod_delivery_details_start_delivery_button).performClick();
        idle();
        // Both visible: once a delivery is started, the camera and the parcel screen are shown
        // side by side.
        assertCamera(pod, View.VISIBLE, View.VISIBLE);
        // Rows are "order barcode status" for every delivery at Building 40 / 2-A01, with PKG-1001
        // already Delivered because it was the looked-up parcel.
        assertEquals(List.of("PO-778120 PKG-1001 Delivered", "PO-778120 PKG-1002 Pending", "PO-778121 PKG-1004 Pending"), parcelRows(pod));
        assertTrue(scan(pod, "PKG-1002"));
        assertEquals(pod.getString(R.string.deliveryAlertParcelScannedBarcodeMessage, "PKG-1002"), message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(scan(pod, "PKG-1004"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Tapping a delivered row and confirming reverts it to Pending, as the next assert shows
        // for PKG-1002.
        parcelRow(pod, "PKG-1002").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("PO-778120 PKG-1001 Delivered", "PO-778120 PKG-1002 Pending", "PO-778121 PKG-1004 Delivered"), parcelRows(pod));
        pod.findViewById(R.id.next_button).performClick();
        idle();

        // Finalize: D-0001 is to be signed, so without signature or badge it is refused.
        assertEquals(View.VISIBLE, pod.findViewById(R.id.finalize_signature_mandatory_indicator).getVisibility());
        assertEquals(View.VISIBLE, pod.findViewById(R.id.finalize_badge_mandatory_indicator).getVisibility());
        // The door scan opens the camera fullscreen; the torch is switched on and the camera is
        // closed with Up.
        pod.findViewById(R.id.finalize_scan_door_button).performClick();
        assertCamera(pod, View.VISIBLE, View.GONE);
        torch(pod).performClick();
        // The torch stays activated after Up; the activated torch is asserted again before marking
        // delivered.
        up(pod);
        assertCamera(pod, View.GONE, View.VISIBLE);
        pod.findViewById(R.id.finalize_scan_door_button).performClick();
        assertTrue(scan(pod, "DOOR-40-2-A01"));
        assertEquals("DOOR-40-2-A01", text(pod, R.id.finalize_scanned_door_barcode));
        // Only the door is scanned, with no signature or badge for D-0001, so the finalize is
        // refused with a message.
        pod.findViewById(R.id.finalize_delivered_button).performClick();
        assertEquals(pod.getString(R.string.deliveryAlertFinalizeDeliveryMissingDataMessage), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Nothing was sent, so the refusal happens before any request.
        assertTrue(qualiac.received("deliveredItems").isEmpty());

        pod.findViewById(R.id.finalize_signature_capture).performClick();
        sign(pod);
        pod.findViewById(R.id.finger_paint_accept_button).performClick();
        idle();
        assertNotNull(((ImageView) pod.findViewById(R.id.finalize_signature_thumbnail)).getDrawable());
        assertEquals(View.GONE, pod.findViewById(R.id.finalize_signature_mandatory_indicator).getVisibility());
        // Capturing a damage photo makes the damage comment mandatory, as the indicator checked
        // next shows.
        takePhoto(pod, pod.findViewById(R.id.finalize_area_capture), Color.GREEN);
        takePhoto(pod, pod.findViewById(R.id.finalize_capture_damage), Color.RED);
        assertEquals(View.VISIBLE, pod.findViewById(R.id.finalize_damage_comment_mandatory_indicator).getVisibility());
        ((TextView) pod.findViewById(R.id.finalize_area_comment_textedit)).setText("Left at the secretariat");
        ((TextView) pod.findViewById(R.id.finalize_damage_comment_textedit)).setText("One corner crushed");

        // Mark delivered: SUCCESS for both deliveries with the images, then back to the overview
        // with the torch switched off.
        assertTrue(torch(pod).isActivated());
        pod.findViewById(R.id.finalize_delivered_button).performClick();
        // There is one report per delivery, so two bodies are expected for D-0001 and D-0002.
        waitUntil("both deliveries are reported", () -> qualiac.received("deliveredItems").size() == 2);
        assertEquals(pod.getString(R.string.activityProofOfDeliveryMarkAsDeliveredDeliverySuccessMessage), message(dialog()));
        Map<String, JsonObject> sent = byDelivery(qualiac.received("deliveredItems"));
        // Only scanned parcels are reported; PKG-1002 was reverted to Pending and appears in
        // neither report.
        assertEquals(List.of("PKG-1001"), codes(sent.get("D-0001"), "DELIVERED"));
        assertEquals(List.of("PKG-1004"), codes(sent.get("D-0002"), "DELIVERED"));
        for (JsonObject body : sent.values()) {
            assertEquals("SUCCESS", body.get("deliveryStatus").getAsString());
            assertEquals("DOOR-40-2-A01", body.get("locationId").getAsString());
            assertEquals("Left at the secretariat", body.get("openAreaDescription").getAsString());
            assertEquals("One corner crushed", body.get("damageDescription").getAsString());
            assertEquals(EMAIL, body.get("userId").getAsString());
        }
        // The single signature and the two photos are sent with each of the two deliveries.
        for (String id : List.of("D-0001", "D-0002")) {
            assertEquals(1, qualiac.images(id, "signImage").size());
            assertEquals(1, qualiac.images(id, "openAreaImage").size());
            assertEquals(1, qualiac.images(id, "damageImage").size());
        }
        // Dismissing the success dialog returns to the overview and switches the torch off.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(torch(pod).isActivated());
        assertEquals(List.of("D-0003 Pending"), listed(pod));
        pod.findViewById(R.id.show_completed_and_failed_button).performClick();
        // The rows are sorted because the order of completed rows is not what is checked.
        assertEquals(List.of("D-0001 Delivered", "D-0002 Delivered"), sorted(listed(pod)));
    }

    /**
     * Loads D-0001 (PKG-1001) and D-0003 (PKG-1005, PKG-1006), then checks how Up and Back move
     * between the screens before failing D-0003.
     */
    @Test
    public void aDeliveryMarkedAsFailedFromItsDetailsIsReportedWithTheReasonAndShowsAsFailed() throws Exception {
        loadThroughLoadingScreen("PKG-1001", "PKG-1005", "PKG-1006");
        ProofOfDeliveryActivity pod = openFlow("Proof of delivery", ProofOfDeliveryActivity.class).get();

        // Up from the details, back from the parcel screen and back from finalize.
        tapDelivery(pod, "D-0003");
        assertEquals("Elena Costa", text(pod, R.id.pod_delivery_details_text_recipient));
        // Up from the details returns to the overview.
        up(pod);
        assertEquals(2, listed(pod).size());
        tapDelivery(pod, "D-0003");
        pod.findViewById(R.id.pod_delivery_details_start_delivery_button).performClick();
        idle();
        assertEquals(List.of("PO-778135 PKG-1005 Pending", "PO-778135 PKG-1006 Pending"), parcelRows(pod));
        // Back from the parcel screen returns to the details, with the camera closed.
        pod.onBackPressed();
        idle();
        assertCamera(pod, View.GONE, View.VISIBLE);
        assertEquals("Elena Costa", text(pod, R.id.pod_delivery_details_text_recipient));
        pod.findViewById(R.id.pod_delivery_details_start_delivery_button).performClick();
        idle();
        assertTrue(scan(pod, "PKG-1005"));
        press(AlertDialog.BUTTON_POSITIVE);
        pod.findViewById(R.id.next_button).performClick();
        idle();
        // Back from the finalize screen goes to the overview, not to the parcel screen.
        pod.onBackPressed();
        idle();
        assertEquals(2, listed(pod).size());

        // Mark as failed from the details, with a reason.
        tapDelivery(pod, "D-0003");
        pod.findViewById(R.id.pod_delivery_details_mark_as_fails_button).performClick();
        AlertDialog ask = dialog();
        assertEquals(pod.getString(R.string.deliveryAlertMarkDeliveryAsFailedMessage, "D-0003"), message(ask));
        // The positive button stays disabled until a failure reason is entered in the dialog.
        assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) ask.findViewById(R.id.failure_reason)).setText("Office closed");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the failure is reported", () -> qualiac.received("deliveredItems").size() == 1);
        assertEquals(pod.getString(R.string.activityProofOfDeliveryMarkAsFailedDeliverySuccessMessage), message(dialog()));
        JsonObject sent = qualiac.received("deliveredItems").get(0);
        assertEquals("D-0003", sent.get("deliveryId").getAsString());
        assertEquals("FAIL", sent.get("deliveryStatus").getAsString());
        assertEquals("Office closed", sent.get("deliveryComment").getAsString());
        // Both parcels are reported as FAILED, including PKG-1005, which had been scanned.
        assertEquals(List.of("PKG-1005", "PKG-1006"), codes(sent, "FAILED"));
        // The backend's stored status of D-0003 is FAIL as well.
        assertEquals("FAIL", qualiac.deliveryStatus("D-0003"));

        press(AlertDialog.BUTTON_NEUTRAL);
        // The failed delivery leaves the pending list and shows up only after the toggle.
        assertEquals(List.of("D-0001 Pending"), listed(pod));
        pod.findViewById(R.id.show_completed_and_failed_button).performClick();
        assertEquals(List.of("D-0003 Failed"), listed(pod));
        pod.onBackPressed();
        idle();
        // Back on the overview ends the activity.
        assertTrue(pod.isFinishing());
    }

    /**
     * PKG-1001 belongs to D-0001, which is to be signed, and PKG-1004 to D-0002, both at the same
     * address.
     */
    @Test
    public void onlyAScannedParcelOfADeliveryToBeSignedAsksForASignatureAndABadgeStandsInForIt() throws Exception {
        loadThroughLoadingScreen("PKG-1001", "PKG-1004");
        ProofOfDeliveryActivity pod = openFlow("Proof of delivery", ProofOfDeliveryActivity.class).get();

        // D-0001 is to be signed, but none of its parcels is scanned: no signature is asked.
        pod.findViewById(R.id.lookup_package_button).performClick();
        // Looking up PKG-1004 starts the address's deliveries with only D-0002's parcel scanned.
        assertTrue(scan(pod, "PKG-1004"));
        pod.findViewById(R.id.pod_delivery_details_start_delivery_button).performClick();
        idle();
        pod.findViewById(R.id.next_button).performClick();
        idle();
        // No parcel of D-0001 is scanned, so the signature is not marked mandatory.
        assertEquals(View.GONE, pod.findViewById(R.id.finalize_signature_mandatory_indicator).getVisibility());
        pod.onBackPressed();
        idle();

        // Once one of its parcels is scanned it is; a badge stands in for the signature.
        pod.findViewById(R.id.lookup_package_button).performClick();
        assertTrue(scan(pod, "PKG-1001"));
        pod.findViewById(R.id.pod_delivery_details_start_delivery_button).performClick();
        idle();
        pod.findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(View.VISIBLE, pod.findViewById(R.id.finalize_signature_mandatory_indicator).getVisibility());
        pod.findViewById(R.id.finalize_scan_badge_button).performClick();
        assertTrue(scan(pod, "BADGE-775533"));
        // The scanned badge satisfies the signature requirement without any drawing.
        assertEquals(View.GONE, pod.findViewById(R.id.finalize_signature_mandatory_indicator).getVisibility());
        pod.findViewById(R.id.finalize_delivered_button).performClick();
        waitUntil("both deliveries are reported", () -> qualiac.received("deliveredItems").size() == 2);
        for (JsonObject body : qualiac.received("deliveredItems")) {
            assertEquals("BADGE-775533", body.get("badgeId").getAsString());
        }
        // With a badge and no signature, no sign image is uploaded for D-0001.
        assertTrue(qualiac.images("D-0001", "signImage").isEmpty());
    }

    /**
     * Books the parcels as loaded on a truck through the Loading screen, as a driver does.
     */
    private void loadThroughLoadingScreen(String... barcodes) throws Exception {
        // The tasks are finished right after the screen opens, before anything is scanned; the
        // vehicle plate is scanned before any parcel.
        LoadingActivity loading = openFlow("Truck loading", LoadingActivity.class).get();
        finishTasks();
        loading.findViewById(R.id.vehicle_plate_scan_button).performClick();
        assertTrue(scan(loading, "GE-12345"));
        for (String barcode : barcodes) {
            assertTrue(scan(loading, barcode));
            // Each parcel scan is confirmed with the positive button before the next scan.
            press(AlertDialog.BUTTON_POSITIVE);
        }
        loading.findViewById(R.id.barcode_submit_button).performClick();
        // The test waits for the backend to receive a loadedItems request, then closes the success
        // dialog so the next flow starts with no dialog open.
        waitUntil("the parcels are booked", () -> !qualiac.received("loadedItems").isEmpty());
        assertEquals(loading.getString(R.string.activityLoadingSubmitSuccessMessage), message(dialog()));
        press(AlertDialog.BUTTON_NEUTRAL);
    }

    /** The overview rows as "id status", in the order shown. */
    private static List<String> listed(ProofOfDeliveryActivity pod) {
        // Only children currently laid out are read, so the tall "h1000dp" screen on the class
        // keeps every row on screen.
        ExpandableListView list = pod.findViewById(R.id.delivery_list);
        List<String> rows = new ArrayList<>();
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only header rows carry a delivery id; child rows under them are skipped.
            if (row.findViewById(R.id.expandable_delivery_id) != null) {
                rows.add(text(row, R.id.expandable_delivery_id) + " " + text(row, R.id.expandable_delivery_status));
            }
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        // The copy is sorted, so the caller's list is left in its shown order.
        List<String> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }

    /** Taps the row below the delivery's header, as the driver does to open its details. */
    private static void tapDelivery(ProofOfDeliveryActivity pod, String deliveryId) {
        ExpandableListView list = pod.findViewById(R.id.delivery_list);
        idle();
        // The loop stops one short of the end so that the row after a matching header always
        // exists.
        for (int i = 0; i + 1 < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.expandable_delivery_id) != null && text(row, R.id.expandable_delivery_id).equals(deliveryId)) {
                // The row right after the header is clicked; the overview opens the details from
                // it.
                list.getChildAt(i + 1).performClick();
                idle();
                return;
            }
        }
        // If no header shows the id, the test fails with that id in the message.
        throw new AssertionError("no row " + deliveryId);
    }

    /** The parcel screen's parcels as "order barcode status", sorted. */
    private static List<String> parcelRows(ProofOfDeliveryActivity pod) {
        List<String> rows = new ArrayList<>();
        // Each parcel view's tag was set to its delivery's order id by parcelViews.
        for (View parcel : parcelViews(pod)) {
            rows.add(parcel.getTag() + " " + text(parcel, R.id.list_item_barcode) + " " + text(parcel, R.id.list_item_status));
        }
        // Sorting makes the result independent of layout order, e.g. "PO-778120 PKG-1001
        // Delivered" before "PO-778121 PKG-1004 Pending".
        Collections.sort(rows);
        return rows;
    }

    private static View parcelRow(ProofOfDeliveryActivity pod, String barcode) {
        for (View parcel : parcelViews(pod)) {
            // The first parcel with that barcode is returned, so a duplicate barcode would resolve
            // to its first row.
            if (text(parcel, R.id.list_item_barcode).equals(barcode)) {
                return parcel;
            }
        }
        throw new AssertionError("no parcel " + barcode);
    }

    private static List<View> parcelViews(ProofOfDeliveryActivity pod) {
        // Each child of the list is a delivery row whose container holds one view per parcel.
        ListView list = pod.findViewById(R.id.parcel_listview);
        idle();
        List<View> parcels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View delivery = list.getChildAt(i);
            ViewGroup container = delivery.findViewById(R.id.delivery_barcode_container);
            for (int p = 0; p < container.getChildCount(); p++) {
                View parcel = container.getChildAt(p);
                // The delivery's order id is stored in the parcel view's tag, replacing any tag
                // the view had, so parcelRows can prefix it.
                parcel.setTag(text(delivery, R.id.delivery_orderid));
                parcels.add(parcel);
            }
        }
        return parcels;
    }

    /** Draws a stroke on the signature pad. */
    private static void sign(ProofOfDeliveryActivity pod) {
        // The pad is searched for by type inside the finger-paint layout; the assert fails if it
        // is missing or hidden.
        View pad = find(pod.findViewById(R.id.finger_paint_layout), FingerPaintingCustomView.class);
        assertNotNull("no signature pad", pad);
        assertTrue(pad.isShown());
        // This delegates to the sign overload that takes a View, then idles so the stroke is
        // applied.
        sign(pad);
        idle();
    }

    /** The torch toggle of the camera pane. */
    private static ImageButton torch(ProofOfDeliveryActivity pod) {
        ViewGroup pane = pod.findViewById(R.id.camera_preview_container);
        // The torch is the first ImageButton found under the first child of the camera preview
        // container.
        return find(pane.getChildAt(0), ImageButton.class);
    }

    /** Taps the action bar's Up button. */
    private static void up(ProofOfDeliveryActivity pod) {
        // clickMenuItem returns false when Up is not handled, which fails with "no Up button".
        assertTrue("no Up button", shadowOf(pod).clickMenuItem(android.R.id.home));
        idle();
    }

    /**
     * (VISIBLE, GONE) means a fullscreen camera, (GONE, VISIBLE) a closed camera, and (VISIBLE,
     * VISIBLE) a side-by-side camera and screen.
     */
    private static void assertCamera(ProofOfDeliveryActivity pod, int camera, int screen) {
        assertEquals("camera pane", camera, pod.findViewById(R.id.camera_preview_container).getVisibility());
        assertEquals("screen", screen, pod.findViewById(R.id.pod_fragmentcontent).getVisibility());
    }

    private static String text(View root, int id) {
        // The view must be a TextView; a missing id makes findViewById return null and the call
        // fail.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(ProofOfDeliveryActivity pod, int id) {
        return ((TextView) pod.findViewById(id)).getText().toString();
    }

    private static Map<String, JsonObject> byDelivery(List<JsonObject> bodies) {
        // Bodies are keyed by deliveryId, so a later body with the same id replaces the earlier
        // one; callers check the count first.
        Map<String, JsonObject> result = new HashMap<>();
        for (JsonObject body : bodies) {
            result.put(body.get("deliveryId").getAsString(), body);
        }
        return result;
    }

    /** The parcel codes of a report, sorted, each checked to carry the given status. */
    private static List<String> codes(JsonObject body, String status) {
        List<String> codes = new ArrayList<>();
        JsonArray objects = body.getAsJsonArray("objects");
        for (JsonElement object : objects) {
            // Each object must carry the given status, so a report with {PKG-1001 DELIVERED}
            // yields ["PKG-1001"] for "DELIVERED".
            assertEquals(status, object.getAsJsonObject().get("status").getAsString());
            codes.add(object.getAsJsonObject().get("code").getAsString());
        }
        Collections.sort(codes);
        return codes;
    }
}
