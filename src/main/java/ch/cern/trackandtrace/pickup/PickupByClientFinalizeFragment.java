/*
 * Final step of a pickup. The delivered and failed buttons are wired to the base class handlers.
 * When either base task completes, a success dialog is shown whose button sends the activity back
 * to its first screen. This starts a new pickup with cleared state.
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
import ch.cern.trackandtrace.base.DeliveryFinalizeBaseFragment;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;

public class PickupByClientFinalizeFragment extends DeliveryFinalizeBaseFragment {
    private static final String TAG = "CTT_"+PickupByClientFinalizeFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, ".onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_delivery_finalize, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");
        MaterialButton deliveredButton = view.findViewById(R.id.finalize_delivered_button);
        MaterialButton failedButton = view.findViewById(R.id.finalize_failed_button);
        // Listeners are attached before super.onViewCreated, so they are in place when the base
        // class finishes setting up the view.
        deliveredButton.setOnClickListener(v -> handleMarkAsDelivered());
        failedButton.setOnClickListener(v -> handleMarkDeliveryAsFailed());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void failTaskSuccessfullyCompleted(String[] deliveryIdAr) {
        // Base completion handling runs first; the dialog only follows it.
        super.failTaskSuccessfullyCompleted(deliveryIdAr);

        UIHelper.createAlertDialog(requireContext(), R.string.alertGeneralSuccessTitle,
                R.string.activityPickupByClientActivityMarkAsFailedDeliverySuccessMessage,
                (di, which) -> {
                    di.dismiss();
                    // Going to the first screen replaces this fragment with a fresh loading
                    // fragment, which clears the previous pickup's barcode and delivery sets.
                    requirePickupByClientActivity().navigateToFirstScreen();
                }).show();
    }

    @Override
    protected void deliveryTaskSuccessfullyCompleted(String[] deliveryIdAr) {
        // Same order as the failure path: base handling first, then the log, then the dialog.
        super.deliveryTaskSuccessfullyCompleted(deliveryIdAr);
        Log.i(TAG, String.format(".deliveryTaskSuccessfullyCompleted() deliveryIdAr: %s, navigate to first screen of PbC", Arrays.toString(deliveryIdAr)));
        UIHelper.createAlertDialog(requireContext(), R.string.alertGeneralSuccessTitle,
                R.string.activityPickupByClientActivityMarkAsDeliveredDeliverySuccessMessage,
                (di, which) -> {
                    di.dismiss();
                    requirePickupByClientActivity().navigateToFirstScreen();
                }).show();
    }

    private PickupByClientActivity requirePickupByClientActivity() {
        // Throws ClassCastException if hosted by another activity, and IllegalStateException from
        // requireActivity once detached.
        return (PickupByClientActivity) requireActivity();
    }

    @Override
    protected void changeVisibilityOfCustomView(boolean customViewVisible) {
        //no view
    }

    @Override
    protected String getActivityForMonitoring() {
        return "Pickup";
    }
}
