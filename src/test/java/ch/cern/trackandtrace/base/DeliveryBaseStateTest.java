/*
 * The pickup flow is opened through openFlow and two barcodes are entered by hand, each confirmed
 * in its dialog. Every field of the screen's DeliveryBaseState is then filled, and
 * controller.recreate() is called, which makes Robolectric save the instance state, destroy the
 * activity and build a new one from that bundle. The test then checks that the rebuilt state is a
 * new object carrying each value, and that the new screen lists the same scans.
 */
package ch.cern.trackandtrace.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.pickup.PickupByClientActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The delivery flow's state goes through the activity's bundle when the screen is rotated.
 */
public class DeliveryBaseStateTest extends AppTestCase {

    @Test
    public void theWholeStateSurvivesARotation() throws Exception {
        ActivityController<PickupByClientActivity> controller = openFlow("Pickup by client", PickupByClientActivity.class);
        PickupByClientActivity pickup = controller.get();
        // Lets the background tasks started when the flow opened finish and post their results
        // before any barcode is typed.
        finishTasks();
        // Each typed barcode opens a confirm dialog whose positive button adds it; PKG-1002 goes
        // in first, then PKG-1001.
        type(pickup.findViewById(R.id.manual_barcode_edittext), "PKG-1002");
        press(AlertDialog.BUTTON_POSITIVE);
        type(pickup.findViewById(R.id.manual_barcode_edittext), "PKG-1001");
        press(AlertDialog.BUTTON_POSITIVE);

        DeliveryBaseState state = pickup.getDeliveryState();
        // Only paths are stored and compared; none of these files is written, so they need not
        // exist.
        File pictures = pickup.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File signature = new File(pictures, "SIGNATURE_1");
        File damage = new File(pictures, "DAMAGE_1");
        File area = new File(pictures, "AREA_1");
        state.setDeliveryIdForDeliveryDetails("D-0001");
        // The order D-0002, D-0001 is kept on purpose, and assertArrayEquals below checks that the
        // order survives.
        state.setSelectedDeliveriesForFinalizeProcess(new String[]{"D-0002", "D-0001"});
        state.setScannedBadgeBarcode("BADGE-764512");
        state.setScannedDoorBarcode("DOOR-40-2-A01");
        state.setPathToRequestedPhotoFile(new File(pictures, "AREA_2").getPath());
        state.setSignatureImageFile(signature);
        state.addDamageImageFile(damage);
        state.addOpenAreaImageFile(area);
        state.setDamageComment("Dented corner on the box");
        state.setAreaComment("Left at the counter");

        controller.recreate();
        PickupByClientActivity rotated = controller.get();
        DeliveryBaseState restored = rotated.getDeliveryState();
        // assertNotSame proves the state was rebuilt from the bundle and the old object was not
        // reused.
        assertNotSame(state, restored);
        // The barcodes were entered as PKG-1002 then PKG-1001 but are expected as PKG-1001,
        // PKG-1002; List.copyOf keeps the returned collection's iteration order, so that
        // collection must yield them in this order.
        assertEquals(List.of("PKG-1001", "PKG-1002"), List.copyOf(restored.getParcelBarcodesForDeliveryOverview()));
        assertEquals("D-0001", restored.getDeliveryIdSelectedForDetails());
        assertArrayEquals(new String[]{"D-0002", "D-0001"}, restored.getSelectedDeliveryIdsForFinalize());
        assertEquals("BADGE-764512", restored.getScannedBadgeBarcode());
        assertEquals("DOOR-40-2-A01", restored.getScannedDoorBarcode());
        assertEquals(new File(pictures, "AREA_2").getPath(), restored.getPathToRequestedPhotoFile());
        assertEquals(signature, restored.getSignatureImageFile());
        assertEquals(List.of(damage), restored.getDamageImageFilesList());
        assertEquals(List.of(area), restored.getAreaImageFilesList());
        assertEquals("Dented corner on the box", restored.getDamageComment());
        assertEquals("Left at the counter", restored.getAreaComment());
        // The camera pane mode is never set in this test, yet it must come back as SPLITSCREEN
        // after the rotation.
        assertEquals(DeliveryBaseState.CameraPaneMode.SPLITSCREEN, restored.getCameraPaneMode());

        // The rotated screen shows the same scans.
        ListView list = rotated.findViewById(R.id.scanned_barcode_list);
        // The rebuilt list's adapter has two rows and the counter label reads "2", so the restored
        // scans reach the views as well as the state.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", ((TextView) rotated.findViewById(R.id.barcode_list_counter)).getText().toString());
    }
}
