/*
 * Lists the deliveries from a freshly loaded storage, sorted by the base class, and offers a
 * button that starts the pickup. Pressing the button disables it, shows the busy indicator and
 * calls the activity's onStartPickup. That call selects the deliveries for the scanned barcodes
 * and opens the parcel screen. Scanning is not used here: the scanner is marked busy on each
 * resume, and the barcode callback only logs. The base class switches the button between enabled
 * and dimmed through changeVisibilityOfCustomView.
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
import ch.cern.trackandtrace.base.DeliveryOverviewBaseFragment;
import ch.cern.trackandtrace.business.DeliveryStorage;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class PickupByClientOverviewFragment extends DeliveryOverviewBaseFragment {

    private static final String TAG = "CTT_" + PickupByClientOverviewFragment.class.getSimpleName();

    private WeakReference<MaterialButton> startPickupButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".onCreate()");
        super.onCreate(savedInstanceState);
        // Replaces the inherited deliveryStorage with a new instance loaded here. The loading
        // screen saves its storage before navigating to this screen.
        deliveryStorage = new DeliveryStorage(getContext());
        deliveryStorage.load(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, ".onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pickupbyclient_overview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");

        // The button is held through a WeakReference to the view and read with get() on each use.
        startPickupButton = new WeakReference<>(view.findViewById(R.id.start_pickup));
        startPickupButton.get().setOnClickListener(v -> {
            // The button is disabled before onStartPickup is called, so a second tap cannot start
            // the pickup again.
            startPickupButton.get().setEnabled(false);
            setBusyIndicator(true);
            requirePickupByClientActivity().onStartPickup();
        });

        requirePickupByClientActivity().getSupportActionBar().setTitle(R.string.activityPickupByClientOverviewActionbarTitle);
        // Deliveries are filled and sorted before super.onViewCreated runs.
        onSortDeliveries();
        super.onViewCreated(view, savedInstanceState);

    }

    private void onSortDeliveries() {
        // Copies the storage's result into a new Vector, so sorting reorders this list and not the
        // storage's collection.
        deliveries = new Vector<>(deliveryStorage.findDeliveries(true));
        sortDeliveries();
        deliveryExpandableAdapter.notifyDataSetChanged();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, ".onStart()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, ".onDestroy()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the scanner busy on each resume, since this screen handles no scans.
        setScannerBusy(true);
    }

    @Override
    protected void changeVisibilityOfCustomView(boolean customViewVisible) {
        if(customViewVisible){
            // Enabled buttons are fully opaque; disabled ones drop to 0.3 alpha.
            startPickupButton.get().setEnabled(true);
            startPickupButton.get().setAlpha(1);
        } else {
            startPickupButton.get().setEnabled(false);
            startPickupButton.get().setAlpha(0.3f);
        }
    }

    @Override
    public void onDeliveryBarcodeScanned(String barcode) {
        Log.i(TAG, ".onDeliveryBarcodeScanned(): not supported in Pickup by Client activity");
    }

    private PickupByClientActivity requirePickupByClientActivity(){
        return (PickupByClientActivity) requireActivity();
    }

    @Override
    protected String getActivityForMonitoring() {
        return "Pickup";
    }
}
