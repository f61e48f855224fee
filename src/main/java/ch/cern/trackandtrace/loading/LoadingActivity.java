/*
 * Runs the loading screen: the user scans parcel barcodes and a vehicle plate, then books all
 * listed parcels as loaded in the Qualiac backend in one request. Scans arrive through
 * onBarcodeScanned, which checks each one against the prefetched DeliveryStorage and asks for
 * confirmation before addNewBarcode adds it to the inherited list. A flag switches the next scan
 * to filling the plate instead. The scanner busy state is the shared gate: a delivery refresh, an
 * open dialog or a submission keeps it set, and each path clears it when it ends. The submit
 * button is enabled only when at least one barcode and a plate are present.
 */
package ch.cern.trackandtrace.loading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import ch.cern.trackandtrace.BarcodeListActivity;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;
import ch.cern.trackandtrace.resources.swagger.QualiacRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacLoadedItemsModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacObjectModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacStatusEntity;
import ch.cern.trackandtrace.utils.AbstractAsyncTask;
import ch.cern.trackandtrace.utils.BackendMonitoringService;
import ch.cern.trackandtrace.utils.Constants;
import ch.cern.trackandtrace.utils.ErrorTracker;
import ch.cern.trackandtrace.utils.IProgressCallback;
import ch.cern.trackandtrace.utils.PrefetchActiveDeliveriesService;
import ch.cern.trackandtrace.utils.StringUtils;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/** Activity for scanning parcels and a vehicle plate and booking the parcels as loaded */
public class LoadingActivity extends BarcodeListActivity implements IProgressCallback {
	private static final String TAG = "CTT_" + LoadingActivity.class.getSimpleName();
	/**
	 * Path passed to the monitoring service when sending the loaded items fails.
	 */
	private static final String MONITORING_URL = "/loadedItems/";

	private BackendMonitoringService monitoring;

	private MaterialButton submitButton;

	private DeliveryStorage deliveryStorage;

	private LinearLayout busyIndicatorLayout;
	private TextView busyIndicatorMessage;

	private View barcodeResultList;
	private TextView vehiclePlateValue;
	private MaterialButton vehicleScanButton;
	private Guideline scanningBorderGuide;
	/**
	 * When true, the next accepted scan becomes the vehicle plate instead of a parcel barcode; it
	 * is read by both onBarcodeScanned and addNewBarcode.
	 */
	private boolean isVehicleScanningActive = false;

	/**
	 * Shared by the delivery prefetch and the Qualiac client, so an expired session in either one
	 * opens the login screen with the session-renew warning flag set. It does nothing once the
	 * activity is destroyed.
	 */
	private IHttpLoginErrorHandler loginErrorHandler = request -> {
        if (isDestroyed()) {
            return;
        }

        Log.i(TAG, ".processScannedBarcodes() error handler started, starting login activity");

        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.BUNDLE_SHOW_SESSION_RENEW_WARNING, true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each dialog in onBarcodeScanned releases the scanner itself through its dismiss
		// listener.
		setAutoEnableScannerAfterNotHandled(false);

		deliveryStorage = new DeliveryStorage(this);

		setContentView(R.layout.activity_loading);
		setupActionBar();
		monitoring = new BackendMonitoringService(getPreferenceManager());

		// submit button
		submitButton = findViewById(R.id.barcode_submit_button);
		submitButton.setOnClickListener((v) -> processScannedBarcodes());
		// Runs before the plate is restored, so at this point it depends only on the barcode
		// count.
		updateSubmitButtonState();

		// busy indicator
		busyIndicatorLayout = findViewById(R.id.busy_indicator_layout);
		busyIndicatorMessage = findViewById(R.id.busy_indicator_message);

		// vehicle plate view
		vehiclePlateValue = findViewById(R.id.vehicle_plate_value);
		barcodeResultList = findViewById(R.id.barcode_listview_container);

		// handle removing plate value
		vehiclePlateValue.setOnClickListener(view -> {
			// Only a non-empty plate offers the removal dialog. Removing it also clears the stored
			// plate and disables submit, because a submission needs a plate.
			if (StringUtils.isNotEmpty(vehiclePlateValue.getText())) {
				new MaterialAlertDialogBuilder(this)
						.setTitle(R.string.activityLoadingAlertRemoveVehiclePlate)
						.setMessage(getString(R.string.activityLoadingAlertRemoveVehiclePlateMessage, vehiclePlateValue.getText()))
						.setPositiveButton(getString(R.string.activityLoadingAlertRemoveVehiclePlateButtonRemove), (dialog, which) -> {
							vehiclePlateValue.setText("");
							getPreferenceManager().setLoadingVehiclePlate(null);
							setSubmitButtonEnabled(false);
						})
						.setCancelable(true)
						.setNegativeButton(getString(R.string.activityLoadingAlertRemoveVehiclePlateButtonCancel), (dialog, which) -> {
							dialog.dismiss();
						}).show();
			}
		});

		scanningBorderGuide = findViewById(R.id.hguide_scanner_end);

		// vehicle scan button
		vehicleScanButton = findViewById(R.id.vehicle_plate_scan_button);
		vehicleScanButton.setOnClickListener(view -> {
			// The camera goes full screen and the other controls are hidden until addNewBarcode
			// receives a plate.
			setScanVehiclePlateScanningEnabled(true);
			setCameraFullScreen(true);
		});

		setupUi();
		setBusyIndicator(false, null);

		setupEditText(findViewById(R.id.manual_barcode_edittext));

		// Restores the plate saved by an earlier scan or booking, so it survives restarts of the
		// activity.
		vehiclePlateValue.setText(getPreferenceManager().getLoadingVehiclePlate());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Prefetches the active deliveries that every parcel scan is checked against. 28800
		// seconds is eight hours, while the manual refresh in the menu passes 5.
		refreshDeliveries(28800);
	}

	@Override
	protected void onResume() {
		super.onResume();

        Collection<Delivery> loadedDeliveries = deliveryStorage.findDeliveries(false);
		// findDeliveries(false) is used here only to log how many deliveries are currently in
		// storage.
		Log.i(TAG, String.format(".onResume(): %d deliveries currently loaded", loadedDeliveries.size()));
		// Capture restarts with the camera; a prefetch that onStart began keeps the scanner busy
		// until setCompleted().
		setScannerBusy(isScannerBusy());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_loading_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_data_action) {
			refreshDeliveries(5);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void refreshDeliveries(int timeoutInSeconds) {
		// The scanner stays busy until the prefetch service calls setCompleted on this activity,
		// which it receives as the IProgressCallback. This keeps scans from being checked against
		// storage that is not ready yet.
		setScannerBusy(true);
		new PrefetchActiveDeliveriesService(getPreferenceManager(), deliveryStorage, this, this, getString(R.string.activityLoadingSubmitFailedMessage), loginErrorHandler)
				.prefetchActiveDeliveries(timeoutInSeconds);
	}

	@Override
	protected String getScannedBarcodeStatusDisplayName() {
		return getString(R.string.activityLoadingLoadingParcelScanningStatus);
	}

	@Override
	protected void setupEditText(TextInputEditText editText) {
		editText.setOnEditorActionListener((v, actionId, event) -> {
			// handle keyboard input (if keyboard 'done' key is pressed)
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Typed input takes the same checks as camera scans. If the scanner is busy,
				// onBarcodeScanned returns false and the input is dropped.
				String barcode = editText.getText().toString();
				if (StringUtils.isNotEmpty(barcode)) {
					onBarcodeScanned(barcode);
				}
			}

			// Returning false leaves the action unconsumed, so the default handling of the done
			// key still runs.
			return false;
		});
	}

	/**
	 *
	 * @param barcode which was scanned
	 * @return false if scanned barcode was not processed (e.g. if scanner is currently busy and processing another barcode), true otherwise
	 */
	@Override
	protected boolean onBarcodeScanned(String barcode) {
		// Setting busy before any dialog opens means a second scan arriving while a dialog is
		// shown is refused and returns false.
		if (!isScannerBusy()) {
			setScannerBusy(true);

			// Plate mode skips all parcel checks: addNewBarcode stores the plate and leaves plate
			// mode, and the scanner is released at once.
			if(isVehicleScanningActive) {
				setCameraFullScreen(false);
				addNewBarcode(barcode);
				setScannerBusy(false);
			} else {
				// The checks run in order: already in the list or already loaded in storage, then
				// equal to the displayed plate, then unknown to storage, and only then the
				// confirmation dialog. A barcode both listed and unknown shows only the duplicate
				// message.
				Parcel parcel = deliveryStorage.findParcelByBarcode(barcode);

				// no duplicates allowed
				if (scannedBarcodesSet.contains(barcode) || (parcel != null && parcel.getIsLoaded())) {
					String message = getString(R.string.alertManualPackageDuplicateDialogMessage, barcode);
					// Every dialog here cannot be cancelled, and its dismiss listener is the only
					// place that releases the scanner, so scanning resumes only after the user
					// closes it.
					new MaterialAlertDialogBuilder(this)
							.setTitle(R.string.alertManualPackageDuplicateDialogTitle)
							.setMessage(message)
							.setCancelable(false)
							.setOnDismissListener((dialog) -> setScannerBusy(false))
							.setNegativeButton(getString(R.string.alertRemovePackageButtonOk), (dialog, which) -> {
								dialog.dismiss();
							}).show();
				}
				// check if user is trying to use the plate as barcode in loading
				else if (vehiclePlateValue.getText().equals(barcode)) {
					String message = getString(R.string.activityLoadingAlertLoadingBarcodeAlreadySetAsLicensePlateMessage, barcode);
					new MaterialAlertDialogBuilder(this)
							.setTitle(R.string.alertManualPackageDuplicateDialogTitle)
							.setMessage(message)
							.setCancelable(false)
							.setOnDismissListener((dialog) -> setScannerBusy(false))
							.setNegativeButton(getString(R.string.alertRemovePackageButtonOk), (dialog, which) -> {
								dialog.dismiss();
							}).show();
				} else if (deliveryStorage.findParcelByBarcode(barcode) == null) {
					// user can only scan package barcodes that are in the delivery data
					Log.i(TAG, ".onBarcodeScanned() found invalid barcode that cannot be loaded: " + barcode);
					new MaterialAlertDialogBuilder(this)
							.setTitle(getString(R.string.activityLoadingAlertDialogInvalidBarcode_title))
							.setMessage(getString(R.string.activityLoadingAlertDialogInvalidBarcode_message, barcode))
							.setCancelable(false)
							.setOnDismissListener((dialog) -> setScannerBusy(false))
							.setNegativeButton(getString(R.string.alertRemovePackageButtonCancel), (dialog, which) -> {
								dialog.dismiss();
							}).show();
				} else {
					// Only the positive button adds the barcode. Both buttons dismiss the dialog,
					// which then releases the scanner.
					new MaterialAlertDialogBuilder(this)
							.setTitle(R.string.activityLoadingAlertLoadingScannedBarcodeTitle)
							.setMessage(getString(R.string.activityLoadingAlertLoadingScannedBarcodeMessage, barcode))
							.setCancelable(false)
							.setOnDismissListener((dialog) -> setScannerBusy(false))
							.setNegativeButton(getString(R.string.activityLoadingAlertLoadingScannedBarcodeButtonNegative), (dialog, which) -> {
								dialog.dismiss();
							})
							.setPositiveButton(getString(R.string.activityLoadingAlertLoadingScannedBarcodeButtonPositive), (dialog, which) -> {
								addNewBarcode(barcode);
								dialog.dismiss();
							})
							.show();
				}
			}
			// True means the scan was handled, even when it was rejected by a dialog. False is
			// returned only when the scanner was busy.
			return true;
		}

		return false;
	}

	@Override
	protected void addNewBarcode(String barcode) {
		// The last line of this method overwrites this state, so the final rule is at least one
		// barcode and a non-empty plate. For example, 3 barcodes with no plate leave submit
		// disabled at alpha 0.48.
		updateSubmitButtonState();

		if(!isVehicleScanningActive) {
			super.addNewBarcode(barcode);
		} else {
			vehiclePlateValue.setText(barcode);
			// Storing the plate in preferences lets onCreate restore it. Plate mode ends after a
			// single scan.
			getPreferenceManager().setLoadingVehiclePlate(barcode);
			setScanVehiclePlateScanningEnabled(false);
			setCameraFullScreen(false);
		}

		setSubmitButtonEnabled(scannedBarcodesListAdapter.getCount() > 0 && StringUtils.isNotEmpty(vehiclePlateValue.getText()));
	}

	@Override
	protected void removeBarcode(String barcode) {
		updateSubmitButtonState();
		super.removeBarcode(barcode);
		// Same rule as in addNewBarcode, applied after the barcode is removed. Removing the last
		// barcode disables submit.
		setSubmitButtonEnabled(scannedBarcodesListAdapter.getCount() > 0 && StringUtils.isNotEmpty(vehiclePlateValue.getText()));
	}

	@Override
	protected String getActionBarDisplayName() {
		return getString(R.string.activityLoadingActionBarTitle);
	}

	private void processScannedBarcodes() {
		setBusyIndicator(true, "processing");
		setSubmitButtonEnabled(false);
		bookBarcodesAsLoadedInQualiacBackend();
	}

	private void bookBarcodesAsLoadedInQualiacBackend() {
		// Overwrites the "processing" text set just before. The scanner is kept busy so that no
		// new barcodes are added while the request runs.
		setBusyIndicator(true, "booking");
		setSubmitButtonEnabled(false);
		setScannerBusy(true);

		// Read on the UI thread before the task starts. The barcodes are passed as an array
		// snapshot of the list at execute time.
		final String vehiclePlateData = vehiclePlateValue.getText().toString();

		new AbstractAsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... barcodes) {
				Log.i(TAG, ".processScannedBarcodes().doInBackground() starting to submit barcodes to qualiac");

				QualiacRestBaseClient client = new QualiacRestBaseClient(getPreferenceManager(), "Loading", loginErrorHandler);

				QualiacLoadedItemsModelEntity qualiacLoadedItems = new QualiacLoadedItemsModelEntity();
				qualiacLoadedItems.setVehicleLicencePlate(vehiclePlateData);
				qualiacLoadedItems.setUserId(getPreferenceManager().getEmail());

				// The loading time is formatted in UTC with the Qualiac timestamp pattern,
				// regardless of the device time zone.
				SimpleDateFormat isoUtcDateFormat = new SimpleDateFormat(Constants.QUALIAC_DATE_TIMESTAMP_FORMAT);
				isoUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				qualiacLoadedItems.setLoadingDateTime(isoUtcDateFormat.format(new Date()));

				for (String barcode : barcodes) {
					QualiacObjectModelEntity qualiacObjectModel = new QualiacObjectModelEntity();
					qualiacObjectModel.setCode(barcode);
					qualiacObjectModel.setStatus(QualiacStatusEntity.LOADED);

					qualiacLoadedItems.addObjectsItem(qualiacObjectModel);
				}

				// send data to server
				long startTime = System.currentTimeMillis();
				try {
					// An empty list is not sent to the backend; it is reported to the error
					// tracker instead.
					if (qualiacLoadedItems.getObjects().isEmpty()) {
						Log.w(TAG, "trying to commit empty loading parcel list!!!");

						// report if we try to commit empty parcels list
						String message = "Loading: we should not try to commit empty parcel lists!!!";
						new ErrorTracker(getPreferenceManager()).trackError(new IllegalStateException("should not happen"), message);
					} else {
						client.getApi().sendLoadedItems(qualiacLoadedItems);
					}
				} catch (Exception e) {
					// The stored exception is what displayAlertIfErrorInBackground reports in
					// onPostExecute. Returning here skips saving the plate and booking the parcels
					// locally.
					logAndStoreException(e, ".processScannedBarcodes().doInBackground() failed to submit loaded barcodes: " + Arrays.toString(barcodes));
					monitoring.logErrorEvent(LoadingActivity.this, MONITORING_URL, e);
					return null;
				}

				Log.i(TAG, String.format(".processScannedBarcodes().doInBackground() successfully submitted loaded barcodes: %s, duration: %sms", Arrays.toString(barcodes), System.currentTimeMillis() - startTime));

				// save last scanned vehicle plate
				getPreferenceManager().setLoadingVehiclePlate(vehiclePlateData);

				// book all loaded parcels locally
				Collection<Parcel> loadedParcels = deliveryStorage.loadParcelsWithBarcode(scannedBarcodesSet);
				deliveryStorage.save(false);
				deliveryStorage.save(true);
				// For example, 4 scanned barcodes with only 3 matching parcels in storage log this
				// error, but the submission still counts as a success.
				if (loadedParcels.size() != scannedBarcodesSet.size()) {
					Log.e(TAG, String.format(".processScannedBarcodes().doInBackground(): for at least one scanned barcode there was no parcel in the storage!"));
				}

				// keep the busy indicator visible for a while if the submission was fast
				if (System.currentTimeMillis() - startTime < 2000) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				Log.i(TAG, ".processScannedBarcodes().onPostExecute()");
				// The request may finish after the user has left the screen, and the views must
				// not be touched then.
				if (isDestroyed() || isFinishing()) {
					return;
				}

				setBusyIndicator(false, null);

				// On failure the activity stays open with its list intact: the scanner is released
				// and submit follows the barcode-and-plate rule, so the user can retry.
				if (displayAlertIfErrorInBackground(LoadingActivity.this, getString(R.string.activityLoadingSubmitFailedMessage))) {
					// do not close activity
					setScannerBusy(false);
					setSubmitButtonEnabled(scannedBarcodesListAdapter.getCount() > 0 && StringUtils.isNotEmpty(vehiclePlateValue.getText()));
				} else {
					// clear list
					scannedBarcodesSet.clear();
					scannedBarcodesListAdapter.notifyDataSetChanged();

					// display success alert dialog and close activity
					UIHelper.createAlertDialog(
							LoadingActivity.this,
							R.string.alertGeneralSuccessTitle,
							R.string.activityLoadingSubmitSuccessMessage,
							(dialog, which) -> {
								dialog.dismiss();
								LoadingActivity.this.finish();
							}).show();

					// update submit
					updateSubmitButtonState();
				}
			}
		}.execute(scannedBarcodesSet.toArray(new String[0]));
	}

	private void setScanVehiclePlateScanningEnabled(boolean enabled) {
		isVehicleScanningActive = enabled;

		if(enabled) {
			// The highlighted background tells the user that the next scan fills the plate.
			vehicleScanButton.setBackgroundColor(getColor(android.R.color.holo_blue_bright));
		} else {
			vehicleScanButton.setBackgroundColor(getColor(R.color.scanResultStatusBackground));
		}
	}

	private void setBusyIndicator(boolean busy, String message) {
		// A null message shows as empty text.
		busyIndicatorMessage.setText(message == null ? "" : message);

		if (busy) {
			busyIndicatorLayout.setVisibility(View.VISIBLE);
		} else {
			busyIndicatorLayout.setVisibility(View.GONE);
		}
	}

	private void setSubmitButtonEnabled(boolean enabled) {
		if(enabled) {
			submitButton.setAlpha(1.0f);
			submitButton.setEnabled(true);
		} else {
			submitButton.setAlpha(0.48f);
			submitButton.setEnabled(false);
		}
	}

	private void setCameraFullScreen(boolean enabled) {
		if(enabled) {
			barcodeResultList.setVisibility(View.GONE);
			vehiclePlateValue.setVisibility(View.GONE);
			vehicleScanButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			// Moves the scanner's end guideline to 90% of the layout for plate scanning; the
			// normal layout puts it back at 55%.
			scanningBorderGuide.setGuidelinePercent(0.9f);
		} else {
			barcodeResultList.setVisibility(View.VISIBLE);
			vehiclePlateValue.setVisibility(View.VISIBLE);
			vehicleScanButton.setVisibility(View.VISIBLE);
			scanningBorderGuide.setGuidelinePercent(0.55f);
			submitButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setProgress(String progressMessage) {
		// The prefetch service can call back after the activity is gone, so both callbacks do
		// nothing once it is destroyed.
		if (isDestroyed()) {
			return;
		}

		setBusyIndicator(true, progressMessage);
	}

	@Override
	public void setCompleted() {
		if (isDestroyed()) {
			return;
		}

		// The end of the prefetch that refreshDeliveries started; from here parcel scans can be
		// checked against the refreshed storage.
		setBusyIndicator(false, null);
		setScannerBusy(false);
	}

	private void updateSubmitButtonState() {
		// Unlike setSubmitButtonEnabled, this checks only the barcode count and not the plate, and
		// it dims the disabled button to alpha 0.30 instead of 0.48.
		boolean enabled = scannedBarcodesSet.size() >= 1;
		submitButton.setEnabled(enabled);
		submitButton.setAlpha(enabled ? 1.0f : 0.30f);
	}
}
