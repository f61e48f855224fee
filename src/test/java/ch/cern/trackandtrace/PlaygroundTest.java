/*
 * PlaygroundActivity is built directly with no login. scan() returns whether the scanner view
 * decoded the code, so false means the scanner ignored it. finishTasks waits for the background
 * work started by a scan and runs what it posted back, after which the scanner takes codes again.
 */
package ch.cern.trackandtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The scanner playground shows the last code, works 2.5 s on it and then frees the
 * scanner; its button hides and shows the scanner.
 */
public class PlaygroundTest extends AppTestCase {

    @Test
    public void aScanIsShownWorkedOnAndTheScannerFreedAfterwards() {
        PlaygroundActivity playground = Robolectric.buildActivity(PlaygroundActivity.class).setup().get();
        TextView label = playground.findViewById(R.id.scanned_code_label);
        View progress = playground.findViewById(R.id.progress_bar);
        assertEquals("SCAN A CODE", label.getText().toString());

        // While the progress bar is visible, a second code is refused and the label keeps CODE-1.
        assertTrue(scan(playground, "CODE-1"));
        assertEquals("CODE-1", label.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse("the scanner is busy during the work", scan(playground, "CODE-2"));

        // After the serial background work ends, the progress bar is GONE and a new scan is
        // decoded and shown.
        finishTasks();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(scan(playground, "CODE-3"));
        assertEquals("CODE-3", label.getText().toString());
    }

    @Test
    public void theButtonHidesAndShowsTheScanner() {
        PlaygroundActivity playground = Robolectric.buildActivity(PlaygroundActivity.class).setup().get();
        View toggle = playground.findViewById(R.id.toggle_scanner_button);

        // The first click hides the scanner, and a hidden scanner decodes nothing; the second
        // click shows it again and decoding works.
        toggle.performClick();
        assertFalse(playground.isScannerVisible());
        assertFalse(scan(playground, "CODE-1"));

        toggle.performClick();
        assertTrue(playground.isScannerVisible());
        assertTrue(scan(playground, "CODE-1"));
    }
}
