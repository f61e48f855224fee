/*
 * Collects barcodes for goods reception at a location taken from the launching intent, then
 * submits them in one call to the Qualiac API. Each new scan is confirmed in a dialog before
 * addNewBarcode puts it into the inherited scannedBarcodesSet. Adding or removing a barcode
 * refreshes the submit button, which is enabled only while the set holds at least one entry.
 * Submitting copies the set into an array, and a background task builds one RECEIVED entry per
 * barcode. On success the set is cleared and the screen closes after a dialog. The scanner-busy
 * flag is held during dialogs and submission and released when they end.
 */
package ch.cern.trackandtrace.reception;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.cern.trackandtrace.BarcodeListActivity;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;
import ch.cern.trackandtrace.resources.swagger.QualiacRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacObjectModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacScannedItemsModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacStatusEntity;
import ch.cern.trackandtrace.utils.AbstractAsyncTask;
import ch.cern.trackandtrace.utils.BackendMonitoringService;
import ch.cern.trackandtrace.utils.Constants;
import ch.cern.trackandtrace.utils.ErrorTracker;
import ch.cern.trackandtrace.utils.StringUtils;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class ReceptionActivity extends BarcodeListActivity {

    /**
     * Path passed to monitoring.logErrorEvent when sending the scanned items fails.
     */
    private static final String MONITORING_URL = "/scannedItems/";
    private static final String TAG ="CTT_" + ReceptionActivity.class.getSimpleName();

    private ProgressBar busyIndicator;
    private MaterialButton submitButton;
    private BackendMonitoringService monitoring;
    private PreferenceManager preferenceManager;

    private String locationId;

    /**
     * Handed to each QualiacRestBaseClient built for a submission; it opens LoginActivity with the
     * session-renew warning flag set, and FLAG_ACTIVITY_NEW_TASK lets the start work from a
     * non-activity context.
     */
    private IHttpLoginErrorHandler loginErrorHandler = (request) -> {
      if(isDestroyed()) return; // Activity may already be gone

      Log.i(TAG, ".processScannedBarcodes() error handler started, starting login activity");
      Intent intent = new Intent(ReceptionActivity.this, LoginActivity.class);
      Bundle b = new Bundle();
      b.putBoolean(Constants.BUNDLE_SHOW_SESSION_RENEW_WARNING, true);
      intent.putExtras(b);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    };
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAutoEnableScannerAfterNotHandled(false);

        setContentView(R.layout.activity_reception);

        setupActionBar();

        // Both fields come from getPreferenceManager(); the preferenceManager field is what the
        // background task gives to ErrorTracker.
        monitoring = new BackendMonitoringService(getPreferenceManager());
        preferenceManager = getPreferenceManager();

        busyIndicator           = findViewById(R.id.busy_indicator);

        submitButton = findViewById(R.id.barcode_submit_button);
        submitButton.setOnClickListener((view) -> {
          processScannedBarcodes();
        });

        // If the extra is absent this is null, the label shows an empty string, and the null is
        // still set as the location id on submission.
        locationId = getIntent().getStringExtra(Constants.INTENT_EXTRA_LOCATION_ID);

        TextView locationTextView = findViewById(R.id.location_value);
        locationTextView.setText(StringUtils.isNotEmpty(locationId) ? locationId: "");
        setupUi();
        setBusyIndicator(false);
        // This must run after setBusyIndicator(false), which enables submit. The set is empty
        // here, so submit starts disabled.
        updateSubmitButtonState();
      setupEditText(findViewById(R.id.manual_barcode_edittext));
    }

    @Override
    protected String getScannedBarcodeStatusDisplayName() {
      return getString(R.string.activityReceptionParcelScannedStatusName);
    }

    @Override
    protected String getScanningCounterLabelDisplayName() {
        return getString(R.string.activityReceptionListViewDefaultCounterLabelDisplayName);
    }

    @Override
    protected String getActionBarDisplayName() {
      return getString(R.string.activityReceptionActionBarTitle);
    }

    @Override
    protected boolean onBarcodeScanned(String barcode) {
      // Returning false reports the scan as not handled while a dialog or a submission already
      // holds the scanner.
      if(isScannerBusy()) return false;

      setScannerBusy(true); // Block further scans while the dialog is shown; re-enabled when it is dismissed

      // A duplicate is only reported; the set is left unchanged and the dismiss listener releases
      // the scanner.
      if(scannedBarcodesSet.contains(barcode)){
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.alertManualPackageReceptionDuplicateDialogTitle)
                .setMessage(getString(R.string.alertManualPackageReceptionDuplicateDialogMessage, barcode))
                .setCancelable(false)
                .setOnDismissListener(dialog -> setScannerBusy(false))
                .setNegativeButton(getString(R.string.alertRemovePackageButtonOk), (dialog, which) -> {
                  dialog.dismiss();
                }).show();
        return true;
      }

      // Non-cancelable, so only its buttons close it: positive adds the barcode, negative discards
      // it, and either dismiss fires the listener that clears the busy flag.
      new MaterialAlertDialogBuilder(this)
              .setTitle(R.string.activityReceptionAlertScannedBarcodeTitle)
              .setMessage(getString(R.string.activityReceptionAlertScannedBarcodeMessage,barcode))
              .setCancelable(false)
              .setOnDismissListener(dialog -> setScannerBusy(false))
              .setNegativeButton(getString(R.string.activityReceptionAlertScannedBarcodeNegativeButton), (dialog, which) -> {
                dialog.dismiss();
              })
              .setPositiveButton(getString(R.string.activityReceptionAlertScannedBarcodeButtonPositive), (dialog, which) -> {
                runOnUiThread(() ->addNewBarcode(barcode));
                dialog.dismiss();
              }).show();
      return true;
    }

    @Override
    protected void addNewBarcode(String barcodeValue) {
        super.addNewBarcode(barcodeValue);

        updateSubmitButtonState();
    }

    private void updateSubmitButtonState() {
        // Example: an empty set gives a disabled button at 0.3 alpha, and one barcode gives an
        // enabled one at full alpha.
        boolean enableSubmitButton = (scannedBarcodesSet.size() >= 1);
        submitButton.setEnabled(enableSubmitButton);
        submitButton.setAlpha( enableSubmitButton ? 1F : 0.3F);
    }

    @Override
    protected void removeBarcode(String barcodeValue) {
        super.removeBarcode(barcodeValue);
        updateSubmitButtonState();
    }

    private void processScannedBarcodes() {
       // Submit stays disabled and scanning blocked until onPostExecute runs.
       setBusyIndicator(true);
       setScannerBusy(true);

        new AbstractAsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... barcodes) {
              Log.i(TAG,".processScannedBarcodes().doInBackground() starting to submit barcodes to qualiac");
              // A fresh client is built per submission, labelled "Reception" and wired to the
              // login handler above.
              QualiacRestBaseClient client = new QualiacRestBaseClient(getPreferenceManager(), "Reception", loginErrorHandler);
              QualiacScannedItemsModelEntity scannedQualiacItems = new QualiacScannedItemsModelEntity();

              scannedQualiacItems.setLocationId(locationId);
              scannedQualiacItems.setUserId(getPreferenceManager().getEmail());


              SimpleDateFormat sdf;
              // One UTC timestamp, taken at submission time, covers every item in the request.
              sdf = new SimpleDateFormat(Constants.QUALIAC_DATE_TIMESTAMP_FORMAT);
              sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
              scannedQualiacItems.setDateTime(sdf.format(new Date()));

              // The barcodes arrive as the array copied from the set when execute was called, so
              // set changes made later do not reach this request.
              for(String barcode: barcodes){
                QualiacObjectModelEntity obj = new QualiacObjectModelEntity();
                obj.setCode(barcode);
                obj.setStatus(QualiacStatusEntity.RECEIVED);
                scannedQualiacItems.addObjectsItem(obj);
              }

              // Start time for the duration in the debug output
              long startTime = System.currentTimeMillis();

              try {
                // An empty list is not sent, only tracked as an error
                if(scannedQualiacItems.getObjects().isEmpty()){
                  Log.w(TAG, "trying to receive empty scannedQualiacItems list!!!");
                  (new ErrorTracker(preferenceManager)).trackError(new IllegalStateException("should not happen"),
                          "reception: we should not try trying to receive empty scannedQualiacItems!!!");
                } else {
                  // All barcodes go in this single request.
                  client.getApi().sendScannedItems(scannedQualiacItems);
                }
              } catch (ApiException e) {
                // On failure the error is stored, reported to monitoring and tracked, and the
                // early return skips the minimum wait and the success log.
                logAndStoreException(e, ".processScannedBarcodes().doInBackground() failed to submit scanned barcodes: "+ Arrays.toString(barcodes));
                monitoring.logErrorEvent(ReceptionActivity.this, ReceptionActivity.MONITORING_URL, e);

                (new ErrorTracker(preferenceManager)).trackError(e, ".processScannedBarcodes().doInBackground() retry qualiac call failed,, httpError: "+ e.getCode());
                return null;
              }

              // Measured before any sleep, so the logged duration is the call time alone.
              long duration = System.currentTimeMillis() - startTime;
              // Wait a second if the call returned in less than that
              if(duration < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) {try {Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);} catch (InterruptedException e) {}}
              Log.i(TAG,String.format(".processScannedBarcodes().doInBackground() successfully submitted scanned barcodes: %s, duration: %sms",Arrays.toString(barcodes), duration));
              return null;
            }

            @Override
          protected void onPostExecute(Void result) {
            Log.i(TAG, ".processScannedBarcodes().onPostExecute()");
            // Both checks run before any view or dialog is touched, since neither can be used once
            // the activity is gone.
            if(ReceptionActivity.this.isDestroyed()) return;
            if(ReceptionActivity.this.isFinishing()) return; // We cannot display dialog if activity is finished

            super.onPostExecute(result);

            setBusyIndicator(false);

            // When this reports an error, the set is kept so the user can resubmit the same
            // barcodes.
            if(displayAlertIfErrorInBackground(ReceptionActivity.this, getString(R.string.activityReceptionSubmitFailedMessage))){
              // Failed... do nothing, enable scanning so user can try again
              setScannerBusy(false);
              return; // Alert already displayed by base class
            }

            // The set and its list adapter are cleared together so the list shows no stale rows.
            scannedBarcodesSet.clear();
            scannedBarcodesListAdapter.notifyDataSetChanged();
            UIHelper.createAlertDialog(ReceptionActivity.this, R.string.alertGeneralSuccessTitle,
                    R.string.activityReceptionSubmitSuccessMessage,
                    (dialog, which) -> {
                      dialog.dismiss();
                      finish();
                    }).show();

            // With the set now empty this disables submit again, overriding the enable done by
            // setBusyIndicator(false) above.
            updateSubmitButtonState();
          }
        }.execute(scannedBarcodesSet.toArray(new String[]{}));
    }

    /**
     * Only toggles the indicator and the submit button; callers that may leave the set empty
     * follow a false call with updateSubmitButtonState.
     */
    private void setBusyIndicator(boolean busyFlag) {
        if(busyFlag) {
            busyIndicator.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
            busyIndicator.setVisibility(View.GONE);
        }
    }



}
