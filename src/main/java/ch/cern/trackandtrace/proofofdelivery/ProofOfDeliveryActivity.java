package ch.cern.trackandtrace.proofofdelivery;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseActivity;
import ch.cern.trackandtrace.base.DeliveryBaseState;
import ch.cern.trackandtrace.base.DeliveryBaseState.CameraPaneMode;

/**
 * This version of the activity displays deliveries that have to be scanned for proof of delivery.
 *
 * In order to visualize those deliveries to the user, we are showing the included parcels
 * and provide a means to update the delivery based on the scanned information.
 */
public class ProofOfDeliveryActivity extends DeliveryBaseActivity {
  private static final String TAG = "CTT_" + ProofOfDeliveryActivity.class.getSimpleName();

  /**
   * Assigned in onCreate from the saved bundle, which is null on a first start. getDeliveryState
   * returns this field.
   */
  private DeliveryBaseState proofOfDeliveryState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, ".Create()");
    // Must run before super.onCreate, so getDeliveryState already returns the restored state
    // during the base class setup.
    this.proofOfDeliveryState = restoreBundleToDeliveryBaseState(savedInstanceState);

    super.onCreate(savedInstanceState);
  }

  @Override
  protected String getActionBarDisplayName() {
    return getString(R.string.activityProofOfDeliveryActivityActionBarTitle);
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
   * Called from the overview's lookup button. The scanner is released before the camera goes
   * fullscreen, so the next barcode is accepted.
   */
  public void onLookupPackage() {
    setScannerBusy(false); // allow new scan events

    // Show the camera fullscreen for looking up a package.
    setCameraPaneViewMode(DeliveryBaseState.CameraPaneMode.FULLSCREEN);
  }

  /**
   * When configuration changes, save the state of the app in an immutable way (key-value pairs).
   * @param outState key value pairs describing the last state.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.i(TAG, ".onSaveInstanceState() outState is null: " + (outState == null));
    super.onSaveInstanceState(outState);

    // Runs after super so the delivery state goes into the same bundle the framework saves.
    storeDeliveryBaseStateToBundle(this.proofOfDeliveryState, outState);
  }

  /**
   * Reset the scanner and restore the camera pane mode of the delivery state.
   *
   * @param savedInstanceState The state to restore.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.i(TAG, ".onRestoreInstanceState()" + "savedInstanceState is null: " + (savedInstanceState == null));
    super.onRestoreInstanceState(savedInstanceState);
    // Any scan blocked before recreation is released. The camera mode comes from the state already
    // restored in onCreate, not from this bundle.
    setScannerBusy(false);
    setCameraPaneViewMode(getDeliveryState().getCameraPaneMode());
  }

  @Override
  protected Fragment getFinalizeDeliveryFragment() {
    return new ProofOfDeliveryFinalizeFragment();
  }

  @Override
  protected Fragment getParcelDeliveryFragment() {
    return new ProofOfDeliveryParcelDeliveryFragment();
  }

  @Override
  protected Fragment getParcelDetailsFragment() {
    return new ProofOfDeliveryDetailsFragment();
  }

  @Override
  protected Fragment getOverviewScreenFragment() {
    return new ProofOfDeliveryDeliveryOverviewFragment();
  }

  @Override
  public DeliveryBaseState getDeliveryState() {
    return this.proofOfDeliveryState;
  }

  @Override
  protected void storeDeliveryBaseStateToBundle(DeliveryBaseState deliveryBaseState,
                                                Bundle bundle) {
    Log.i(TAG, ".storeDeliveryBaseStateToBundle() bundle is null: " + (bundle == null));
    super.storeDeliveryBaseStateToBundle(deliveryBaseState, bundle);
  }

  @Override
  protected DeliveryBaseState restoreBundleToDeliveryBaseState(Bundle bundle) {
    Log.i(TAG, ".restoreBundleToDeliveryBaseState() bundle is null: " + (bundle == null));
    return super.restoreBundleToDeliveryBaseState(bundle);
  }

  /**
   * Handle back navigation depending on the current fragment and camera pane mode.
   */
  @Override
  public void onBackPressed() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment currentFragment = fragmentManager.findFragmentById(R.id.pod_fragmentcontent);

    // On the overview, back first closes a fullscreen camera. Only when the camera is not
    // fullscreen does back leave through super.
    if (currentFragment instanceof ProofOfDeliveryDeliveryOverviewFragment) {
      if (getDeliveryState().getCameraPaneMode() == DeliveryBaseState.CameraPaneMode.FULLSCREEN) {
        // If the camera view is fullscreen, hide it again
        setCameraPaneViewMode(CameraPaneMode.INVISIBLE);
      } else {
        super.onBackPressed();
      }
    } else if (currentFragment instanceof ProofOfDeliveryParcelDeliveryFragment) {
      // A split-screen camera is hidden before popping, so the previous screen does not reappear
      // with it.
      if (getDeliveryState().getCameraPaneMode() == CameraPaneMode.SPLITSCREEN) {
        setCameraPaneViewMode(CameraPaneMode.INVISIBLE);
      }
      fragmentManager.popBackStack(); // return to the previous screen
    } else if (currentFragment instanceof ProofOfDeliveryFinalizeFragment) {
      // Back from finalize always jumps to the overview instead of one step back in the stack.
      navigateToDeliveryOverviewScreen();
    } else {
      // Any other screen, including the details screen, pops exactly one entry.
      fragmentManager.popBackStack();
    }
  }
}
