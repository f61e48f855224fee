/*
 * Collects the parcels a client picks up. onStart prefetches active deliveries and keeps the
 * scanner busy and the busy indicator shown until the service calls setCompleted. While the
 * fragment is resumed it receives scans. Each scan is looked up in deliveryStorage and, once
 * confirmed in a dialog, its barcode is added to the activity state's overview set. The list
 * adapter reads that set on every call instead of keeping a copy. Tapping a row offers to remove
 * it. The submit button is enabled only while the set holds a barcode. Pressing it loads and saves
 * those parcels and hands over to the overview screen.
 */
package ch.cern.trackandtrace.pickup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseActivity;
import ch.cern.trackandtrace.base.DeliveryBaseFragment;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.utils.IProgressCallback;
import ch.cern.trackandtrace.utils.PrefetchActiveDeliveriesService;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Set;

public class PickupByClientLoadingFragment extends DeliveryBaseFragment implements DeliveryBaseActivity.DeliveryBarcodeListener, IProgressCallback {
    private static final String TAG = "CTT_"+PickupByClientLoadingFragment.class.getSimpleName();

    /**
     * These view fields are assigned in onViewCreated and stay null before it, so nothing may
     * touch them earlier.
     */
    private ListView parcelListView;
    private MaterialButton submitButton;
    private LinearLayout busyIndicatorLayout;
    private TextView busyIndicatorMessage;
    private TextView barcodeCounterTextView;

    /**
     * The adapter keeps no data of its own: positions follow the iteration order of the state's
     * barcode set. A change to the set is therefore followed by notifyDataSetChanged.
     */
    protected final BaseAdapter parcelListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return scannedParcelBarcodes().size();
        }

        @Override
        public String getItem(int position) {
            // A new array is built on each call, and a position at or past the set's size throws
            // ArrayIndexOutOfBoundsException.
            String[] barcodes = scannedParcelBarcodes().toArray(new String[]{});
            return barcodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Given convertView is recycled. Recycled views have been constructed by this adapter before,
            //but could have been modified (displaying data from a different item). Therefore, it is
            //safer to fully and always initialize every item in a recyclable view.
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(requireContext()).inflate(R.layout.listitem_scannedbarcode, parent, false);
            }
            TextView idTextView = rowView.findViewById(R.id.list_item_id);
            TextView barcodeTextView = rowView.findViewById(R.id.list_item_barcode);
            TextView statusTextView = rowView.findViewById(R.id.list_item_status);

            String barcode = getItem(position);
            // The row number is the 1-based position: position 0 shows "1", position 2 shows "3".
            idTextView.setText(String.valueOf(getItemId(position) + 1L));
            barcodeTextView.setText(barcode);
            // Every listed barcode gets the same delivered drawable and text.
            updateParcelStatusAndGuiRepresentation(barcode, statusTextView);
            rowView.setOnClickListener(view -> {
                // The scanner stays busy while the removal dialog is open. The dismiss listener
                // releases it after either button.
                setScannerBusy(true);
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.activityPickupByClientLoadingRemoveParcelTitel)
                        .setMessage(getString(R.string.activityPickupByClientLoadingRemoveParcelMessage, barcode))
                        .setPositiveButton(getString(R.string.activityPickupByClientLoadingRemoveButton), (di, which) -> {
                            // Removes the barcode captured when this row was bound, not one looked
                            // up again by position.
                            PickupByClientLoadingFragment.this.removeParcelAndUpdateGuiRepresentation(barcode);
                        })
                        .setOnDismissListener((di) -> setScannerBusy(false))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.alertRemovePackageButtonCancel), (di, which) -> {
                            di.dismiss();
                        })
                        .show();
            });
            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Keeps the counter equal to the set size on each refresh. barcodeCounterTextView must
            // already be assigned, which onViewCreated does before its first notify.
            barcodeCounterTextView.setText(String.valueOf(scannedParcelBarcodes().size()));
        }

        private void updateParcelStatusAndGuiRepresentation(String barcode, TextView statusTextView) {
            statusTextView.setBackground(requireContext().getDrawable(R.drawable.parcel_delivered));
            statusTextView.setText(R.string.deliveryParcelDeliveredStatus);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".onCreate()");
        super.onCreate(savedInstanceState);

        // Each new loading fragment starts with empty overview, selection and finalize sets; one
        // restored after a rotation keeps the restored state.
        if (savedInstanceState == null) {
            requirePickupByClientActivity().getDeliveryState().clearParcelBarcodesForDeliveryOverview();
            requirePickupByClientActivity().getDeliveryState().clearSelectedDeliveryIdsForFinalize();
            requirePickupByClientActivity().getDeliveryState().clearParcelBarcodesForFinalizeProcess();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, ".onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pickupbyclient_loading, container, false);
    }

    /**
     * Runs after onCreate, so when the counter is first set the state has already been cleared or
     * restored.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        submitButton = view.findViewById(R.id.barcode_submit_button);
        submitButton.setOnClickListener(v -> onLoadingDone());
        busyIndicatorLayout = view.findViewById(R.id.busy_indicator_layout);
        busyIndicatorMessage = view.findViewById(R.id.busy_indicator_message);
        barcodeCounterTextView = view.findViewById(R.id.barcode_list_counter);
        TextView barcodeCounterLabelTextView = view.findViewById(R.id.barcode_list_counter_label);

        parcelListView = view.findViewById(R.id.scanned_barcode_list);
        parcelListView.setAdapter(parcelListAdapter);
        // Sets the counter from the state, which a rotation may have restored non-empty.
        parcelListAdapter.notifyDataSetChanged();

        barcodeCounterLabelTextView.setText(R.string.activityPickupByClientScanningFragmentListViewDefaultCounterLabelDisplayName);

        requirePickupByClientActivity().getSupportActionBar().setTitle(R.string.activityPickupByClientLoadingActionbarTitle);

        // Hides the indicator. Through updateGui, it also sets the submit button from the current
        // set, so a restored non-empty set leaves it enabled.
        setBusyIndicator(false, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanner is claimed before prefetching; setCompleted releases it once the service
        // finishes.
        setScannerBusy(true);
        // Progress and completion come back to this fragment through its setProgress and
        // setCompleted callbacks.
        new PrefetchActiveDeliveriesService(getPreferenceManager(), deliveryStorage, getActivity(), this, getString(R.string.activityLoadingSubmitFailedMessage), loginErrorHandler).prefetchActiveDeliveries(60L);
    }

    @Override
    public void onResume() {
        Log.i(TAG, ".onResume()");
        // Registered on resume and unregistered in onPause, so scans reach this fragment only
        // while it is in the foreground.
        requirePickupByClientActivity().registerParcelBarcodeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, ".onPause()");
        requirePickupByClientActivity().unregisterParcelBarcodeListener(this);
        super.onPause();
    }

    @Override
    public void onDeliveryBarcodeScanned(String barcode) {
        Log.i(TAG, ".onDeliveryBarcodeScanned() barcode: " + barcode);
        // Scans are dropped while detached or while a dialog or the prefetch holds the scanner.
        if (!isAdded() || isScannerBusy()) {
            return;
        }

        // The scanner is claimed before the lookup. Each of the three dialogs below releases it in
        // its dismiss listener.
        setScannerBusy(true);
        if (!isAdded()) {
            setScannerBusy(false);
            return;
        }
        // A null result means the barcode is unknown; otherwise the parcel decides between the
        // duplicate and the new case.
        Parcel parcel = deliveryStorage.findParcelByBarcode(barcode);

        // 1: invalid barcode --------------------------------------------------
        if (parcel == null) {
            Log.w(TAG, ".onDeliveryBarcodeScanned(): no such parcel: " + barcode);
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.activityLoadingAlertDialogInvalidBarcode_title))
                    .setMessage(getString(R.string.activityLoadingAlertDialogInvalidBarcode_message, barcode))
                    .setCancelable(false)
                    .setOnDismissListener(di -> setScannerBusy(false))
                    .setNegativeButton(getString(R.string.alertRemovePackageButtonCancel), (di, i) -> di.dismiss())
                    .show();
            return;
        }

        // 2: already scanned barcode ------------------------------------------
        if (scannedParcelBarcodes().contains(barcode)) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.alertManualPackageDuplicateDialogTitle)
                    .setMessage(getString(R.string.alertManualPackageDuplicateDialogMessage, barcode))
                    .setCancelable(false)
                    .setOnDismissListener(di -> {
                        // After the duplicate dialog closes, the list scrolls to the row already
                        // holding this barcode.
                        scrollToListViewPositionOfBarcode(barcode);
                        setScannerBusy(false);
                    })
                    .setNegativeButton(getString(R.string.alertRemovePackageButtonOk), (di, i) -> di.dismiss())
                    .show();

            return;
        }

        // 3: valid barcode --------------------------------------------------------------------
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.activityPickupByClientScannedBarcodeTitle)
                .setMessage(getString(R.string.activityPickupByClientScannedBarcodeMessage,barcode))
                .setCancelable(false)
                .setOnDismissListener(di -> setScannerBusy(false))
                .setNegativeButton(getString(R.string.activityPickupByClientScannedBarcodeButtonNegative), (di, i) -> di.dismiss())
                .setPositiveButton(getString(R.string.activityPickupByClientScannedBarcodeButtonPositive), (di, i) -> onParcelBarcodeScanned(parcel))
                .create();
        // Only the positive button adds the parcel. Either button dismisses the dialog, which
        // releases the scanner.
        alertDialog.show();
    }

    protected void onParcelBarcodeScanned(Parcel parcel) {
        // The barcode goes into the shared set first, because notifyDataSetChanged, the scroll and
        // updateGui all read that set.
        requirePickupByClientActivity().getDeliveryState().addParcelBarcodesForDeliveryOverview(parcel.getBarcode());
        parcel.setIsScanned(true);
        parcelListAdapter.notifyDataSetChanged();
        scrollToListViewPositionOfBarcode(parcel.getBarcode());
        updateGui();
    }

    private Set<String> scannedParcelBarcodes() {
        // Always read through the activity's current state instead of being kept, so a recreated
        // activity's state is used.
        return requirePickupByClientActivity().getDeliveryState().getParcelBarcodesForDeliveryOverview();
    }

    private void updateGui() {
        // Submit is enabled only while at least one barcode is in the set.
        if(!scannedParcelBarcodes().isEmpty()){
            changeVisibilityOfCustomView(true);
        } else {
            changeVisibilityOfCustomView(false);
        }
    }

    @Override
    protected void changeVisibilityOfCustomView(boolean customViewVisible) {
        if(customViewVisible){
            // Full opacity with enabled, or 0.3 alpha with disabled, so a disabled button also
            // looks dimmed.
            submitButton.setAlpha(1);
            submitButton.setEnabled(true);
        } else {
            submitButton.setAlpha(0.3f);
            submitButton.setEnabled(false);
        }
    }

    private void removeParcelAndUpdateGuiRepresentation(String barcode) {
        requirePickupByClientActivity().getDeliveryState().removeParcelBarcodeForOverview(barcode);
        Parcel parcel = deliveryStorage.findParcelByBarcode(barcode);
        // The parcel may no longer be found in storage; the barcode is still removed from the set
        // in that case.
        if (parcel != null) parcel.setIsScanned(false);
        parcelListAdapter.notifyDataSetChanged();
        updateGui();
    }

    private void setBusyIndicator(boolean busy, @Nullable String message) {
        // A null message shows as empty text.
        String messageToDisplay = "";
        if (message != null) {
            messageToDisplay = message;
        }


        busyIndicatorMessage.setText(messageToDisplay);
        if (busy) {
            // While busy, the submit button is disabled whatever the set holds. Leaving the busy
            // state restores it from the set through updateGui.
            changeVisibilityOfCustomView(false);
            busyIndicatorLayout.setVisibility(View.VISIBLE);
        } else {
           updateGui();
            busyIndicatorLayout.setVisibility(View.GONE);
        }
    }

    private PickupByClientActivity requirePickupByClientActivity() {
        return (PickupByClientActivity) requireActivity();
    }

    private void onLoadingDone(){
        // The scanner stays claimed through saving and navigation, so no scan is handled
        // mid-handover.
        setScannerBusy(true);
        // Only the barcodes in the overview set are loaded before both saves; after that the
        // activity switches to the overview screen.
        deliveryStorage.loadParcelsWithBarcode(scannedParcelBarcodes());
        deliveryStorage.save(false);
        deliveryStorage.save(true);
        requirePickupByClientActivity().onLoadingDone();
    }

    private void scrollToListViewPositionOfBarcode(String barcode) {
        // Example: with three rows and an unknown barcode the target is position 2, the last row;
        // if the barcode sits at index 1, the loop stops there and the target is 1.
        int position = parcelListAdapter.getCount() - 1; // scroll to the end as default

        // scroll to barcode if parcelListView already contained
        for (int i = 0; i < parcelListAdapter.getCount(); ++i) {
            if (parcelListAdapter.getItem(i).equals(barcode)) {
                position = i;
                break;
            }
        }

        parcelListView.smoothScrollToPosition(position);
    }

    @Override
    public void setProgress(String message) {
        // Each progress report shows the busy indicator with its message and disables submit.
        setBusyIndicator(true,message);
    }

    @Override
    public void setCompleted() {
        // Hides the indicator and releases the scanner claimed in onStart.
        setBusyIndicator(false,null);
        setScannerBusy(false);
    }

    @Override
    protected String getActivityForMonitoring() {
        return "Pickup";
    }
}
