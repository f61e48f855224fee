package ch.cern.trackandtrace.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ch.cern.trackandtrace.Application;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;
import ch.cern.trackandtrace.utils.Constants;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.okhttp.Request;

import java.util.Arrays;

/**
 * Base for screens hosted by DeliveryBaseActivity. Under any other activity, the cast in
 * requireDeliveryBaseActivity throws ClassCastException.
 */
public abstract class DeliveryBaseFragment extends Fragment {

    private static final String TAG = "CTT_" + DeliveryBaseFragment.class.getSimpleName();
    /*
     * an instance of the applications delivery storage for usage in derived classes
     */
    protected DeliveryStorage deliveryStorage;

    /**
     * default login error handler, which starts the login activity
     */
    protected IHttpLoginErrorHandler loginErrorHandler = (Request request) -> {
        // requireDeliveryBaseActivity throws IllegalStateException when not attached, so the
        // handler does nothing once the fragment is gone.
        if ((isAdded()) && (!isDetached())) {
            Log.i(TAG, "default base fragment error handler started, starting login activity");

            Intent i = new Intent(requireDeliveryBaseActivity(), LoginActivity.class);
            Bundle b = new Bundle();
            b.putBoolean(Constants.BUNDLE_SHOW_SESSION_RENEW_WARNING, true);
            i.putExtras(b);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            requireDeliveryBaseActivity().startActivity(i);
        }
    };

    /* ---------- lifecycle ---------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the activity creating its storage before super.onCreate, which is where this
        // fragment is restored.
        setupDeliveryStorage();
    }

    /**
     * provides the DeliveryStorage for direct usage in all derived classes, using the deliveryStorage instance variable. The
     * real instance of the storage is passed from the containing activity
     */
    public void setupDeliveryStorage() {
        Log.i(TAG, ".setupDeliveryStorage()");
        deliveryStorage = requireDeliveryBaseActivity().getDeliveryStorage();
    }

    /* ---------- helpers ---------- */
    public DeliveryBaseActivity requireDeliveryBaseActivity() {
        return (DeliveryBaseActivity) requireActivity();
    }

    /**
     * get the preferenceManager for convenient access to the Settings Object
     * @return the preferenceManager instance
     */
    protected PreferenceManager getPreferenceManager() {
        return getCTTApplication().getPreferenceManager();
    }

    protected void setScannerBusy(boolean status) {
        // Ignored while not attached, where requireDeliveryBaseActivity would throw.
        if ((!isDetached()) && (isAdded())) {
            requireDeliveryBaseActivity().setScannerBusy(status);
        }
    }

    protected boolean isScannerBusy() {
        // Unlike setScannerBusy, this is not guarded and throws IllegalStateException when the
        // fragment is not attached.
        return ((DeliveryBaseActivity) requireActivity()).isScannerBusy();
    }


    /* ----------- shared user notification functions -------------- */
    public interface FailedDeliveryDialogCallback {
        void onExecuteFailDelivery(String[] deliveryIds, String failedDeliveryReason);
    }

    /**
     * function do ask the user if he/she really want to procceed the failure for the current deliveries
     *
     * @param context            the dialog context - expected to be the activity context
     * @param deliveryIds        the delivery related to the displayed product
     * @param okCallbackListener the callback listener which should get invoked if the user hit ok
     */
    protected void askUserToReallyFailDelivery(Context context, String[] deliveryIds, FailedDeliveryDialogCallback okCallbackListener) {
        Log.i(TAG, ".askUserToReallyFailDelivery()");

        String title = getString(R.string.deliveryAlertMarkDeliveryAsFailedTitle);
        String message;
        // Exactly one id uses the single message. Any other length, including zero, gets the
        // list form, e.g. "[A, B]". A null array throws NullPointerException.
        if (deliveryIds.length == 1) {
            message = getString(R.string.deliveryAlertMarkDeliveryAsFailedMessage, deliveryIds[0]);
        } else {
            message = getString(R.string.deliveryAlertMarkDeliveryAsFailedMultipleDeliveriesMessage, Arrays.toString(deliveryIds));
        }

        // store this to restore the busy state of the scanner when the user cancels
        boolean isScannerBusy = isScannerBusy();
        // The scanner stays blocked while the dialog is open. Only Cancel restores the earlier
        // value; OK leaves it busy.
        if (!isScannerBusy) {
            setScannerBusy(true);
        }

        AlertDialog reallyFailDeliveryDialog = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.deliveryAlertMarkAsNotDeliveredButtonOk), (DialogInterface dialog, int which) -> {
                    // The reason may be whitespace only, since the watcher checks only for
                    // emptiness.
                    TextInputEditText failureReasonET = ((AlertDialog) dialog).getWindow().findViewById(R.id.failure_reason);
                    String failedDeliveryReason = failureReasonET.getText().toString();
                    okCallbackListener.onExecuteFailDelivery(deliveryIds, failedDeliveryReason);
                })
                .setCancelable(false)
                .setNegativeButton(getString(R.string.deliveryAlertMarkAsNotDeliveredButtonCancel), (DialogInterface dialog, int which) -> {
                    setScannerBusy(isScannerBusy);
                    dialog.dismiss();
                })
                .setView(R.layout.dialog_edittext_layout)
                .create();

        reallyFailDeliveryDialog.show();
        // Looked up after show(), because the custom view and the buttons exist only then;
        // getButton returns null before.
        TextInputEditText failureReason = reallyFailDeliveryDialog.getWindow().findViewById(R.id.failure_reason);
        final Button positiveButton = reallyFailDeliveryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled and dimmed until a reason is typed.
        positiveButton.setEnabled(false);
        positiveButton.setAlpha((float) 0.3);

        failureReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables OK, whitespace included.
                if (!s.toString().isEmpty()) {
                    positiveButton.setEnabled(true);
                    positiveButton.setAlpha(1);
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setAlpha((float) 0.3);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });



        /*
         * make the enter key behave like a ok event
         */
        failureReason.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && positiveButton.isEnabled()) {
                positiveButton.callOnClick();
            }
            // Returning false keeps the keyboard's default Done handling.
            return false;
        });
    }

    private Application getCTTApplication() {
        return (Application) requireActivity().getApplication();
    }

    /*
    * Derived classes have to implement this to update the visibility of their custom view
    * iin the constraint layout.
     */
    protected abstract void changeVisibilityOfCustomView(boolean visible);

    /*
    * success handlers called after a successful operation call. Derived classes should override this a and react accordingly
     */
    protected void failTaskSuccessfullyCompleted(String[] deliveryIds) {
        // The default only logs; overriding classes decide the reaction.
        Log.i(TAG, String.format(".failTaskSuccessfullyCompleted() deliveryIdAr: %s", Arrays.toString(deliveryIds)));

    }

    protected void deliveryTaskSuccessfullyCompleted(String[] deliveryIds) {
        Log.i(TAG, String.format(".deliveryTaskSuccessfullyCompleted() deliveryIdAr: %s", Arrays.toString(deliveryIds)));

    }

    /*
    * derived classes always have to return the name of the activity currently derived from DeliveryBaseActivity
     */
    protected abstract String getActivityForMonitoring();
}
