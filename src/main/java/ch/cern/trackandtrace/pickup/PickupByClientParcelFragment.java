/*
 * Parcel screen of the client pickup flow: it inflates the shared parcel-delivery layout, sends
 * the mark-as-failed button to the base class failure handling and the next button to processing
 * of the scanned delivery. The base class's changeVisibilityOfCustomView calls enable or dim the
 * next button. After a successful failure, a confirmation dialog returns the user to the first
 * screen of the pickup activity.
 */
package ch.cern.trackandtrace.pickup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryParcelBaseFragment;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;

/**
 * Parcel screen of the pickup flow, based on the DeliveryParcelBaseFragment.
 * The 'Mark as failed' - button is used for marking the pickup as failed.
 */
public class PickupByClientParcelFragment extends DeliveryParcelBaseFragment {
  private static final String TAG = "CTT_" + PickupByClientParcelFragment.class.getSimpleName();

  /**
   * Assigned in onViewCreated and read by changeVisibilityOfCustomView, so that method can only
   * work once the view has been created.
   */
  private WeakReference<MaterialButton> nextButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(TAG, ".onCreateView()");
    // The view returned by the base class is discarded; this fragment supplies its own layout,
    // inflated without attaching so the fragment manager can attach it.
    super.onCreateView(inflater, container, savedInstanceState);

    return inflater.inflate(R.layout.fragment_delivery_parcel_delivery,
                            container,
                            false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Log.i(TAG, ".onViewCreated()");

    final MaterialButton markAsFailedButton = view.findViewById(R.id.mark_as_failed_button);
    markAsFailedButton.setOnClickListener(v -> handleMarkDeliveryAsFailed());

    // Both listeners are set before super.onViewCreated, so nextButton already holds the view if
    // the base class toggles the custom view during its own setup.
    this.nextButton = new WeakReference<>(view.findViewById(R.id.next_button));
    this.nextButton.get().setOnClickListener(v -> processDeliveryScanned());

    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Handle control elements that are only available for this fragment.
   */
  @Override
  protected void changeVisibilityOfCustomView(boolean customViewVisible) {
    // Alpha 1 when enabled and 0.3 when disabled, so the next button looks dimmed whenever it
    // cannot be pressed.
    if (customViewVisible) {
      this.nextButton.get().setEnabled(true);
      this.nextButton.get().setAlpha(1f);
    } else {
      this.nextButton.get().setEnabled(false);
      this.nextButton.get().setAlpha(0.3f);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    setScannerBusy(false); // allow new scan events
  }

  @Override
  protected void failTaskSuccessfullyCompleted(String[] deliveryIds) {
    // The base completion runs first, so its work is done even if the dialog is never answered.
    super.failTaskSuccessfullyCompleted(deliveryIds);

    UIHelper.createAlertDialog(requireContext(),
                               R.string.alertGeneralSuccessTitle,
                               R.string.activityPickupByClientActivityMarkAsFailedDeliverySuccessMessage,
                               (dialog, which) -> {
                                 dialog.dismiss();
                                 requirePickupByClientActivity().navigateToFirstScreen();
                               }).show();
  }

  private PickupByClientActivity requirePickupByClientActivity() {
    // Throws ClassCastException if this fragment is hosted by any other activity type.
    return (PickupByClientActivity) requireActivity();
  }

  @Override
  protected String getActivityForMonitoring() {
    return "Pickup";
  }
}
