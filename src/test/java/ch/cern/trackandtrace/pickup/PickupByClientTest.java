/*
 * Walks the pickup-by-client flow through the fragments shown in one activity: counter scanning,
 * delivery overview, details, parcel confirmation and finalize. It then checks what reached the
 * test server and what the storage saved. The success test scans, removes and submits parcels and
 * checks sort arrows, details and the dial intent. It confirms parcels, fills in signature, door,
 * badge, photos and comments, and after the success dialog finds the state fields and image files
 * cleared. The failure test marks a delivery failed with a required reason. The static helpers
 * turn views, adapters and spans into plain values.
 */
package ch.cern.trackandtrace.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseState;
import ch.cern.trackandtrace.base.FingerPaintingCustomView;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.DeliveryStorage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pickup by client, from its main-selection row: the client's parcels are scanned, their
 * deliveries handed over with badge, door, signature and photos, or marked as failed.
 */
public class PickupByClientTest extends AppTestCase {

    @Test
    public void scannedParcelsAreHandedOverWithSignatureBadgeDoorAndPhotos() throws Exception {
        // Kept as a controller so the activity can be paused and resumed later.
        ActivityController<PickupByClientActivity> flow = openFlow("Pickup by client", PickupByClientActivity.class);
        PickupByClientActivity pickup = flow.get();
        finishTasks();
        // Opening the flow fetches all active deliveries once and starts on the counter-scanning
        // screen.
        assertEquals(1, qualiac.requestCount("ActiveDelivery/all"));
        assertTrue(screen(pickup) instanceof PickupByClientLoadingFragment);
        TextView field = pickup.findViewById(R.id.manual_barcode_edittext);

        // Loading: two parcels of D-0001, by camera and by keyboard.
        assertTrue(scan(pickup, "PKG-1001"));
        assertEquals(pickup.getString(R.string.activityPickupByClientScannedBarcodeMessage, "PKG-1001"), message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The screen goes off and on again.
        flow.pause().resume();
        // After the pause and resume, the manual field entry raises the same confirmation a camera
        // scan does.
        type(field, "PKG-1002");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(scan(pickup, "NOT-A-PARCEL"));
        assertEquals(pickup.getString(R.string.activityLoadingAlertDialogInvalidBarcode_message, "NOT-A-PARCEL"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(scan(pickup, "PKG-1001"));
        assertEquals(pickup.getString(R.string.alertManualPackageDuplicateDialogMessage, "PKG-1001"), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("PKG-1001", "PKG-1002"), listedBarcodes(pickup));

        type(field, "PKG-1003");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("PKG-1001", "PKG-1002", "PKG-1003"), listedBarcodes(pickup));

        ListView loadingListView = pickup.findViewById(R.id.scanned_barcode_list);
        // Clicking the third row asks to remove PKG-1003, and positive confirms it, so the counter
        // drops from 3 to 2.
        loadingListView.getAdapter().getView(2, null, loadingListView).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("PKG-1001", "PKG-1002"), listedBarcodes(pickup));
        assertEquals("2", text(pickup, R.id.barcode_list_counter));

        // The submit books the listed parcels as loaded in the loaded file, and PKG-1003, taken
        // off the list, is not found in it.
        pickup.findViewById(R.id.barcode_submit_button).performClick();
        idle();
        DeliveryStorage booked = new DeliveryStorage(RuntimeEnvironment.getApplication());
        booked.load(true);
        assertTrue(booked.findParcelByBarcode("PKG-1001").getIsLoaded());
        assertTrue(booked.findParcelByBarcode("PKG-1002").getIsLoaded());
        assertNull(booked.findParcelByBarcode("PKG-1003"));

        // Overview: the delivery of the scanned parcels; each header sorts, a second tap flips.
        assertTrue(screen(pickup) instanceof PickupByClientOverviewFragment);
        // The overview lists only the delivery of the scanned parcels, D-0001.
        assertEquals(List.of("D-0001"), overviewList(pickup));
        // Each row pairs a header column with its sort icon. Two taps must show both the up and
        // the down chevron, in either order, because the first tap on the default address column
        // flips rather than sets.
        for (int[] column : new int[][]{
                {R.id.delivery_overview_deliveryid_column, R.id.delivery_overview_deliveryid_sorting},
                {R.id.delivery_overview_status_column, R.id.delivery_overview_status_sorting},
                {R.id.delivery_overview_address_column, R.id.delivery_overview_address_sorting}}) {
            pickup.findViewById(column[0]).performClick();
            int first = sortArrow(pickup, column[1]);
            pickup.findViewById(column[0]).performClick();
            int second = sortArrow(pickup, column[1]);
            assertEquals(Set.of(R.drawable.ic_chevron_up_outline, R.drawable.ic_chevron_down_outline), new HashSet<>(List.of(first, second)));
        }

        // Details of the tapped delivery, and back.
        ExpandableListView deliveryList = pickup.findViewById(R.id.delivery_list);
        // Child 0 of group 0 is a row of the only delivery, and clicking it opens the details
        // screen.
        deliveryList.getExpandableListAdapter().getChildView(0, 0, true, null, deliveryList).performClick();
        idle();
        assertTrue(screen(pickup) instanceof PickupByClientDetailsFragment);
        assertEquals("Building 40 / 2-A01", text(pickup, R.id.pod_delivery_details_text_address));
        assertEquals("Marie Dubois", text(pickup, R.id.pod_delivery_details_text_recipient));
        assertEquals("PO-778120", text(pickup, R.id.pod_delivery_details_text_orderno));
        pickup.findViewById(R.id.pod_delivery_details_text_phone_number).performClick();
        // Tapping the phone text fires an ACTION_DIAL intent with a tel: URI of the stored number,
        // which Robolectric records instead of starting.
        Intent dial = shadowOf(pickup).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+41 22 767 1234", dial.getData().toString());
        // Each barcode in the details text carries a foreground colour span. All three, the
        // removed PKG-1003 included, show the not-delivered colour.
        Map<String, Integer> colours = parcelColours(pickup.findViewById(R.id.delivery_details_parcels));
        int pending = pickup.getColor(R.color.parcelNotDelivered);
        assertEquals(Map.of("PKG-1001", pending, "PKG-1002", pending, "PKG-1003", pending), colours);
        // Up navigation returns true and goes back to the overview.
        assertTrue(pickup.onSupportNavigateUp());
        idle();
        assertTrue(screen(pickup) instanceof PickupByClientOverviewFragment);

        // Parcel screen: the parcels scanned at the counter come confirmed, the one taken off the
        // counter list does not; take one back, confirm it again by scanning.
        pickup.findViewById(R.id.start_pickup).performClick();
        idle();
        assertTrue(screen(pickup) instanceof PickupByClientParcelFragment);
        assertEquals(Map.of("PKG-1001", "Delivered", "PKG-1002", "Delivered", "PKG-1003", "Pending"), parcelStates(pickup));
        parcelRow(pickup, "PKG-1002").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Map.of("PKG-1001", "Delivered", "PKG-1002", "Pending", "PKG-1003", "Pending"), parcelStates(pickup));
        flow.pause().resume();
        assertTrue(scan(pickup, "PKG-1002"));
        assertEquals(pickup.getString(R.string.deliveryAlertParcelScannedBarcodeMessage, "PKG-1002"), message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Map.of("PKG-1001", "Delivered", "PKG-1002", "Delivered", "PKG-1003", "Pending"), parcelStates(pickup));
        // Next is enabled with two of the three parcels confirmed, so not every parcel of the
        // delivery must be confirmed.
        assertTrue(pickup.findViewById(R.id.next_button).isEnabled());

        // Finalize.
        pickup.findViewById(R.id.next_button).performClick();
        idle();
        assertTrue(screen(pickup) instanceof PickupByClientFinalizeFragment);
        // The signature, badge and both location indicators start visible. The damage comment's
        // indicator does not, since no damage photo exists yet.
        assertVisible(pickup, true, R.id.finalize_signature_mandatory_indicator, R.id.finalize_badge_mandatory_indicator,
                R.id.finalize_location_openarea_mandatory_indicatorfinalize_area_capture,
                R.id.finalize_location_doorbarcode_mandatory_indicatorfinalize_area_capture);
        assertVisible(pickup, false, R.id.finalize_damage_comment_mandatory_indicator);
        // Pressing delivered while required data is missing shows the missing-data alert.
        pickup.findViewById(R.id.finalize_delivered_button).performClick();
        assertEquals(pickup.getString(R.string.deliveryAlertFinalizeDeliveryMissingDataMessage), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);

        pickup.findViewById(R.id.finalize_signature_capture).performClick();
        idle();
        // The pad is found inside the finger-paint layout and must be shown with a nonzero width
        // before sign() draws on it.
        FingerPaintingCustomView pad = find(pickup.findViewById(R.id.finger_paint_layout), FingerPaintingCustomView.class);
        assertTrue(pad.isShown() && pad.getWidth() > 0);
        sign(pad);
        pickup.findViewById(R.id.finger_paint_accept_button).performClick();
        assertNotNull(((ImageView) pickup.findViewById(R.id.finalize_signature_thumbnail)).getDrawable());
        // Accepting the signature fills the thumbnail and hides the badge indicator as well as the
        // signature one.
        assertVisible(pickup, false, R.id.finalize_signature_mandatory_indicator, R.id.finalize_badge_mandatory_indicator);

        pickup.findViewById(R.id.finalize_scan_door_button).performClick();
        // The content container is hidden while the door scan runs and shown again after it. The
        // scanned door clears both location indicators.
        assertEquals(View.GONE, pickup.findViewById(R.id.pod_fragmentcontent).getVisibility());
        assertTrue(scan(pickup, "DOOR-40-2-A01"));
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.pod_fragmentcontent).getVisibility());
        assertEquals("DOOR-40-2-A01", text(pickup, R.id.finalize_scanned_door_barcode));
        assertVisible(pickup, false, R.id.finalize_location_openarea_mandatory_indicatorfinalize_area_capture,
                R.id.finalize_location_doorbarcode_mandatory_indicatorfinalize_area_capture);
        pickup.findViewById(R.id.finalize_scan_badge_button).performClick();
        assertEquals(View.GONE, pickup.findViewById(R.id.pod_fragmentcontent).getVisibility());
        assertTrue(scan(pickup, "BADGE-764512"));
        assertEquals("BADGE-764512", text(pickup, R.id.finalize_scanned_badge_barcode));

        // Each photo adds one thumbnail to its layout, and the damage photo makes the damage
        // comment required.
        takePhoto(pickup, pickup.findViewById(R.id.finalize_area_capture), Color.BLUE);
        assertEquals(1, ((ViewGroup) pickup.findViewById(R.id.finalize_capture_openarea_layout)).getChildCount());
        takePhoto(pickup, pickup.findViewById(R.id.finalize_capture_damage), Color.RED);
        assertEquals(1, ((ViewGroup) pickup.findViewById(R.id.finalize_capture_damage_layout)).getChildCount());
        assertVisible(pickup, true, R.id.finalize_damage_comment_mandatory_indicator);
        TextView damage = pickup.findViewById(R.id.finalize_damage_comment_textedit);
        // The short comment is refused with the missing-data alert and nothing is sent. The longer
        // one then clears the indicator.
        damage.setText("Dented");
        pickup.findViewById(R.id.finalize_delivered_button).performClick();
        assertEquals(pickup.getString(R.string.deliveryAlertFinalizeDeliveryMissingDataMessage), message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(qualiac.received("deliveredItems").isEmpty());
        damage.setText("Dented corner on the box");
        assertVisible(pickup, false, R.id.finalize_damage_comment_mandatory_indicator);
        ((TextView) pickup.findViewById(R.id.finalize_area_comment_textedit)).setText("Left at the counter");

        // The state object and its image files are captured now, so that after the flow resets
        // they can be checked empty and deleted.
        DeliveryBaseState state = pickup.getDeliveryState();
        List<File> images = new ArrayList<>(state.getAreaImageFilesList());
        images.addAll(state.getDamageImageFilesList());
        images.add(state.getSignatureImageFile());
        for (File image : images) {
            assertTrue(image.exists());
        }
        // Submitting runs as a background task, and once it ends the success dialog is showing.
        pickup.findViewById(R.id.finalize_delivered_button).performClick();
        finishTasks();
        assertEquals(pickup.getString(R.string.activityPickupByClientActivityMarkAsDeliveredDeliverySuccessMessage), message(dialog()));

        assertEquals(1, qualiac.received("deliveredItems").size());
        JsonObject sent = qualiac.received("deliveredItems").get(0);
        assertEquals("D-0001", sent.get("deliveryId").getAsString());
        assertEquals("SUCCESS", sent.get("deliveryStatus").getAsString());
        assertEquals(EMAIL, sent.get("userId").getAsString());
        assertEquals("BADGE-764512", sent.get("badgeId").getAsString());
        assertEquals("DOOR-40-2-A01", sent.get("locationId").getAsString());
        assertEquals("Dented corner on the box", sent.get("damageDescription").getAsString());
        assertEquals("Left at the counter", sent.get("openAreaDescription").getAsString());
        // Both confirmed parcels are sent as DELIVERED, and codes() fails if any object carries
        // another status.
        assertEquals(Set.of("PKG-1001", "PKG-1002"), codes(sent, "DELIVERED"));
        // One upload of each kind is filed under D-0001: the area photo, the damage photo and the
        // signature.
        assertEquals(1, qualiac.images("D-0001", "openAreaImage").size());
        assertEquals(1, qualiac.images("D-0001", "damageImage").size());
        assertEquals(1, qualiac.images("D-0001", "signImage").size());
        assertEquals("DELIVERED", qualiac.deliveryStatus("D-0001"));
        // The server leaves the unconfirmed PKG-1003 open while the delivery becomes delivered.
        assertEquals("OPEN", qualiac.parcelStatus("PKG-1003"));
        DeliveryStorage stored = new DeliveryStorage(RuntimeEnvironment.getApplication());
        stored.load(true);
        assertEquals(Delivery.DeliveryStatus.DELIVERED, stored.findDeliveryById("D-0001").getDeliveryStatus());

        // Dismissing the success dialog returns to counter scanning, with the list, counter, state
        // fields and image files all cleared.
        press(AlertDialog.BUTTON_NEUTRAL);
        finishTasks();
        assertTrue(screen(pickup) instanceof PickupByClientLoadingFragment);
        assertEquals(List.of(), listedBarcodes(pickup));
        assertEquals("0", text(pickup, R.id.barcode_list_counter));
        assertTrue(state.getParcelBarcodesForDeliveryOverview().isEmpty());
        assertEquals(0, state.getSelectedDeliveryIdsForFinalize().length);
        assertNull(state.getScannedBadgeBarcode());
        assertNull(state.getScannedDoorBarcode());
        assertNull(state.getDamageComment());
        for (File image : images) {
            assertFalse(image.exists());
        }
    }

    @Test
    public void aFailedPickupReportsTheReasonForTheConfirmedParcels() throws Exception {
        PickupByClientActivity pickup = openFlow("Pickup by client", PickupByClientActivity.class).get();
        finishTasks();
        // PKG-1005 belongs to D-0003, which also holds PKG-1006, and only the scanned parcel
        // arrives confirmed.
        type(pickup.findViewById(R.id.manual_barcode_edittext), "PKG-1005");
        press(AlertDialog.BUTTON_POSITIVE);
        pickup.findViewById(R.id.barcode_submit_button).performClick();
        idle();
        pickup.findViewById(R.id.start_pickup).performClick();
        idle();
        assertEquals(Map.of("PKG-1005", "Delivered", "PKG-1006", "Pending"), parcelStates(pickup));

        pickup.findViewById(R.id.mark_as_failed_button).performClick();
        AlertDialog ask = dialog();
        // The reason is required. Positive stays disabled while the field is empty, and the dialog
        // stays open with no request sent.
        assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        TextView reason = ask.findViewById(R.id.failure_reason);
        reason.setText("Client had no ID");
        assertTrue(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(reason, "");
        assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        finishTasks();
        assertTrue(ask.isShowing());
        assertTrue(qualiac.received("deliveredItems").isEmpty());
        reason.setText("Client had no ID");
        // With the reason set again, positive sends the failure.
        press(AlertDialog.BUTTON_POSITIVE);
        finishTasks();
        assertEquals(pickup.getString(R.string.activityPickupByClientActivityMarkAsFailedDeliverySuccessMessage), message(dialog()));

        JsonObject sent = qualiac.received("deliveredItems").get(0);
        assertEquals("D-0003", sent.get("deliveryId").getAsString());
        assertEquals("FAIL", sent.get("deliveryStatus").getAsString());
        assertEquals("Client had no ID", sent.get("deliveryComment").getAsString());
        // Only the confirmed PKG-1005 is reported, as FAILED, and PKG-1006 is not in the request.
        assertEquals(Set.of("PKG-1005"), codes(sent, "FAILED"));
        assertEquals("FAIL", qualiac.deliveryStatus("D-0003"));
        DeliveryStorage stored = new DeliveryStorage(RuntimeEnvironment.getApplication());
        stored.load(true);
        assertEquals(Delivery.DeliveryStatus.FAILED, stored.findDeliveryById("D-0003").getDeliveryStatus());

        press(AlertDialog.BUTTON_NEUTRAL);
        finishTasks();
        assertTrue(screen(pickup) instanceof PickupByClientLoadingFragment);
    }

    // ---- reading the screens

    static Fragment screen(PickupByClientActivity pickup) {
        // The current screen is whichever fragment sits in the content container.
        return pickup.getSupportFragmentManager().findFragmentById(R.id.pod_fragmentcontent);
    }

    static String text(PickupByClientActivity pickup, int id) {
        return ((TextView) pickup.findViewById(id)).getText().toString();
    }

    /**
     * Builds each group view fresh from the adapter and reads its delivery id, giving the ids in
     * list order.
     */
    static List<String> overviewList(PickupByClientActivity pickup) {
        ExpandableListView list = pickup.findViewById(R.id.delivery_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View group = adapter.getGroupView(i, true, null, list);
            ids.add(((TextView) group.findViewById(R.id.expandable_delivery_id)).getText().toString());
        }
        return ids;
    }

    /**
     * The arrow shown by the header column whose icon has the given id; the other columns show none.
     */
    static int sortArrow(PickupByClientActivity pickup, int iconId) {
        // Checks that only the given column shows its icon and the other two are invisible. It
        // then returns the drawable resource the icon was made from, read through its Robolectric
        // shadow.
        for (int id : new int[]{R.id.delivery_overview_deliveryid_sorting, R.id.delivery_overview_address_sorting, R.id.delivery_overview_status_sorting}) {
            assertEquals(id == iconId ? View.VISIBLE : View.INVISIBLE, pickup.findViewById(id).getVisibility());
        }
        return shadowOf(((ImageView) pickup.findViewById(iconId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Maps each coloured span's trimmed text to its colour, in the order getSpans returns them.
     */
    static Map<String, Integer> parcelColours(TextView parcels) {
        Spanned text = (Spanned) parcels.getText();
        Map<String, Integer> colours = new LinkedHashMap<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            String barcode = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
            colours.put(barcode, span.getForegroundColor());
        }
        return colours;
    }

    /**
     * Barcode -> status text of the parcel rows on the parcel screen.
     */
    static Map<String, String> parcelStates(PickupByClientActivity pickup) {
        Map<String, String> states = new LinkedHashMap<>();
        for (View row : parcelRows(pickup)) {
            states.put(((TextView) row.findViewById(R.id.list_item_barcode)).getText().toString(),
                    ((TextView) row.findViewById(R.id.list_item_status)).getText().toString());
        }
        return states;
    }

    /**
     * Compares by content, since getText returns a CharSequence, and throws AssertionError when no
     * row has the barcode.
     */
    static View parcelRow(PickupByClientActivity pickup, String barcode) {
        for (View row : parcelRows(pickup)) {
            if (barcode.contentEquals(((TextView) row.findViewById(R.id.list_item_barcode)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no parcel row " + barcode);
    }

    /**
     * Each adapter item is a delivery view whose barcode container holds one child per parcel, and
     * the rows are flattened across all deliveries.
     */
    static List<View> parcelRows(PickupByClientActivity pickup) {
        ListView list = pickup.findViewById(R.id.parcel_listview);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup container = list.getAdapter().getView(i, null, list).findViewById(R.id.delivery_barcode_container);
            for (int j = 0; j < container.getChildCount(); j++) {
                rows.add(container.getChildAt(j));
            }
        }
        return rows;
    }

    /**
     * The resource entry name in the failure message tells which view was wrong. Only VISIBLE
     * counts as visible, so GONE and INVISIBLE both count as hidden.
     */
    static void assertVisible(PickupByClientActivity pickup, boolean visible, int... ids) {
        for (int id : ids) {
            assertEquals(pickup.getResources().getResourceEntryName(id), visible, pickup.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Collects the code of every object in the payload and fails if any object's status differs
     * from the expected one.
     */
    static Set<String> codes(JsonObject sent, String status) {
        Set<String> codes = new TreeSet<>();
        JsonArray objects = sent.getAsJsonArray("objects");
        for (JsonElement object : objects) {
            assertEquals(status, object.getAsJsonObject().get("status").getAsString());
            codes.add(object.getAsJsonObject().get("code").getAsString());
        }
        return codes;
    }
}
