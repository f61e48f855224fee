package ch.cern.trackandtrace.proofofdelivery;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.base.DeliveryBaseState;
import ch.cern.trackandtrace.base.DeliveryOverviewBaseFragment;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.DeliveryFilterService;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.utils.StringUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Vector;

/**
 * Overview screen of the proof of delivery activity. The deliveries are filtered by a text
 * input and a completed/failed toggle; a scanned parcel barcode opens the details of the
 * delivery it belongs to.
 */
public class ProofOfDeliveryDeliveryOverviewFragment extends DeliveryOverviewBaseFragment {
  private static final String TAG = "CTT_" + ProofOfDeliveryDeliveryOverviewFragment.class.getSimpleName();

  /**
   * Weak references, so the fragment does not keep the views alive. They are set in onViewCreated
   * before use.
   */
  private WeakReference<MaterialButton> lookupButton;
  private WeakReference<MaterialButton> filterButton;

  private DeliveryFilterService deliveryFilter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, ".onCreate()");
    super.onCreate(savedInstanceState);

    // The filter lives in the fragment, so it starts with its defaults every time the fragment is
    // created.
    this.deliveryFilter = new DeliveryFilterService();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(TAG, ".onCreateView()");
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_delivery_overview,
                                     container,
                                     false);
    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Log.i(TAG, ".onViewCreated()");

    this.lookupButton = new WeakReference<>(view.findViewById(R.id.lookup_package_button));
    this.lookupButton.get().setOnClickListener(v -> {
      requireProofOfDeliveryActivity().onLookupPackage();
    });

    filterButton = new WeakReference<>(view.findViewById(R.id.show_completed_and_failed_button));
    filterButton.get().setOnClickListener(v -> flipShowCompletedButton());

    final TextInputEditText filterText = view.findViewById(R.id.filter_overview_text_input);
    setupEditText(filterText);

    final ProofOfDeliveryActivity proofOfDeliveryActivity = requireProofOfDeliveryActivity();
    final ActionBar actionBar = proofOfDeliveryActivity.getSupportActionBar();
    actionBar.setTitle(R.string.activityProofOfDeliveryActivityActionBarTitle);

    // Now the fragment content has been created and the listeners are set for automatically
    // updating contents if they are changed, we apply the filters onto the delivery and display
    // the end result to the user.
    onFilterDeliveries();

    // Runs after the listeners are wired and the first filter pass is done.
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * The filter flag, button selection and button text change together. The text names the mode the
   * next press switches to: while only pending deliveries are shown, it offers to show completed
   * and failed ones.
   */
  private void flipShowCompletedButton() {
    deliveryFilter.setShowFailedCompleted(!deliveryFilter.isShowFailedCompleted());

    filterButton.get().setSelected(!filterButton.get().isSelected());
    String newButtonText = getString(!deliveryFilter.isShowFailedCompleted() ? R.string.activityProofOfDeliveryShowCompletedAndFailedButton : R.string.activityProofOfDeliveryShowPendingOnlyButton);
    filterButton.get().setText(newButtonText);

    onFilterDeliveries(); // re-filter deliveries and refresh the view
  }


  @Override
  public void onPause() {
    // The barcode listener is registered only between onResume and onPause, so scans never reach
    // this fragment while it is paused.
    requireProofOfDeliveryActivity().unregisterParcelBarcodeListener(this);
    super.onPause();
    Log.i(TAG, ".pause()");
    Log.i(TAG, ".pause()");
  }

  @Override
  public void onResume() {
    requireProofOfDeliveryActivity().registerParcelBarcodeListener(this);
    super.onResume();
    Log.i(TAG, ".onResume()");
    Log.i(TAG, ".onResume()");
  }

  /**
   * When a barcode was scanned, block new scan events and look up the delivery of the parcel.
   * If the parcel is unknown, tell the user; otherwise mark it as scanned and open the
   * details of its delivery.
   *
   * @param barcodeValue The scanned value.
   */
  @Override
  public void onDeliveryBarcodeScanned(final String barcodeValue) {

    // A scan can arrive after detach; requireContext and requireProofOfDeliveryActivity below
    // would throw.
    if (!isAdded()) {
      return;
    }
    // Empty values are ignored and leave the scanner free.
    if (!StringUtils.isEmpty(barcodeValue)) {
      // Blocks further scans until the not-found dialog is dismissed or the details screen opens.
      setScannerBusy(true);
      String[] parcelBarcodes = new String[1];
      parcelBarcodes[0] = barcodeValue;

      // Lookup takes an array of barcodes. If several deliveries match, only the first one the
      // collection yields is used.
      Collection<Delivery> deliveries = this.deliveryStorage.findDeliveriesByParcelBarcodes(parcelBarcodes);
      Delivery delivery = null;
      if (deliveries.size() != 0) {
        delivery = (Delivery) deliveries.toArray()[0];
      }
      Parcel parcel = null;
      if (delivery != null) {
        parcel = delivery.findParcelByBarcode(barcodeValue);
      }

      // The scanner is released only in the dismiss listener. Because the dialog is not
      // cancelable, its button is the only way out.
      if (parcel == null) {
        // Not part of the run sheet: let the user know
        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.alertNotPartOfRunSheetTitle)
            .setMessage(getString(R.string.alertNotPartOfRunSheetMessage, barcodeValue))
            .setCancelable(false)
            .setOnDismissListener(dialog -> {
              setScannerBusy(false);
            })
            .setNegativeButton(getString(R.string.alertNotPartOfRunSheetButtonCancel),
                               (dialog, id) -> dialog.dismiss()).show();
        return;
      } else {
        // The delivery id is put into the activity's state before navigating, so the details
        // screen can read it from there.
        parcel.setIsScanned(true);
        final DeliveryBaseState deliveryBaseState = requireProofOfDeliveryActivity().getDeliveryState();
        deliveryBaseState.setDeliveryIdForDeliveryDetails(delivery.getDeliveryId());
        deliveryBaseState.setDeliveryIdForDeliveryDetails(delivery.getDeliveryId());

        requireDeliveryBaseActivity().navigateToDeliveryDetailsScreen();
      }
    }
  }

  /**
   * Handle control elements that are only available for this fragment.
   *
   * @param visible true to enable the lookup and filter buttons, false to disable them.
   */
  @Override
  protected void changeVisibilityOfCustomView(boolean visible) {
    // Lookup and filter buttons both follow the flag: true enables them at full opacity, false
    // disables them and dims them to 0.3.
    if (visible) {
      lookupButton.get().setEnabled(true);
      lookupButton.get().setAlpha(1f);
      filterButton.get().setEnabled(true);
      filterButton.get().setAlpha(1f);
    } else {
      lookupButton.get().setEnabled(false);
      lookupButton.get().setAlpha(0.3f);
      filterButton.get().setEnabled(false);
      filterButton.get().setAlpha(0.3f);
    }
  }

  /**
   * Always rebuilds from storage rather than narrowing the current list, so clearing the filter
   * text brings back every delivery.
   */
  private void onFilterDeliveries() {
    final Vector<Delivery> unfiltered = new Vector<>(this.deliveryStorage.findDeliveries(true));
    this.deliveries = this.deliveryFilter.filterDeliveryList(unfiltered);

    sortDeliveries();

    // Notified last, once the list has been both replaced and sorted.
    this.deliveryExpandableAdapter.notifyDataSetChanged();
  }

  private void setupEditText(TextInputEditText filterText) {
    // Apply the filter on the IME 'done' action and on every text change.
    filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Re-applies the text the watcher already applied. Returning false lets the default IME
        // handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          deliveryFilter.setFilterExpression(filterText.getText().toString());
          onFilterDeliveries();
        }
        return false; // don't consume the event
      }
    });

    filterText.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable filterTextEditable) {
        // Runs on every keystroke, so each change re-reads storage and re-sorts the whole list.
        deliveryFilter.setFilterExpression(filterTextEditable.toString());
        onFilterDeliveries();
      }

      @Override
      public void beforeTextChanged(CharSequence filterTextChar, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence filterTextChar, int start, int before, int count) {
      }
    });
  }

  /**
   * Assumes the host is always ProofOfDeliveryActivity; any other host throws ClassCastException.
   */
  private ProofOfDeliveryActivity requireProofOfDeliveryActivity() {
    return (ProofOfDeliveryActivity) requireActivity();
  }

  @Override
  protected String getActivityForMonitoring() {
    return "ProofOfDelivery";
  }
}
