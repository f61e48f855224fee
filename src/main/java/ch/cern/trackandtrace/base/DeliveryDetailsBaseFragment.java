package ch.cern.trackandtrace.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.utils.FailedDeliveryTask;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;

/**
 * Base fragment for views which show the details of a specific delivery. This can be reached by clicking in the
 * delivery overview fragment on a delivery.
 */
public abstract class DeliveryDetailsBaseFragment extends DeliveryBaseFragment {
    
    /**
     * Package-private so other classes in this package can log under the same tag.
     */
    static final String TAG = "CTT_" + DeliveryDetailsBaseFragment.class.getSimpleName();
    
    /**
     * Views are held weakly so the fragment does not keep a destroyed view hierarchy alive. get()
     * only returns them while that view still exists.
     */
    private WeakReference<FrameLayout> deliveryDetailsLayout;
    private WeakReference<ProgressBar> busyIndicator;
    /**
     * Mirrors the last value passed to setBusyIndicator, so subclasses can check whether a
     * submission is running.
     */
    protected       boolean            busy = false;
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Implementation of fragment lifecycle methods
    // --------------------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        Log.i(TAG, "onCreate()");
        super.onCreate(bundle);
    }
    
    
    
    
    @Override
    public void onViewCreated(@NonNull View fragmentView, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(fragmentView, savedInstanceState);
        
        // Delivery details group
        this.deliveryDetailsLayout = new WeakReference<>(fragmentView.findViewById(R.id.base_delivery_details_layout));
        final MaterialTextView deliveryAddressText   = fragmentView.findViewById(R.id.pod_delivery_details_text_address);
        final MaterialTextView recipientText         = fragmentView.findViewById(R.id.pod_delivery_details_text_recipient);
        final MaterialTextView recipientPhoneText    = fragmentView.findViewById(R.id.pod_delivery_details_text_phone_number);
        final MaterialTextView deliveryDetailsOrderNoText = fragmentView.findViewById(R.id.pod_delivery_details_text_orderno);
        
        this.busyIndicator = new WeakReference<>(fragmentView.findViewById(R.id.base_delivery_details_busy_indicator));
        final MaterialTextView deliveryDetailsStatus = fragmentView.findViewById(R.id.pod_delivery_details_status_text);
        final MaterialTextView parcelsList          = fragmentView.findViewById(R.id.delivery_details_parcels);
        
        // The selected id is the one the overview stores in the activity's state just before
        // navigating here.
        final DeliveryBaseState       deliveryBaseState = requireDeliveryBaseActivity().getDeliveryState();
        final Delivery deliverySelected  = this.deliveryStorage.findDeliveryById(deliveryBaseState.getDeliveryIdSelectedForDetails());
        
        // Abort if the selected delivery is missing
        if (deliverySelected == null) {
            // No delivery matches the stored id. The text fields are cleared and the layout is
            // shown again. Status, order number, parcels and the title keep whatever they held
            // before.
            Log.e(TAG, "onViewCreated() active delivery is missing!");
            deliveryAddressText.setText("");
            recipientText.setText("");
            recipientPhoneText.setText("");
            setBusyIndicator(false);
            return;
        }
        
        deliveryAddressText.setText(deliverySelected.getDestination());
        recipientText.setText(deliverySelected.getReceiverName());
        // Underlined so the number reads as tappable, matching the dial listener below.
        recipientPhoneText.setText(Html.fromHtml("<u>" + deliverySelected.getReceiverPhone() + "</u>"));
        recipientPhoneText.setOnClickListener(v -> {
            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call, so no call permission is involved.
            Intent callPhoneIntent = new Intent(Intent.ACTION_DIAL);
            callPhoneIntent.setData(Uri.parse("tel:"+deliverySelected.getReceiverPhone()));
            startActivity(callPhoneIntent);
        });
        // This screen has no signature-mandatory indicator, so null is passed in its place.
        UIHelper.setupDeliveryDetails(getPreferenceManager(), deliverySelected, null, deliveryDetailsOrderNoText, parcelsList, requireContext());
        UIHelper.setupTextViewTextColorAndTextAccordingToDeliveryStatus(deliveryDetailsStatus, deliverySelected.getDeliveryStatusName(), requireContext());
        requireDeliveryBaseActivity().getSupportActionBar().setTitle(requireDeliveryBaseActivity().getString(R.string.deliveryDetailsActionbarTitle, deliverySelected.getDeliveryId()));
        
        // The spinner is hidden only after every field has been filled.
        setBusyIndicator(false);
    }
    
    
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Class specific business logic
    // --------------------------------------------------------------------------------------------------------------
    
    /**
     * Asks the user to confirm failing the delivery selected for details and to give a failure reason.<br>
     *
     * Marks the undelivered parcels of the confirmed deliveries for submission to Qualiac and submits the deliveries
     * which have parcels to submit asynchronously together with the failure reason. Afterwards the marks are removed
     * again.<br>
     *
     * Only if no error occurred in the background is failTaskSuccessfullyCompleted() invoked, otherwise the user
     * stays on the screen.
     */
    protected void handleMarkDeliveryAsFailed() {
        
        // The confirmation and storage calls work on arrays of ids, so the single selected id is
        // wrapped in a one-element array.
        final DeliveryBaseState deliveryBaseState = requireDeliveryBaseActivity().getDeliveryState();
        final String[] deliveryIds = {deliveryBaseState.getDeliveryIdSelectedForDetails()};
        
        askUserToReallyFailDelivery(requireContext(), deliveryIds,
                (String[] selectedDeliveryIds, String failReason) -> {
                    
                    Log.i(TAG, String.format(".onExecuteFailDelivery() activeDeliveryId: %s, user input failure reason: %s", selectedDeliveryIds, failReason));
                    
                    // The details layout is hidden from here until the task finishes, or until the
                    // early return below.
                    setBusyIndicator(true);
                    // first mark the undelivered parcels for submission to qualiac.
                    // If there are none, then we have nothing to do.
                    if (deliveryStorage.markUndeliveredParcelsInDeliveriesForSubmissionToQualiac(selectedDeliveryIds, false).size() == 0) {
                        // There is nothing to submit, so no task is started and
                        // failTaskSuccessfullyCompleted is not called. Only the spinner is reset.
                        Log.i(TAG, String.format(".onExecuteFailDelivery() activeDeliveryId: %s, nothing to submit", selectedDeliveryIds));
                        setBusyIndicator(false);
                        return;
                    }
                    
                    // only the deliveries which have parcels to submit
                    final String[] deliveryIdsToSubmit = deliveryStorage.filterDeliveriesWithParcelsToSubmit(selectedDeliveryIds);
                    
                    // second submit the deliveries async
                    FailedDeliveryTask failedTask = new FailedDeliveryTask(deliveryStorage, getActivityForMonitoring(), deliveryIdsToSubmit, failReason, getPreferenceManager(), loginErrorHandler){
                        // The parcel marks are removed before the isAdded() check. This way they
                        // are cleared even if the fragment has already left its activity.
                        @Override
                        protected void onPostExecute(Void result) {
                            
                            // parcels are now set in qualiac and we unset them again
                            DeliveryDetailsBaseFragment.this.deliveryStorage.unmarkParcelsMarkedForSubmissionToQualiac(deliveryIdsToSubmit);
                            
                            // Make sure this post operation is not executed after an (external) exit
                            if (!isAdded())
                                return;
                            
                            // Placed after the isAdded() check because this touches the fragment's
                            // views.
                            setBusyIndicator(false);
                            
                            // A true result means errors were reported to the user. The screen
                            // then stays open and failTaskSuccessfullyCompleted is not called.
                            if (displayAlertIfErrorInBackground(requireContext(), "Marking delivery as failed executed with errors")) {
                                Log.i(TAG, ".onExecuteFailDelivery() errors in marking delivery, staying on screen");
                            }
                            else {
                                Log.i(TAG, String.format(".onExecuteFailDelivery() successfully marked deliveryId %s as failed", deliveryBaseState.getDeliveryIdSelectedForDetails()));
                                
                                // This receives every id the user confirmed, not only those in
                                // deliveryIdsToSubmit.
                                failTaskSuccessfullyCompleted(selectedDeliveryIds);
                            }
                            
                        }
                        
                    };
                    
                    // The listener returns right away. The spinner stays visible until
                    // onPostExecute hides it.
                    failedTask.execute();
            
                    
                    
        });
    }
    
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Helper methods
    // --------------------------------------------------------------------------------------------------------------
    
    /**
     * Shows or hides the spinner and hide / show element in fragments layout and
     * hides or shows the custom views of the action bar.
     */
    protected void setBusyIndicator(boolean busy) {
        
        // Hide the custom views of the action bar while busy, show them otherwise
        changeVisibilityOfCustomView(!busy);
        
        // Unlike the overview version, there is no isAdded() check here. It must only be called
        // while the fragment's view exists.
        if (busy) {
            this.busyIndicator.get().setVisibility(View.VISIBLE);
            this.deliveryDetailsLayout.get().setVisibility(View.GONE);
            this.busy = true;
        } else {
            this.deliveryDetailsLayout.get().setVisibility(View.VISIBLE);
            this.busyIndicator.get().setVisibility(View.GONE);
            this.busy = false;
        }
    }
    
}
