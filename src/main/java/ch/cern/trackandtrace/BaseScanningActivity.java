package ch.cern.trackandtrace;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.datacapture.scanner.BarcodeScannerView;

/**
 * Base of the screens that own the camera barcode scanner. The scanner's view goes into the
 * FrameLayout R.id.camera_preview_container of the screen's layout, and the scanner runs while
 * the activity is resumed.
 *
 * The scanner reads one barcode and then pauses its capture, so a code held in front of it is not
 * read again and again. The screen frees it with setScannerBusy(false) when it is ready for the
 * next barcode.
 */
public abstract class BaseScanningActivity extends BaseActivity {

    private static final String TAG = "CTT_" + BaseScanningActivity.class.getSimpleName();

    private BarcodeScannerView scannerView;
    private boolean scannerBusy = false;
    private boolean autoEnableScannerAfterNotHandled = true;

    /**
     * Each decoded barcode is handed here.
     *
     * @param barcode the decoded text
     * @return true if the screen handled the barcode
     */
    protected abstract boolean onBarcodeScanned(String barcode);

    /**
     * @return the title of the screen's action bar
     */
    protected abstract String getActionBarDisplayName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppCompat keeps the title until the action bar exists, which setupActionBar then prefixes.
        setTitle(getActionBarDisplayName());

        scannerView = new BarcodeScannerView(this);
        scannerView.setOnBarcodeScannedListener(barcode -> {
            Log.i(TAG, ".onBarcodeScanned() barcode: " + barcode);
            final boolean handled = onBarcodeScanned(barcode);
            // The scanner paused itself after the read. A scan the screen did not handle frees it
            // again at once, unless the screen frees it itself.
            if (!handled && autoEnableScannerAfterNotHandled) {
                setScannerBusy(false);
            }
        });
    }

    /**
     * Subclasses set their content in onCreate; the scanner view is placed into the layout's
     * camera preview container as soon as the content exists.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        attachScannerView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opening the camera starts with capture running, whatever the busy flag says.
        scannerView.startScanning();
    }

    @Override
    protected void onPause() {
        scannerView.stopScanning();

        super.onPause();
    }

    /**
     * While busy, no scan is delivered: busy pauses the scanner's capture, not busy resumes it.
     * Before onCreate has made the scanner, only the flag is stored.
     */
    public void setScannerBusy(boolean busy) {
        Log.d(TAG, ".setScannerBusy() busy: " + busy);
        scannerBusy = busy;

        if (scannerView == null) {
            return;
        }
        if (busy) {
            scannerView.pauseCapture();
        } else {
            scannerView.resumeCapture();
        }
    }

    public boolean isScannerBusy() {
        return scannerBusy;
    }

    /**
     * Shows or hides the camera preview. A hidden preview decodes nothing.
     */
    public void setScannerVisible(boolean visible) {
        scannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isScannerVisible() {
        return scannerView != null && scannerView.getVisibility() == View.VISIBLE;
    }

    /**
     * On by default: a scan that onBarcodeScanned did not handle frees the scanner again at once.
     * Screens that free it themselves, e.g. in their dialogs' dismiss listeners, turn it off.
     */
    protected void setAutoEnableScannerAfterNotHandled(boolean autoEnable) {
        autoEnableScannerAfterNotHandled = autoEnable;
    }

    /**
     * Switches the torch off.
     */
    public void disableTorch() {
        scannerView.setTorchEnabled(false);
    }

    /**
     * Does nothing when the layout has no camera preview container.
     */
    private void attachScannerView() {
        final ViewGroup container = findViewById(R.id.camera_preview_container);
        if (container == null) {
            Log.w(TAG, ".attachScannerView() layout has no camera preview container");
            return;
        }
        // Index 0 keeps any overlay the layout puts into the container above the preview.
        container.addView(scannerView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
