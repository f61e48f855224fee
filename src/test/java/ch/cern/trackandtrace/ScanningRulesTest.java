package ch.cern.trackandtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.reception.ReceptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules of the scanning screens, through the reception screen: a busy scanner decodes nothing,
 * and a scan the screen does not handle frees the scanner only with auto-enable on.
 */
public class ScanningRulesTest extends AppTestCase {

    @Test
    public void aScanWhileBusyIsDropped() {
        ReceptionActivity reception = Robolectric.buildActivity(ReceptionActivity.class).setup().get();

        assertTrue(scan(reception, "PKG-1001"));
        assertTrue(reception.isScannerBusy());
        assertFalse(scan(reception, "PKG-1002"));
        press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(reception.isScannerBusy());
        assertEquals(1, ((ListView) reception.findViewById(R.id.scanned_barcode_list)).getAdapter().getCount());
    }

    @Test
    public void aScanNotHandledFreesTheScannerOnlyWithAutoEnableOn() {
        ActivityController<ReceptionActivity> controller = Robolectric.buildActivity(ReceptionActivity.class).setup();
        ReceptionActivity reception = controller.get();

        // The confirm dialog keeps the scanner busy; the camera restarts when the screen resumes.
        assertTrue(scan(reception, "PKG-1001"));
        controller.pause().resume();
        assertTrue(scan(reception, "PKG-1002"));
        assertTrue("reception frees the scanner itself", reception.isScannerBusy());

        controller.pause().resume();
        reception.setAutoEnableScannerAfterNotHandled(true);
        assertTrue(scan(reception, "PKG-1002"));
        assertFalse(reception.isScannerBusy());
    }
}
