/*
 * Abstract base fragment that lists the deliveries selected for finalizing, with one row per
 * delivery showing its parcels and their scan status, and that reacts to barcodes scanned in the
 * hosting activity. The activity sends barcodes through the listener that is registered in
 * onResume and removed in onPause. A known, unscanned barcode is confirmed in a dialog, flagged as
 * scanned, and the list then scrolls to its row. While a dialog is open the scanner busy flag is
 * set, so other scans are dropped, and the dialog's dismiss listener clears it.
 * handleMarkDeliveryAsFailed marks the scanned parcels, submits them with a FailedDeliveryTask,
 * then clears the marks and either stays on screen or calls failTaskSuccessfullyCompleted.
 */
package ch.cern.trackandtrace.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.utils.FailedDeliveryTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public abstract class DeliveryParcelBaseFragment extends DeliveryBaseFragment implements DeliveryBaseActivity.DeliveryBarcodeListener {

    static final String TAG = "CTT_" + DeliveryParcelBaseFragment.class.getSimpleName();

    private ListView parcelListView;

    private ProgressBar busyIndicator;
    /**
     * Rows are the delivery ids from getSelectedDeliveryIdsForFinalize, read from the activity's
     * state on every call rather than cached, so the count and rows follow that state after each
     * notifyDataSetChanged; each id is resolved through deliveryStorage.
     */
    protected final BaseAdapter parcelListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return getDeliveryState().getSelectedDeliveryIdsForFinalize().length;
        }

        @Override
        public Delivery getItem(int i) {
            String deliveryId = getDeliveryState().getSelectedDeliveryIdsForFinalize()[i];
            Delivery modelEntity = deliveryStorage.findDeliveryById(deliveryId);

            // An id with no stored delivery is logged and yields null instead of throwing.
            if (modelEntity == null) {
                Log.e(TAG, String.format("getItem() i: %d, unknown delivery: %s", i, deliveryId));
                return null;
            } else {
                Log.d(TAG, String.format("getItem() i: %d, modelEntity: %s", i, modelEntity.getDeliveryId()));
                return modelEntity;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because rows are identified only by their index in
            // the selected id array.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String deliveryId = getDeliveryState().getSelectedDeliveryIdsForFinalize()[position];
            Delivery modelEntity = deliveryStorage.findDeliveryById(deliveryId);
            boolean flagToSign = modelEntity.getFlagToSign();

            // A recycled row view is reused and only a null view is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listitem_deliverygroup_scannedbarcode, null, false);
            }

            final MaterialTextView orderIdTextView = view.findViewById(R.id.delivery_orderid);
            orderIdTextView.setText(modelEntity.getOrderNumber());

            final LinearLayout linearLayout = view.findViewById(R.id.delivery_barcode_container);
            // Clearing is required because a recycled view still holds the parcel rows of the
            // delivery it last showed.
            linearLayout.removeAllViews();

            Collection<Parcel> parcels = modelEntity.getParcels();

            if (modelEntity.isStatusDelivered()) {
                // Removes the parcels that are already delivered
                for (Parcel parcel : new HashSet<>(parcels)) {
                    if (parcel.getIsDelivered())
                        parcels.remove(parcel);
                }
            }
            // Numbers are 1-based and count only the parcels still shown; with three parcels of
            // which the first is delivered, the remaining two are labelled 1 and 2.
            int parcelNumber = 1;

            for (Parcel parcel : parcels) {
                // The row view is passed as parent only for layout parameters; attachToRoot is
                // false because the child goes into the barcode container on the next lines.
                View v = LayoutInflater.from(requireContext()).inflate(R.layout.listitem_scannedbarcode, (ViewGroup) view, false);
                setupUIParcelListItem(flagToSign, parcelNumber, parcel, v);
                linearLayout.addView(v);
                parcelNumber++;
            }
            return view;
        }

        // Fills one parcel row: number, barcode, status badge, signature icon and a click handler.
        private void setupUIParcelListItem(boolean flagToSign, int parcelNumber, Parcel parcel, View v) {
            TextView barcodeId = v.findViewById(R.id.list_item_id);
            TextView barcodeBarcode = v.findViewById(R.id.list_item_barcode);
            TextView barcodeStatus = v.findViewById(R.id.list_item_status);
            ImageView parcelSignatureIcon = v.findViewById(R.id.parcel_delivery_signature_mandatory_icon);

            barcodeId.setText(String.valueOf(parcelNumber));
            barcodeBarcode.setText(parcel.getBarcode());

            // The badge shows the parcel's scanned flag, not its delivered flag.
            updateParcelStatusAndGuiRepresentation(parcel.getIsScanned(), barcodeStatus);

            // Only scanned parcels react to a click, offering to unscan them; the scanner stays
            // blocked until the dialog is dismissed by either button or by cancelling.
            v.setOnClickListener(view -> {
                if (parcel.getIsScanned()) {
                    setScannerBusy(true);

                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.alertRemovePackageTitle)
                            .setMessage(getString(R.string.alertRemovePackageMessage, parcel.getBarcode()))
                            .setPositiveButton(getString(R.string.alertRemovePackageButtonOk), (dialog, which) -> {
                                // This badge is repainted directly instead of notifying the
                                // adapter, while updateGui refreshes the custom views for the new
                                // scanned count.
                                parcel.setIsScanned(false);
                                updateGui();
                                updateParcelStatusAndGuiRepresentation(false, barcodeStatus);
                            })
                            .setOnDismissListener(dialog -> setScannerBusy(false))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.alertRemovePackageButtonCancel), (dialog, which) -> dialog.dismiss())
                            .show();
                }
            });

            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
            if (flagToSign)
                parcelSignatureIcon.setVisibility(View.VISIBLE);
            else parcelSignatureIcon.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        parcelListView = view.findViewById(R.id.parcel_listview);
        // The adapter is attached here because the list view exists only once the view has been
        // created.
        parcelListView.setAdapter(parcelListAdapter);

        parcelListAdapter.notifyDataSetChanged();

        busyIndicator = view.findViewById(R.id.base_delivery_parcels_busy_indicator);
        // setBusyIndicator(false) already calls updateGui, which is then called again below.
        setBusyIndicator(false);

        updateGui();
    }

    @Override
    public void onResume() {
        Log.i(TAG, ".onResume()");
        // Scans are received only while the fragment is resumed.
        requireDeliveryBaseActivity().registerParcelBarcodeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, ".onPause()");
        requireDeliveryBaseActivity().unregisterParcelBarcodeListener(this);
        super.onPause();
    }

    @Override
    public void onDeliveryBarcodeScanned(final String parcelBarcode) {
        Log.i(TAG, ".onDeliveryBarcodeScanned() barcode: " + parcelBarcode);

        // Scans are dropped when the fragment is detached or while a dialog holds the scanner.
        if (!isAdded() || isScannerBusy()) return;
        setScannerBusy(true);

        if (!isAdded()) {
            setScannerBusy(false);
            return;
        }

        // A null result means the barcode is not part of the run sheet, and the alert's dismiss
        // listener releases the scanner.
        Parcel parcel = deliveryStorage.findParcelByBarcode(parcelBarcode);

        if (parcel == null) {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.alertNotPartOfRunSheetTitle)
                    .setMessage(getString(R.string.alertNotPartOfRunSheetMessage, parcelBarcode))
                    .setCancelable(false)
                    .setOnDismissListener(dialog -> setScannerBusy(false))
                    .setNegativeButton(getString(R.string.alertNotPartOfRunSheetButtonCancel), (dialog, which) -> dialog.dismiss())
                    .show();

            return;
        }

        // An already scanned parcel needs no dialog, so the list just scrolls to it and the
        // scanner is freed at once.
        if (parcel.getIsScanned()) {
            parcelListView.post(() -> scrollToListViewPositionOfBarcode(parcel.getBarcode()));
            setScannerBusy(false);
        } else {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.deliveryAlertDeliverParcelTitle)
                    .setMessage(getString(R.string.deliveryAlertParcelScannedBarcodeMessage, parcelBarcode))
                    .setCancelable(false)
                    .setOnDismissListener(dialog -> setScannerBusy(false))
                    .setNegativeButton(getString(R.string.deliveryAlertParcelScannedBarcodeButtonNegative), (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(getString(R.string.deliveryAlertParcelScannedBarcodeButtonPositive), (dialog, which) -> {
                        // Dismissing after the update fires the dismiss listener, which releases
                        // the scanner.
                        parcel.setIsScanned(true);

                        dialog.dismiss();
                        updateGui();
                        parcelListAdapter.notifyDataSetChanged();

                        // Scroll to the delivered parcel
                        parcelListView.post(() -> scrollToListViewPositionOfBarcode(parcelBarcode));
                    })
                    .show();
        }
    }

    private void scrollToListViewPositionOfBarcode(String parcelBarcode) {
        // The fallback is the last row; with four rows and a barcode that is not found, the list
        // scrolls to index 3.
        int position = parcelListAdapter.getCount() - 1;
        boolean found = false;
        for (int i = 0; i < parcelListAdapter.getCount(); i++) {
            Delivery delivery = (Delivery) parcelListAdapter.getItem(i);
            for (Parcel parcel : delivery.getParcels())
                if (parcel.getBarcode().equals(parcelBarcode)) {
                    found = true;
                    position = i;
                    break;
                }
            if (found) break;
        }

        parcelListView.smoothScrollToPosition(position);
    }

    /**
     * Collects user input about the failure and marks all scanned parcels in the delivery as failed
     */
    protected void handleMarkDeliveryAsFailed() {
        // These ids are captured before the dialog and later handed to
        // failTaskSuccessfullyCompleted, while storage calls use the ids passed back by the
        // dialog.
        final String[] selectedDeliveryIdsForFinalize = getDeliveryState().getSelectedDeliveryIdsForFinalize();
        askUserToReallyFailDelivery(requireContext(), selectedDeliveryIdsForFinalize, (deliveryIds, failureReason) -> {
            Log.i(TAG, String.format(".onExecuteFailDelivery() activeDeliveryId: %s, user input failure reason: %s", Arrays.toString(deliveryIds), failureReason));

            setBusyIndicator(true);

            // An empty result means no scanned parcel was marked, so nothing is submitted and the
            // busy indicator is hidden again.
            if (deliveryStorage.markScannedParcelsInDeliveriesForSubmissionToQualiac(deliveryIds, false).size() == 0) {
                Log.i(TAG, String.format(".onExecuteFailDelivery() activeDeliveryId: %s, nothing to submit", Arrays.toString(deliveryIds)));
                setBusyIndicator(false);
                return;
            }

            // Only deliveries that still have parcels to submit are sent to the task.
            String[] deliveryIdsToSubmit = deliveryStorage.filterDeliveriesWithParcelsToSubmit(deliveryIds);

            new FailedDeliveryTask(deliveryStorage, getActivityForMonitoring(), deliveryIdsToSubmit, failureReason, getPreferenceManager(), loginErrorHandler) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    // The marks are cleared before the isAdded check, so they are removed even
                    // when the fragment has been detached.
                    deliveryStorage.unmarkParcelsMarkedForSubmissionToQualiac(deliveryIdsToSubmit);

                    if (!isAdded()) return;
                    setBusyIndicator(false);

                    // The helper shows an alert and reports whether the background work recorded
                    // errors.
                    boolean hadErrorsInBackend = displayAlertIfErrorInBackground(requireContext(), "Marking delivery as failed executed with errors");
                    // On errors the screen stays and the scanner is released, so the user can try
                    // again.
                    if (hadErrorsInBackend) { // The user has to manually try again
                        Log.i(TAG, ".onExecuteFailDelivery() errors in marking delivery, staying on screen");
                        updateGui();
                        setScannerBusy(false);
                    } else {
                        Log.i(TAG, String.format(".onExecuteFailDelivery() successfully marked deliveryIds %s as failed", Arrays.toString(selectedDeliveryIdsForFinalize)));
                        failTaskSuccessfullyCompleted(selectedDeliveryIdsForFinalize);
                    }
                }
            }.execute();
        });
    }

    /**
     * Scanner and busy indicator stay on, because navigation leaves this screen.
     */
    protected void processDeliveryScanned() {
        // block scanner and show busy indicator
        setScannerBusy(true);
        setBusyIndicator(true);

        // navigate to the finalize screen
        requireDeliveryBaseActivity().navigateToFinalizeDeliveryScreen();
    }

    /**
     * Updates visibility of the custom views of delivery screens.
     */
    protected void updateGui() {
        // Custom views are shown only when findScannedParcels returns at least one parcel.
        int scannedParcelCount = deliveryStorage.findScannedParcels().size();
        changeVisibilityOfCustomView(scannedParcelCount > 0);
    }

    /**
     * Enables/disables busy indicator, also updates visibility of custom views of the fragment.
     *
     * @param enabled whether the busy indicator is shown
     */
    protected void setBusyIndicator(boolean enabled) {
        Log.i(TAG, ".setBusyIndicator() visible: " + enabled);

        if (enabled) {
            // Custom views are hidden while busy, and disabling restores them through updateGui.
            changeVisibilityOfCustomView(false);
            busyIndicator.setVisibility(View.VISIBLE);
        } else {
            updateGui();
            busyIndicator.setVisibility(View.GONE);
        }
    }

    private void updateParcelStatusAndGuiRepresentation(boolean isDelivered, TextView barcodeStatus) {
        // Callers pass the parcel's scanned flag here.
        barcodeStatus.setBackground(requireContext().getDrawable(isDelivered ? R.drawable.parcel_delivered : R.drawable.parcel_not_delivered));
        barcodeStatus.setText(isDelivered ? R.string.deliveryParcelDeliveredStatus : R.string.deliveryParcelDeliveryPending);
    }

    private DeliveryBaseState getDeliveryState() {
        // The state is owned by the hosting activity, so this requires the fragment to be
        // attached.
        return requireDeliveryBaseActivity().getDeliveryState();
    }
}
