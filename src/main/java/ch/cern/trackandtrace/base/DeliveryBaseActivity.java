package ch.cern.trackandtrace.base;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import ch.cern.trackandtrace.BaseScanningActivity;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.utils.Constants;
import ch.cern.trackandtrace.utils.StringUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one replaceable fragment in R.id.pod_fragmentcontent above a camera pane, and routes scans
 * from the camera or the manual field to the registered fragments. Subclasses supply the four
 * screen fragments and the delivery state.
 */
public abstract class DeliveryBaseActivity extends BaseScanningActivity {

    private static final String TAG = "CTT_" + DeliveryBaseActivity.class.getSimpleName();

    protected DeliveryStorage deliveryStorage;

    /*
     * cache the views
     */
    private FrameLayout cameraPane;
    private LinearLayout manualInputLayout;
    private FrameLayout frameForFragments;
    private Guideline scanningBorderGuide; // horizontal guide which 'ends' the scanning window.

    /*
    * we store the barcode scanning listeners for later distribution of the scanned barcodes to all listening fragments.
    * this is needed, because we use an overlaying fragment over the camera preview. That overlaying fragments are replaceable, so the
    * parcel scanning events have to be broadcasted to all listeners.
    * */
    private List<DeliveryBarcodeListener> registeredBarcodeListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, ".Create()");

        // Created and loaded before super.onCreate because fragments restored there run their own
        // onCreate and fetch this storage through getDeliveryStorage(). If it were created later,
        // they would receive null.
        deliveryStorage = new DeliveryStorage(this);
        deliveryStorage.load(true);

        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which return null without a content view.
        setContentView(R.layout.activity_delivery);

        // initialize common views, so we have only one place, where we define ids for views, which are used in all child activities.
        // they depend on layouts common for all derived activities
        this.setupActionBar();
        frameForFragments = findViewById(R.id.pod_fragmentcontent);
        cameraPane = findViewById(R.id.camera_preview_container);
        manualInputLayout = findViewById(R.id.manual_barcode_input_layout);
        scanningBorderGuide = findViewById(R.id.hguide_scanner_end);
        setupEditText(findViewById(R.id.manual_barcode_edittext));

    }

    @Override
    protected void onResume() {
        Log.i(TAG, ".onResume()");

        super.onResume();

        /*
        * can happen when the activity is restarted while is was invisible - the screen rotation also triggers that
         */
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pod_fragmentcontent);
        // Runs only when nothing was restored into the container. A restored fragment keeps the
        // screen it had.
        if (fragment == null) {
            navigateToFirstScreen();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, ".onDestroy()");

        super.onDestroy();
    }

    /**
     * Releases the scanner and gives the camera the whole screen for the finalize scan.
     */
    public void onStartFinalizeScan() {
        setScannerBusy(false);
        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.FULLSCREEN);
    }

    @Override
    public boolean onSupportNavigateUp() {
        /*
        * handle back navigation from fragments. We do this here, as we have one place, where we only have to change.
        *
        * In case we want to use the default handling, we just call
        * super.onSupportNavigateUp (); -> if can be a little bit tricky, as the fragment manager will kill our fragments also. So
        * we do this, if we no want to alter any state
        */
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pod_fragmentcontent);
        if (fragment instanceof DeliveryDetailsBaseFragment) {
            /*
            * we want to go back from the product details screen, so we can just remove the product details screen from
            * the backstack to restore the original state
             */
            getSupportFragmentManager().popBackStack(); // this should get the DeliveryOverview screen, because we use the backstack
            return true;
        }
        // Back from finalize never returns to the details screen. Either the camera closes or the
        // whole flow restarts at the overview.
        if (fragment instanceof DeliveryFinalizeBaseFragment) {
            DeliveryBaseState deliveryState = getDeliveryState();

            //
            // depending on the camera state, we use this back as reset or as real back in the application stack
            //
            if (deliveryState.getCameraPaneMode() != DeliveryBaseState.CameraPaneMode.INVISIBLE) {
                /*
                * close the camera, so the user can make another attempt to scan
                 */
                setScannerBusy(true);
                // The busy flag is set before the pane hides, so onBarcodeScanned drops any scan
                // that arrives meanwhile.
                setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);
            }
            else {
                navigateToDeliveryOverviewScreen(); // at that point we finish the scanning process and don't go back to the prevous screen (delivery details)
            }
            return true; // we returning from the screen
        }

        if (fragment instanceof DeliveryParcelBaseFragment) {
            DeliveryBaseState deliveryState = getDeliveryState();

            //
            // depending on the camera state, we use this back as reset or as real back in the application stack
            //
            if (deliveryState.getCameraPaneMode() != DeliveryBaseState.CameraPaneMode.INVISIBLE) {
                /*
                * close the camera and go back to the previous screen
                 */
                setScannerBusy(true);

                setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);
                getSupportFragmentManager().popBackStack(); // this should get the DeliveryOverview screen

                return true; // we returning from the screen
            }
        }
        // Reached for any other fragment, and for the parcel screen when its camera is already
        // hidden.
        return super.onSupportNavigateUp(); // at that point the user get navigated out of the app or back to the main screen
    }

    /**
     * Inverse of onStartFinalizeScan: scans are ignored and the camera pane collapses.
     */
    public void onFinishFinalizeDeliveryScan() {
        setScannerBusy(true);
        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);
    }

    /* ---------- supported screen navigation */

    /**
     * can be overwritten by activities with required configuration for the first screen
     */
    protected void navigateToFirstScreen() {
        // Default first screen, also used by onResume when the container is empty.
        navigateToDeliveryOverviewScreen();
    }

    /**
     * reset the whole state of the app (clearing the backstack & setting the to the original screen)
     */
    public void navigateToDeliveryOverviewScreen() {
        Log.i(TAG, ".navigateToDeliveryOverviewScreen()");

        setScannerBusy(true);

        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);

        // Resolved before the pops below. popBackStack only enqueues, so the container still shows
        // the current fragment, which prepareNextFragment compares against.
        Fragment fragment = prepareNextFragment(this.getOverviewScreenFragment());

        /*
         * drop all screens and show the overview screen
         */
        int numberOfPreviousScreens = getSupportFragmentManager().getBackStackEntryCount();
        // One pop is issued per entry present now, e.g. 2 entries give 2 pops. The replace is
        // committed after them and is not added to the back stack, which leaves the overview as
        // the root screen.
        for(int i = numberOfPreviousScreens;i > 0 ;i--) {
            getSupportFragmentManager().popBackStack();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.pod_fragmentcontent, fragment)
                .commit();
    }

    public void navigateToFinalizeDeliveryScreen() {
        // clearImageFiles only drops the references held in the state. The files themselves stay
        // on disk.
        Log.i(TAG, ".navigateToFinalizeDeliveryScreen()");

        // remove existing image files
        getDeliveryState().clearImageFiles();

        setScannerBusy(true);

        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);

        Fragment fragment = prepareNextFragment(this.getFinalizeDeliveryFragment());

        /*
         * drop all screens and show the finalize screen
         */
        int numberOfPreviousScreens = getSupportFragmentManager().getBackStackEntryCount();
        // Same clearing as for the overview. The finalize screen becomes the root, so back from it
        // cannot reach earlier screens.
        for(int i = numberOfPreviousScreens;i > 0 ;i--) {
            getSupportFragmentManager().popBackStack();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.pod_fragmentcontent, fragment)
                .commit();

    }

    /**
     * show the parcel screen, the current screen is added to the backstack, which can be popped
     * with getSupportFragmentManager().popBackStack();
     */
    public void navigateToParcelScreen() {
        Log.i(TAG, ".navigateToParcelScreen()");

        // The busy flag is left unchanged here, unlike the other navigations.
        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.SPLITSCREEN);

        Fragment fragment = prepareNextFragment(this.getParcelDeliveryFragment());
        // Added to the back stack so onSupportNavigateUp can pop back to the screen it replaced.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.pod_fragmentcontent, fragment)
                .addToBackStack("parcelDelivery")
                .commit();

    }
    
    public void navigateToDeliveryDetailsScreen() {
        Log.i(TAG, ".navigateToDeliveryDetailsScreen()");

        setScannerBusy(true);

        setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.INVISIBLE);

        Fragment fragment = prepareNextFragment(this.getParcelDetailsFragment());
        // Added to the back stack so back from details restores the screen below it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.pod_fragmentcontent, fragment)
                .addToBackStack("details")
                .commit();
        
    }

    /** ---------- allow for fragments to get parcel barcodes using signalling ----------- */

    /**
     * redirects scan results into the fragments, which listen for a barcode. Scans are ignored while the
     * scanner is busy.
     *
     * @param parcelNumber the scanned barcode
     * @return false if the scanner is busy, true otherwise
     */
    @Override
    protected boolean onBarcodeScanned(String parcelNumber) {
        // While busy, scans are dropped, not queued.
        if (isScannerBusy()) {
            return false;
        }
        notifyParcelBarcodeListener(parcelNumber);
        return true;
    }

    protected void setupEditText(TextInputEditText editText) {
        /*
         * make the enter key behave like a scan event
         */
        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Only the Done action submits. Returning false leaves the keyboard's default Done
            // handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String parcelNumber = editText.getText().toString();
                // Empty input is ignored and left in the field.
                if (StringUtils.isNotEmpty(parcelNumber)) {
                    onBarcodeScanned(parcelNumber); // inform the responsible Fragment
                    editText.setText(""); // So it is easy for users to input the next parcel number
                }
            }
            return false;
        });
    }

    /**
     * interface implemented by any class, which register to receive scanned parcel barcodes
     */
    public interface DeliveryBarcodeListener {
        void onDeliveryBarcodeScanned(String parcelNumber);
    }

    /**
     * methods which can be used to register and unregister a barcode scanning listener, which is then informed
     * from the scanning results
     *
     * @param listener
     */
    public void registerParcelBarcodeListener(DeliveryBarcodeListener listener) {
        // A listener is held at most once, so it is notified once per scan.
        if (!registeredBarcodeListeners.contains(listener)) {
            registeredBarcodeListeners.add(listener);
        }
    }
    public void unregisterParcelBarcodeListener(DeliveryBarcodeListener listener){
        // Removes every occurrence. Does nothing for a listener that was never registered.
        while (registeredBarcodeListeners.contains(listener)) {
            registeredBarcodeListeners.remove(listener);
        }
    }
    /**
     * inform all interested parties about the new text
     * @param capturedText
     */
    private void notifyParcelBarcodeListener(String capturedText) {
        // Listeners are called in registration order. Registering or unregistering from inside a
        // callback would make the ArrayList iterator throw ConcurrentModificationException.
        for (DeliveryBarcodeListener registeredBarcodeListener : registeredBarcodeListeners) {
            registeredBarcodeListener.onDeliveryBarcodeScanned(capturedText);
        }
    }
    
    /**
     * Called on every navigation. The returned instance may be discarded by prepareNextFragment.
     */
    protected abstract Fragment getOverviewScreenFragment();

    protected abstract Fragment getFinalizeDeliveryFragment();

    protected abstract Fragment getParcelDeliveryFragment();

    protected abstract Fragment getParcelDetailsFragment();

    /* ---------- preview/scanning control ------------------------- */

    protected void setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode cameraPaneMode) {
        // The mode is stored first so onSupportNavigateUp can read it later. A null mode is still
        // stored, then throws NullPointerException at the switch.
        getDeliveryState().setCameraPaneMode(cameraPaneMode);

        switch (cameraPaneMode)
        {
            case FULLSCREEN:
                // Guide position as a fraction of the height: the scanning window ends at 85%
                // here, 48% in split screen and 0% when hidden.
                scanningBorderGuide.setGuidelinePercent(0.85f);
                cameraPane.setVisibility(View.VISIBLE);
                manualInputLayout.setVisibility(View.VISIBLE);
                frameForFragments.setVisibility(View.GONE);
                break;
            case SPLITSCREEN:
                scanningBorderGuide.setGuidelinePercent(0.48f);
                cameraPane.setVisibility(View.VISIBLE);
                manualInputLayout.setVisibility(View.VISIBLE);
                frameForFragments.setVisibility(View.VISIBLE);
                break;
            case INVISIBLE:
                scanningBorderGuide.setGuidelinePercent(0.0f);
                cameraPane.setVisibility(View.GONE);
                manualInputLayout.setVisibility(View.GONE);
                frameForFragments.setVisibility(View.VISIBLE);
                break;
        }
    }

    /* ---------- deal with the pasing data associated with the current scanning process------------------------- */

    protected void storeDeliveryBaseStateToBundle(DeliveryBaseState deliveryState, Bundle bundle) {
        // Does nothing for a null bundle.
        Log.i(TAG, ".storeDeliveryBaseStateToBundle() bundle is null: " + (bundle==null));

        if (bundle != null) {
            Gson gson = new Gson();
            String json = gson.toJson(deliveryState, DeliveryBaseState.class);
            Log.i(TAG, ".storeDeliveryBaseStateToBundle() size of JSON string: " + json.length());
            // The key must match the one read in restoreBundleToDeliveryBaseState.
            bundle.putString(Constants.BUNDLE_DELIVERY_BASE_STATE_KEY, json);
        }
    }

    protected DeliveryBaseState restoreBundleToDeliveryBaseState(Bundle bundle) {
        Log.i(TAG, ".restoreBundleToDeliveryBaseState() bundle is null: " + (bundle==null));

        if (bundle != null) {
            String json = bundle.getString(Constants.BUNDLE_DELIVERY_BASE_STATE_KEY);
            // Null or empty JSON, like a null bundle, yields a fresh state whose camera pane mode
            // is still null.
            if (StringUtils.isNotEmpty(json)) {
                Log.d(TAG, ".restoreBundleToDeliveryBaseState() size of JSON string: " + json.length());
                Gson gson = new Gson();
                return gson.fromJson(json, DeliveryBaseState.class);
            }
        }
        // we get no state from the bundle, so create a new one
        Log.i(TAG, ".restoreBundleToDeliveryBaseState() creating new empty state");
        return new DeliveryBaseState();
    }

    /**
     * provides a central place for storing the state related to the current user dialog, that way we need
     * less screen rotation specific persistence code in each screen/activity.
     *
     * @return the current delivery state
     */
    public abstract DeliveryBaseState getDeliveryState();

    /**
     * exposes the delivery storage
     *
     * @return the delivery storage
     */
    DeliveryStorage getDeliveryStorage() {
        return deliveryStorage;
    }

    /**
     * FragmentManger will not add a new fragment with the same Tag as an existing one, if it is hold in memory, so all changes to the original one
     * are lost, when we use a new one. In this case we checking if the current shown one has the same class as new one, and if so, we return the
     * current shown fragment.
     *
     * @param freshFragment the newly created fragment
     * @return the fragment to show
     */
    private Fragment prepareNextFragment(Fragment freshFragment) {
        Log.i(TAG, ".prepareNextFragment()");
        Fragment actualFragment = freshFragment;
        // Compared by exact runtime class, so a subclass of the shown fragment's class counts as
        // different.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.pod_fragmentcontent);
        if (currentFragment == null) {
            Log.d(TAG, ".prepareNextFragment() current fragment is null, using new one");

        }
        else if (currentFragment.getClass() == actualFragment.getClass()) {
            Log.d(TAG, ".prepareNextFragment() current fragment is the one we need now, keeping the old instance");
            // Reuse keeps the changes made to the shown instance. The fresh one is discarded, and
            // the caller's replace swaps the fragment with itself.
            actualFragment = currentFragment;

        }
        else {
            Log.d(TAG, ".prepareNextFragment() current fragment not matching using new one"
                    + ", current fragment class: " + currentFragment.getClass().getSimpleName()
                    + " expected: " + actualFragment.getClass().getSimpleName()
            );
        }
        return actualFragment;
    }


}
