/*
 * Screen step of a parcel delivery flow that shows its own layout with a next button and a
 * mark-as-failed button, on top of what DeliveryParcelBaseFragment provides. Next runs the
 * inherited processDeliveryScanned and the other button runs handleMarkDeliveryAsFailed. The base
 * class enables or disables next through changeVisibilityOfCustomView. When a fail task completes,
 * a success dialog sends the user back to the delivery overview.
 */
package ch.cern.trackandtrace.proofofdelivery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryParcelBaseFragment;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ProofOfDeliveryParcelDeliveryFragment extends DeliveryParcelBaseFragment {

  private static final String TAG = "CTT_" + ProofOfDeliveryParcelDeliveryFragment.class.getSimpleName();

  private WeakReference<MaterialButton> nextButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, ".onCreateView()");

    // The base view returned here is discarded; this fragment's own layout is the one returned.
    super.onCreateView(inflater, container, savedInstanceState);

    return inflater.inflate(R.layout.fragment_delivery_parcel_delivery, container, false);
  }

  @Override
  public void onViewCreated(View root, Bundle savedInstanceState) {
    Log.i(TAG, ".onViewCreated()");

    // changeVisibilityOfCustomView calls nextButton.get(), so this must be assigned before
    // anything can call that method, including super.onViewCreated below.
    nextButton = new WeakReference<MaterialButton>(root.findViewById(R.id.next_button));
    MaterialButton markFailedButton = root.findViewById(R.id.mark_as_failed_button);

    nextButton.get().setOnClickListener(v -> processDeliveryScanned());
    markFailedButton.setOnClickListener(v -> handleMarkDeliveryAsFailed());

    super.onViewCreated(root, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Scanning is unblocked each time the fragment comes back to the foreground.
    setScannerBusy(false);
  }

  @Override
  protected void changeVisibilityOfCustomView(boolean visible) {
    if (visible) {
        nextButton.get().setEnabled(true);
        // A disabled next button is also faded to 30% opacity, so users can see that the next step
        // is not yet available.
        nextButton.get().setAlpha(1F);
    } else {
        nextButton.get().setEnabled(false);
        nextButton.get().setAlpha(0.3F);
    }
  }

  @Override
  protected void failTaskSuccessfullyCompleted(String[] deliveryIdAr) {
    super.failTaskSuccessfullyCompleted(deliveryIdAr);
    Log.i(TAG, String.format(".failTaskSuccessfullyCompleted() deliveryIdAr: %s, finishing PoD", Arrays.toString(deliveryIdAr)));

    // The dialog's button both dismisses it and leaves proof of delivery for the delivery
    // overview.
    UIHelper.createAlertDialog(requireContext(), R.string.alertGeneralSuccessTitle, R.string.activityProofOfDeliveryMarkAsFailedDeliverySuccessMessage,
            (dialog, which) -> {
              dialog.dismiss();
              requireDeliveryBaseActivity().navigateToDeliveryOverviewScreen();
            }).show();
  }

  @Override
  protected String getActivityForMonitoring() {
    return "ProofOfDelivery";
  }
}
