/*
 * Test screen for the shared scanning base class: it shows the last scanned code, lets a button
 * toggle scanner visibility, and after each scan shows a progress bar for 2.5 seconds of
 * background sleep before clearing the scanner's busy state.
 */
package ch.cern.trackandtrace;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.cern.trackandtrace.utils.AbstractAsyncTask;

public class PlaygroundActivity extends BaseScanningActivity {

    private TextView scannedCodeLabel;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playground);

        scannedCodeLabel = findViewById(R.id.scanned_code_label);
        scannedCodeLabel.setText("SCAN A CODE");

        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.toggle_scanner_button).setOnClickListener(view -> {
            setScannerVisible(!isScannerVisible());
        });
    }

    @Override
    protected boolean onBarcodeScanned(String scanResult) {
        scannedCodeLabel.setText(scanResult);

        // simulate work that completes in 2.5s
        new AbstractAsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // An interrupted sleep just ends the wait early; completion handling is the same.
                try { Thread.sleep(2500); } catch (InterruptedException e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skips view and scanner updates if the activity is closing by the time the wait
                // ends.
                if (isFinishing()) return;

                setScannerBusy(false);
                progressBar.setVisibility(View.GONE);
            }
        }.execute();

        return true;
    }

    @Override
    protected String getActionBarDisplayName() {
        return "Playground";
    }

}
