/*
 * Checks, in Robolectric's native graphics mode, that the signature pad's bitmap starts with no
 * painted pixel, gains painted pixels from one down, move and up stroke, and has none again after
 * clearDrawing. The pad is measured and laid out at 300 by 200 before the first check, so it has a
 * size to paint into.
 */
package ch.cern.trackandtrace.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.cern.trackandtrace.PlaygroundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The signature pad keeps what the finger drew until it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintingCustomViewTest {

    @Test
    public void aStrokeIsDrawnAndClearingWipesIt() {
        PlaygroundActivity activity = Robolectric.buildActivity(PlaygroundActivity.class).setup().get();
        FingerPaintingCustomView pad = new FingerPaintingCustomView(activity);
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 200);
        assertTrue(isBlank(pad.getBitmap()));

        // All three events share one down time, and the move and up events come 10 and 20 ms
        // later. The points run from (20,100) through (150,60) to (280,120), all inside the 300 by
        // 200 bounds.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 280, 120, 0));
        assertFalse(isBlank(pad.getBitmap()));

        pad.clearDrawing();
        assertTrue(isBlank(pad.getBitmap()));
    }

    /**
     * A pixel value of 0 is ARGB 0, fully transparent, so blank means no pixel was painted at all.
     * The scan returns false at the first nonzero pixel.
     */
    private static boolean isBlank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
