/*
 * Shows a parcel's details in the pickup flow with its own layout and leaves the rest to the base
 * details fragment. The scanner is marked busy on every resume, so scans are not handled while
 * this screen is showing. There is no custom view to show or hide. It reports "Pickup" as its
 * monitoring name.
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
import ch.cern.trackandtrace.base.DeliveryDetailsBaseFragment;

public class PickupByClientDetailsFragment extends DeliveryDetailsBaseFragment {
    private static final String TAG = "CTT_"+PickupByClientDetailsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, ".onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        	// The view from super.onCreateView is discarded; this inflated layout is the one the
        	// fragment uses.
        	return inflater.inflate(R.layout.fragment_pickupbyclient_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull  View view, @Nullable  Bundle savedInstanceState) {
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume, so the busy flag holds whatever the base resume did to it.
        setScannerBusy(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
