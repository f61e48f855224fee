package ch.cern.trackandtrace.proofofdelivery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseState;
import ch.cern.trackandtrace.base.DeliveryDetailsBaseFragment;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements the details screen of the PoD activity, where
 * we list the details of a Delivery and offer the user to 'Start' the delivery, i.e.
 * begin the proof of delivery.  They may also mark it as failed.
 */
public class ProofOfDeliveryDetailsFragment extends DeliveryDetailsBaseFragment {
  private static final String TAG = "CTT_" + ProofOfDeliveryDetailsFragment.class.getSimpleName();

  /**
   * Weak references to the views. They are assigned in onViewCreated before any use.
   */
  private WeakReference<MaterialButton> startButton;
  private WeakReference<MaterialButton> failedButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(TAG, ".onCreateView()");
    super.onCreateView(inflater, container, savedInstanceState);

    return inflater.inflate(R.layout.fragment_delivery_details,
                            container,
                            false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Log.i(TAG, ".onViewCreated()");

    startButton = new WeakReference<>(view.findViewById(R.id.pod_delivery_details_start_delivery_button));
    failedButton = new WeakReference<>(view.findViewById(R.id.pod_delivery_details_mark_as_fails_button));

    final ProofOfDeliveryActivity proofOfDeliveryActivity = requireProofOfDeliveryActivity();
    final DeliveryBaseState deliveryBaseState = proofOfDeliveryActivity.getDeliveryState();
    // The delivery is looked up once, when the view is created. The start listener keeps that
    // instance.
    final String deliveryId = deliveryBaseState.getDeliveryIdSelectedForDetails();
    final Delivery delivery = this.deliveryStorage.findDeliveryById(deliveryId);

    startButton.get().setOnClickListener(v -> navigateToParcelScreenLoadAllDeliveriesWithSameAddress(delivery));

    failedButton.get().setOnClickListener(v -> handleMarkDeliveryAsFailed());

    // Runs after both listeners are set.
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Change the state of whichever elements we have, in order to indicate if the app is currently
   * busy scanning.
   *
   * @param visible true to enable the buttons, false to disable them.
   */
  @Override
  protected void changeVisibilityOfCustomView(boolean visible) {
    // Both buttons follow the flag: true enables them at full opacity, false disables them and
    // dims them to 0.3.
    if (visible) {
      failedButton.get().setEnabled(true);
      failedButton.get().setAlpha(1f);
      startButton.get().setEnabled(true);
      startButton.get().setAlpha(1f);
    } else {
      failedButton.get().setEnabled(false);
      failedButton.get().setAlpha(0.3f);
      startButton.get().setEnabled(false);
      startButton.get().setAlpha(0.3f);
    }
  }

  /**
   * After the deliveries were marked as failed, confirm it to the user and return to the
   * overview screen.
   *
   * @param deliveryIdAr The deliveryIds that were completed.
   */
  @Override
  protected void failTaskSuccessfullyCompleted(String[] deliveryIdAr) {

    // Base handling runs first; the dialog only confirms the result.
    super.failTaskSuccessfullyCompleted(deliveryIdAr);

    Log.i(TAG, String.format(".failTaskSuccessfullyCompleted() deliveryIdAr: %s, finishing PoD", Arrays.toString(deliveryIdAr)));

    UIHelper.createAlertDialog(requireContext(),
                               R.string.alertGeneralSuccessTitle,
                               R.string.activityProofOfDeliveryMarkAsFailedDeliverySuccessMessage,
                               (dialog, id) -> {
                                 // Navigation waits for the dialog button. If the fragment is
                                 // detached by then, requireProofOfDeliveryActivity throws.
                                 dialog.dismiss();
                                 // No reason to stay on the details screen, return to overview
                                 requireProofOfDeliveryActivity().navigateToDeliveryOverviewScreen();
                               }).show();
  }

  /**
   * Selects every delivery to the same destination, not just this one. Example: if storage returns
   * A and B for destination X, starting A selects both A and B for finalize.
   */
  private void navigateToParcelScreenLoadAllDeliveriesWithSameAddress(Delivery delivery) {
    Log.i(TAG, ".navigateToParcelScreenLoadAllDeliveriesWithSameAddress()");

    final String destination = delivery.getDestination();
    final Collection<Delivery> allDeliveriesToSameDestination =
        this.deliveryStorage.findDeliveriesWithSameDestination(destination);
    // The set drops duplicate ids, so each delivery is selected once.
    final Set<String> allDeliveryIdsToSameDestination = new HashSet<>();
    for (Delivery curDelivery : allDeliveriesToSameDestination) {
      allDeliveryIdsToSameDestination.add(curDelivery.getDeliveryId());
    }
    final DeliveryBaseState deliveryBaseState = requireDeliveryBaseActivity().getDeliveryState();
    // Cleared first, so ids from an earlier destination never stay selected.
    deliveryBaseState.clearSelectedDeliveryIdsForFinalize();
    deliveryBaseState.setSelectedDeliveriesForFinalizeProcess(allDeliveryIdsToSameDestination.toArray(new String[0]));

    // No need to mark the particular parcel as scanned or selectedParcelBarcodeWhenEnteredByScan

    requireProofOfDeliveryActivity().navigateToParcelScreen();
  }

  private ProofOfDeliveryActivity requireProofOfDeliveryActivity() {
    return (ProofOfDeliveryActivity) requireActivity();
  }

  @Override
  protected String getActivityForMonitoring() {
    return "ProofOfDelivery";
  }
}
