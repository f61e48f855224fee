/*
 * Finalize screen of the proof-of-delivery flow: the delivered and failed buttons call the base
 * class handlers, and their outcome arrives through the two overridden success callbacks. Each
 * callback runs the base behaviour first, then shows a success dialog. The dialog's button
 * switches off the torch and navigates back to the delivery overview. The buttons are local
 * variables, so no view state is kept after onViewCreated.
 */
package ch.cern.trackandtrace.proofofdelivery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryFinalizeBaseFragment;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;

/**
 * Finalize screen of the PoD activity, where the user marks the selected deliveries
 * either as delivered or as failed.
 */
public class ProofOfDeliveryFinalizeFragment extends DeliveryFinalizeBaseFragment {
  private static final String TAG = "CTT_" + ProofOfDeliveryFinalizeFragment.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, ".onCreate()");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(TAG, ".onCreateView()");
    // The view returned by the base class is discarded; this fragment inflates its own layout
    // without attaching it, leaving the attachment to the fragment manager.
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_delivery_finalize,
                                     container,
                                     false);
    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Log.i(TAG, ".onViewCreated()");

    final MaterialButton deliveredButton = view.findViewById(R.id.finalize_delivered_button);
    final MaterialButton failedButton = view.findViewById(R.id.finalize_failed_button);

    deliveredButton.setOnClickListener(v -> handleMarkAsDelivered());

    failedButton.setOnClickListener(v -> handleMarkDeliveryAsFailed());

    // The listeners are attached before the base setup runs; both handlers belong to the base
    // class, which performs the actual delivery update.
    super.onViewCreated(view, savedInstanceState);
  }


  @Override
  protected void failTaskSuccessfullyCompleted(String[] deliveryIdAr) {
    // The base completion runs before the dialog, so its work is finished even if the user never
    // presses the dialog button.
    super.failTaskSuccessfullyCompleted(deliveryIdAr);
    Log.i(TAG, String.format(".failTaskSuccessfullyCompleted() deliveryIdAr: %s, finish() activity", Arrays.toString(deliveryIdAr)));

    UIHelper.createAlertDialog(requireContext(),
                               R.string.alertGeneralSuccessTitle,
                               R.string.activityProofOfDeliveryMarkAsFailedDeliverySuccessMessage,
                               (dialog, id) -> {
                                 dialog.dismiss();
                                 // Navigation happens only from the dialog button, so the success
                                 // message stays on screen until the user acknowledges it.
                                 afterDeliveryTaskCompleted();
                               }).show();
  }

  @Override
  protected void deliveryTaskSuccessfullyCompleted(String[] deliveryIdAr) {
    super.deliveryTaskSuccessfullyCompleted(deliveryIdAr);
    // Same sequence as the failure path; only the success message differs.
    Log.i(TAG, String.format(".deliveryTaskSuccessfullyCompleted() deliveryIdAr: %s, finish() activity", Arrays.toString(deliveryIdAr)));

    UIHelper.createAlertDialog(requireContext(),
                               R.string.alertGeneralSuccessTitle,
                               R.string.activityProofOfDeliveryMarkAsDeliveredDeliverySuccessMessage,
                               (dialog, id) -> {
                                 dialog.dismiss();
                                 afterDeliveryTaskCompleted();
                               }).show();
  }

  private void afterDeliveryTaskCompleted() {

    // No reason to stay on the finalize screen, return to overview
    ProofOfDeliveryActivity proofOfDeliveryActivity = (ProofOfDeliveryActivity) getActivity();
    // The torch is switched off before navigating, so it does not stay lit once the finalize
    // screen closes.
    proofOfDeliveryActivity.disableTorch();
    requireDeliveryBaseActivity().navigateToDeliveryOverviewScreen();
  }

  /**
   * Left empty because this screen keeps no button fields to enable or dim.
   */
  @Override
  protected void changeVisibilityOfCustomView(boolean visible) {
    // Nothing to do
  }

  @Override
  protected String getActivityForMonitoring() {
    return "ProofOfDelivery";
  }
}
