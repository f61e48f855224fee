/*
 * Abstract base for scanning screens that collect a list of barcodes. Barcodes come from
 * onBarcodeScanned, the scanner hook of BaseScanningActivity, or from manual entry wired by
 * setupEditText. Both paths go through addNewBarcode into a LinkedHashSet that keeps insertion
 * order and drops duplicates, and the list adapter reads straight from that set. The scanner-busy
 * flag is raised while a dialog is open, so scans are refused until it is dismissed. setupUi must
 * run before any add or remove, because those steps write to barcodeCounter and listView.
 */
package ch.cern.trackandtrace;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.cern.trackandtrace.utils.StringUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BarcodeListActivity extends BaseScanningActivity {
    private final static String TAG = "CTT_" + BarcodeListActivity.class.getSimpleName();

    protected ListView listView;
    protected TextView barcodeCounter;
    protected TextView barcodeCounterLabel;
    /**
     * The adapter's positions are indices in this set's iteration order. For example, scanning A,
     * B, A gives rows 0=A and 1=B, and the count is 2.
     */
    protected final Set<String> scannedBarcodesSet = new LinkedHashSet<>();
    protected final BaseAdapter scannedBarcodesListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return scannedBarcodesSet.size();
        }

        @Override
        public String getItem(int position) {
            // Copies the whole set into a new array on every call, so each lookup costs time
            // linear in the number of barcodes.
            return scannedBarcodesSet.toArray(new String[0])[position];
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, and getView shows it plus one as a 1-based row number.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView passes back recycled rows, so a layout is inflated only when none is given.
            // attachToRoot is false because the ListView adds the row itself.
            if (convertView == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
                convertView = layoutInflater.inflate(R.layout.listitem_scannedbarcode, parent, false);
            }

            final TextView itemId = convertView.findViewById(R.id.list_item_id);
            final TextView itemBarcode = convertView.findViewById(R.id.list_item_barcode);
            final TextView itemStatus = convertView.findViewById(R.id.list_item_status);

            // Captured as a final local so the click lambda removes the barcode this row showed
            // when it was bound. The listener is replaced on every bind, so a recycled row never
            // keeps an older barcode.
            final String item = getItem(position);

            itemId.setText(String.valueOf(getItemId(position) + 1));
            itemBarcode.setText(getItem(position));
            itemStatus.setText(getScannedBarcodeStatusDisplayName());
            itemStatus.setBackground(getDrawable(R.drawable.delivery_status_received));
            convertView.setOnClickListener(view -> {
                // Blocks scans while the removal dialog is open. The dialog cannot be cancelled,
                // so it closes only through a button, and the dismiss listener then clears the
                // flag for both Remove and Cancel.
                setScannerBusy(true);
                new MaterialAlertDialogBuilder(BarcodeListActivity.this)
                        .setTitle(R.string.alertRemovePackageTitle)
                        .setMessage(getString(R.string.alertRemovePackageMessage, item))
                        .setPositiveButton(getString(R.string.alertRemovePackageButtonRemove), (dialog, which) -> removeBarcode(item))
                        .setCancelable(false)
                        .setOnDismissListener(dialog -> setScannerBusy(false))
                        .setNegativeButton(getString(R.string.alertRemovePackageButtonCancel), (dialog, which) -> dialog.dismiss())
                        .show();
            });

            return convertView;
        }
    };

    /**
     * Removing a barcode that is not in the set changes nothing, but the counter and list are
     * still refreshed.
     */
    protected void removeBarcode(String barcodeString) {
        this.scannedBarcodesSet.remove(barcodeString);
        barcodeCounter.setText(String.valueOf(scannedBarcodesSet.size()));
        scannedBarcodesListAdapter.notifyDataSetChanged();

        Log.d(TAG, String.format("removeBarcode() barcode: %s", barcodeString));
    }

    /**
     * The views come from the subclass's layout, so this must be called after its content view is
     * set.
     */
    protected void setupUi() {
        barcodeCounter = findViewById(R.id.barcode_list_counter);
        barcodeCounterLabel = findViewById(R.id.barcode_list_counter_label);
        listView = findViewById(R.id.scanned_barcode_list);
        listView.setAdapter(scannedBarcodesListAdapter);
        barcodeCounter = findViewById(R.id.barcode_list_counter);
        barcodeCounterLabel.setText(getScanningCounterLabelDisplayName());
    }

    protected String getScannedBarcodeStatusDisplayName() {
        return getString(R.string.barcodeListViewDefaultStatusDisplayName);
    }

    protected String getScanningCounterLabelDisplayName() {
        return getString(R.string.barcodeListViewDefaultCounterLabelDisplayName);
    }

    /**
     * Returns false and drops the barcode while a dialog holds the scanner busy; otherwise it adds
     * the barcode and returns true.
     */
    @Override
    protected boolean onBarcodeScanned(String barcodeString) {
        if (!isScannerBusy()) {
            setScannerBusy(true);
            addNewBarcode(barcodeString);
            setScannerBusy(false);
            return true;
        } else {
            return false;
        }
    }

    protected void addNewBarcode(String barcodeString) {
        // isNew is false for a duplicate and is only logged. The set stays the same, but the
        // counter and list are still refreshed.
        final boolean isNew = scannedBarcodesSet.add(barcodeString);
        barcodeCounter.setText(String.valueOf(scannedBarcodesSet.size()));
        scannedBarcodesListAdapter.notifyDataSetChanged();

        // Scrolls to where the barcode sits in the set, falling back to the last row. For a
        // duplicate this is its earlier position: with [A, B, C], scanning A again scrolls to row
        // 0, not row 2.
        int scrollPosition = scannedBarcodesListAdapter.getCount() - 1;
        for (int i = 0; i < scannedBarcodesListAdapter.getCount(); i++) {
            if (scannedBarcodesListAdapter.getItem(i).equals(barcodeString)) {
                scrollPosition = i;
            }
        }
        listView.smoothScrollToPosition(scrollPosition);

        Log.d(TAG, String.format("addNewBarcode() barcode: %s, isNew: %s", barcodeString, isNew));
    }

    /**
     * Handles manual entry when the keyboard's Done action fires, and ignores empty text.
     * Returning false leaves the event unconsumed, so the editor's default handling of the action
     * still runs.
     */
    protected void setupEditText(TextInputEditText editText) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String barcodeString = editText.getText().toString();
                if (StringUtils.isNotEmpty(barcodeString)) {
                    // Unlike a scanned duplicate, which is silently scrolled to, a typed duplicate
                    // shows a dialog and is not added.
                    if (scannedBarcodesSet.contains(barcodeString)) {
                        setScannerBusy(true);
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.alertManualPackageDuplicateDialogTitle)
                                .setMessage(getString(R.string.alertManualPackageDuplicateDialogMessage, barcodeString))
                                .setCancelable(false)
                                .setOnDismissListener(dialog -> setScannerBusy(false))
                                .setNegativeButton(getString(R.string.alertRemovePackageButtonOk), (removeDialog, removeWhich) -> removeDialog.dismiss())
                                .show();
                    } else {
                        addNewBarcode(barcodeString);
                    }
                    // Cleared after both outcomes, so the field is ready for the next entry.
                    editText.setText("");
                }
            }
            return false;
        });
    }
}
