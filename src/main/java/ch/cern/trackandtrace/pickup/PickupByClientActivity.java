/*
 * Runs the pickup-by-client flow by giving the base delivery activity its own state object and
 * four pickup-specific fragments. The flow starts at a loading screen, in split-screen camera
 * mode, where scanned parcel barcodes are collected into the state's overview set. onLoadingDone
 * then shows the overview screen. From there, onStartPickup turns those barcodes into the delivery
 * ids selected for finalizing and opens the parcel screen. Every fragment reads and changes the
 * same state through getDeliveryState. The state is written to the saved bundle and read back in
 * onCreate, so it survives recreation.
 */
package ch.cern.trackandtrace.pickup;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseActivity;
import ch.cern.trackandtrace.base.DeliveryBaseState;
import ch.cern.trackandtrace.business.Delivery;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

public class PickupByClientActivity extends DeliveryBaseActivity {
    private static final String TAG = "CTT_"+ PickupByClientActivity.class.getSimpleName();
    private DeliveryBaseState pickupByClientDeliveryState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".Create()");
        // Assigned before super.onCreate so that getDeliveryState already returns the restored
        // object, not null, while the base class creates itself.
        pickupByClientDeliveryState = restoreBundleToDeliveryBaseState(savedInstanceState);
        super.onCreate(savedInstanceState);
        setAutoEnableScannerAfterNotHandled(false);
    }

    @Override
    protected String getActionBarDisplayName() {
        return getString(R.string.activityPickupByClientActivityActionBarTitle);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, ".onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, ".onDestroy()");
        super.onDestroy();
    }

    /**
     * Called from the overview screen's start button, after the loading screen has filled the
     * overview barcode set.
     */
    public void onStartPickup(){
        Log.i(TAG, ".onStartPickup()");
        Set<String> barcodes = getDeliveryState().getParcelBarcodesForDeliveryOverview();

        //obtain a list of deliveries that are related to a parcel with specific barcode.
        Collection<Delivery> deliveriesCollection = deliveryStorage.findDeliveriesByParcelBarcodes( barcodes.toArray(new String[]{}));

        //convert the collection of deliveries into a collection of deliveryIds.
        Collection<String> delIds = new Vector<String>();
        // The Vector keeps the ids in the order the storage returned the deliveries, including any
        // repeats it returned.
        for(Delivery delivery : deliveriesCollection){
            delIds.add(delivery.getDeliveryId());
        }

        //clear the previously selected deliveries before setting the new ones.
        getDeliveryState().clearSelectedDeliveryIdsForFinalize();
        getDeliveryState().setSelectedDeliveriesForFinalizeProcess(delIds.toArray(new String[]{}));

        // Navigation happens only after the new selection is stored, so the parcel screen sees
        // these ids and not older ones.
        navigateToParcelScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, ".onSaveInstanceState() outState is null: " + (outState == null));
        super.onSaveInstanceState(outState);
        // Writes the same object that onCreate reads back with restoreBundleToDeliveryBaseState on
        // recreation.
        storeDeliveryBaseStateToBundle(pickupByClientDeliveryState, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, ".onRestoreInstanceState()"+"savedInstanceState is null: " + (savedInstanceState == null));
        super.onRestoreInstanceState(savedInstanceState);

        // After a restore, the scanner is released and the camera pane is put back into the mode
        // saved in the state.
        setScannerBusy(false);
        setCameraPaneViewMode(getDeliveryState().getCameraPaneMode());
    }

    @Override
    protected Fragment getFinalizeDeliveryFragment() {
        return new PickupByClientFinalizeFragment();
    }

    @Override
    protected Fragment getParcelDeliveryFragment() {
        return new PickupByClientParcelFragment();
    }

    @Override
    protected Fragment getParcelDetailsFragment() {
        return new PickupByClientDetailsFragment();
    }

    @Override
    protected Fragment getOverviewScreenFragment() {
        return new PickupByClientOverviewFragment();
    }

    @Override
    protected void navigateToFirstScreen() {
        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.SPLITSCREEN);
        // Each call commits a fresh loading fragment with no saved state, so its onCreate clears
        // the overview, selection and finalize sets. The finalize dialogs call this after success,
        // so each pickup starts empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.pod_fragmentcontent, new PickupByClientLoadingFragment()).commit();
    }

    /**
     * Called by the loading fragment once the scanned parcels are loaded and storage is saved.
     */
    public void onLoadingDone(){
        navigateToDeliveryOverviewScreen();
    }

    //Getters and setters
    @Override
    public DeliveryBaseState getDeliveryState() {
        // This one object is shared by all pickup fragments; it is null until onCreate has run.
        return pickupByClientDeliveryState;
    }

    @Override
    protected void storeDeliveryBaseStateToBundle(DeliveryBaseState deliveryState, Bundle bundle) {
        Log.i(TAG, ".storeDeliveryBaseStateToBundle() bundle is null: " + (bundle == null));
        // Adds only a log line; storing is done by the base class.
        super.storeDeliveryBaseStateToBundle(deliveryState, bundle);
    }
}
