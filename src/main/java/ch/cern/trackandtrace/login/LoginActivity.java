/*
 * Shows a username and password form, sends the credentials to the backend on a background task,
 * and on success stores the returned session token and profile data in the preference manager,
 * then finishes with RESULT_OK. A second path opens a dialog that asks for a username and sends a
 * password reset request for it, again on a background task. Both tasks call
 * setViewIsBusyLoading(true) before they start and setViewIsBusyLoading(false) in onPostExecute,
 * so the spinner and the form swap visibility around every request. The login button's enabled
 * state is kept by two text watchers and recomputed in onResume.
 */
package ch.cern.trackandtrace.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.BaseActivity;
import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginResponseViewModelEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginViewModelEntity;
import ch.cern.trackandtrace.utils.AbstractAsyncTask;
import ch.cern.trackandtrace.utils.Constants;
import ch.cern.trackandtrace.utils.ErrorTracker;
import ch.cern.trackandtrace.utils.StringUtils;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import java.net.HttpURLConnection;

/**
 * Activity with login and password input.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Resolves to "CTT_LoginActivity" and is the tag for every Log call in this class.
     */
    private static final String TAG = "CTT_" + LoginActivity.class.getSimpleName();

    /**
     * Prefilled from the stored username and read on the UI thread when a login task is built.
     */
    private TextInputEditText userEditText;
    private EditText passwordEditText;
    /**
     * Enabled while both inputs hold text, but setViewIsBusyLoading(false) enables it without
     * checking them.
     */
    private MaterialButton loginButton;
    private MaterialTextView passwordReset;

    /**
     * Shown only while a login or reset task runs; GONE otherwise.
     */
    private ProgressBar busyIndicator;
    /**
     * Wrapping layouts of the two inputs, hidden and shown together with them.
     */
    private TextInputLayout tilUsername, tilPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.activity_login);

        setupActionBar();

        // find views

        this.busyIndicator = this.findViewById(R.id.busy_indicator);
        this.tilUsername = this.findViewById(R.id.til_username);
        this.tilPassword = this.findViewById(R.id.til_password);

        // find buttons
        this.loginButton = this.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(v -> LoginActivity.this.startLoginProcess());

        this.userEditText = this.findViewById(R.id.input_username);
        this.passwordEditText = this.findViewById(R.id.login_password_input);
        this.passwordReset = this.findViewById(R.id.password_reset);
        // All view fields must be assigned before setupButtonsAndTextEdit runs, because its
        // watchers and editor listener read userEditText, passwordEditText and loginButton.
        this.passwordReset.setOnClickListener(v -> onPasswordReset());

        // setup buttons and text inputs
        this.setupButtonsAndTextEdit();

        // Display warning message, if the extra are set in the Intent object.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean(Constants.BUNDLE_SHOW_SESSION_RENEW_WARNING)) {
            // getBoolean returns false when the key is absent, so the dialog appears only when the
            // caller put true under BUNDLE_SHOW_SESSION_RENEW_WARNING.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.activityLoginSessionRenewTitle);
            builder.setMessage(R.string.activityLoginSessionRenewMessage);
            // A null listener still closes the dialog when the button is tapped.
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: this call enables the login button unconditionally, so the next line must
        // follow it to disable the button again when either field is empty.
        this.setViewIsBusyLoading(false);
        this.loginButton.setEnabled(StringUtils.isNotEmpty(this.userEditText.getText()) && StringUtils.isNotEmpty(this.passwordEditText.getText()));
    }

    /**
     * Builds a dialog holding a single username field prefilled from the main form; the positive
     * button clears the stored token, stores the entered username and starts
     * startPasswordResetProcess with it.
     */
    private void onPasswordReset() {

        // create dialog to enter username
        TextInputEditText usernameEditText = new TextInputEditText(this);

        // prefill with the username currently entered
        usernameEditText.setText(this.userEditText.getText().toString());

        // The positive handler finds this field again through the dialog window by this id;
        // without it the lookup would return null.
        usernameEditText.setId(R.id.password_reset_username_input);

        // set layout properties
        LinearLayout.LayoutParams editTextLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        int margin = this.getResources().getDimensionPixelSize(R.dimen.margin_padding_size_medium);
        editTextLayoutParam.setMarginStart(margin);
        editTextLayoutParam.setMarginEnd(margin);

        // create layout to add views
        LinearLayout container = new LinearLayout(this);
        // The same LayoutParams object is given to both the container and the edit text, so both
        // get full width and the medium start and end margins.
        container.setLayoutParams(editTextLayoutParam);

        // add view to container
        usernameEditText.setLayoutParams(editTextLayoutParam);
        container.addView(usernameEditText);

        // show popup
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.activityLoginAlertPasswordResetTitle);
        builder.setMessage(this.getString(R.string.activityLoginAlertPasswordResetMessage));
        // Not cancelable, so back or an outside tap does not close it; only the two buttons do.
        builder.setCancelable(false);

        builder.setNegativeButton(
                this.getString(R.string.activityLoginAlertPasswordResetNegativeButton),
                (dialogInterface, idx) -> dialogInterface.dismiss());

        builder.setPositiveButton(
                this.getString(R.string.activityLoginAlertPasswordResetPositiveButton),
                (dialogInterface, idx) -> {
                    // The dialog built by MaterialAlertDialogBuilder is an androidx AlertDialog,
                    // which this cast relies on.
                    AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    TextInputEditText usernameEdit = alertDialog.getWindow()
                            .findViewById(R.id.password_reset_username_input);

                    // May be empty; the request is sent even then, since no check happens before
                    // it.
                    String usernameForPasswordReset = usernameEdit.getText().toString();

                    // store current username
                    this.getPreferenceManager().setJwtToken(null);
                    // The token is cleared and the username stored before the request runs, so any
                    // stored session is dropped even if the reset later fails.
                    this.getPreferenceManager().setUsername(usernameForPasswordReset);

                    LoginActivity.this.startPasswordResetProcess(usernameForPasswordReset);
                }
        );

        builder.setView(container);
        builder.show();
    }

    /**
     * Sends the reset request once and, for any failure other than HTTP 404, a second time; the
     * outcome is reported in onPostExecute through the task's stored exception.
     */
    private void startPasswordResetProcess(String usernameForPasswordReset) {

        Log.i(TAG, String.format(".startPasswordResetProcess() username: '%s'", usernameForPasswordReset));

        LoginActivity.this.setViewIsBusyLoading(true);

        // All three generic types are Void, so success and failure are told apart only by
        // getException() in onPostExecute, not by a return value.
        AbstractAsyncTask<Void, Void, Void> task = new AbstractAsyncTask<Void, Void, Void>() {

            @Override
            @SuppressWarnings("BusyWait")
            protected Void doInBackground(Void... voids) {

                // create backend client
                BackendRestBaseClient client = new BackendRestBaseClient(LoginActivity.this.getPreferenceManager());

                // remember start time
                final long T0 = System.currentTimeMillis();

                // start password reset process
                try {

                    client.getApi().requestPasswordReset(usernameForPasswordReset);

                } catch (ApiException apiEx) {
                    new ErrorTracker(LoginActivity.this.getPreferenceManager())
                            .trackError(apiEx, ".startPasswordResetProcess().doInBackground() failed, httpError: " + apiEx.getCode());

                    // 404 ends the attempt without a retry; this exception carries 404, so
                    // onPostExecute shows the unknown-username message.
                    if (HttpURLConnection.HTTP_NOT_FOUND == apiEx.getCode()) {

                        this.logAndStoreException(
                                apiEx,
                                String.format(".startPasswordResetProcess().doInBackground() password reset failed, username: '%s' doesn't exist, fail", usernameForPasswordReset)
                        );
                        return null;

                    } else {
                        // something went wrong at the server, retry once
                        Log.w(TAG, String.format(".startPasswordResetProcess().doInBackground() password reset failed, username: '%s', code: '%s' retry", usernameForPasswordReset, apiEx.getCode()));

                        // retry
                        try {
                            // A retry that succeeds falls through to the delay and the success log
                            // below.
                            client.getApi().requestPasswordReset(usernameForPasswordReset);

                        } catch (ApiException retryApiExcept) {
                            // Exception during retry, return failed with error from previous call
                            new ErrorTracker(LoginActivity.this.getPreferenceManager())
                                    .trackError(retryApiExcept, ".startPasswordResetProcess().doInBackground() retry failed, httpError: " + retryApiExcept.getCode());

                            // Stores the first exception apiEx, not retryApiExcept, so
                            // onPostExecute judges the first call's status code; that code is
                            // never 404 on this path, so the generic failure message is shown.
                            this.logAndStoreException(
                                    apiEx,
                                    String.format(".startPasswordResetProcess().doInBackground() password reset failed, username: '%s' doesn't exist, fail", usernameForPasswordReset)
                            );
                            return null;
                        }

                        // successful
                    }

                }

                // add delay to display the progress indicator for at least a second
                final long deltaT = System.currentTimeMillis() - T0;
                // When the call was faster than the minimum, the thread sleeps the full minimum
                // rather than the rest of it; with a minimum of 1000 ms and a call of 300 ms the
                // task takes about 1300 ms.
                if (deltaT < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) { // minimum of one second wait time
                    try {
                        Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);
                    } catch (InterruptedException ex) { /* do nothing */ }
                }

                // deltaT was measured before the sleep, so the logged duration excludes it.
                Log.i(TAG, String.format(".startPasswordResetProcess().doInBackground() reset password successful username: '%s', duration: %sms", usernameForPasswordReset, deltaT));

                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {

                super.onPostExecute(voidParam);

                // stop busy indicator, re-enable enabled login/reset password buttons (managed by setViewIsBusyLoading)
                LoginActivity.this.setViewIsBusyLoading(false);

                // A null exception means neither failure branch stored one, which covers a first
                // call that succeeded and a successful retry.
                Exception methodException = this.getException();
                if (methodException != null) {

                    // Only a 404 on the stored exception selects the unknown-username message,
                    // with the username filled into the string resource.
                    if (methodException instanceof ApiException &&
                            ((ApiException) methodException).getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // user doesn't exist

                        UIHelper.createAlertDialog(
                                LoginActivity.this,
                                LoginActivity.this.getString(R.string.alertGeneralErrorTitle),
                                LoginActivity.this.getString(R.string.activityLoginPasswordResetUsernameUnkownMessage, usernameForPasswordReset)
                        ).show();

                    } else {
                        // something else happen

                        UIHelper.createAlertDialog(
                                LoginActivity.this,
                                LoginActivity.this.getString(R.string.alertGeneralErrorTitle),
                                LoginActivity.this.getString(R.string.activityLoginPasswordResetFailedMessage, methodException.getLocalizedMessage())
                        ).show();
                    }
                } else {
                    // password reset was successful
                    Log.i(TAG, "startPasswordResetProcess().onPostExecute() reset succeeded");

                    // Shown after a request that returned without an exception.
                    UIHelper.createAlertDialog(
                            LoginActivity.this,
                            R.string.alertGeneralSuccessTitle,
                            R.string.activityLoginPasswordResetSuccessfulMessage
                    ).show();
                }
            }
        };

        task.execute();
    }

    /**
     * Runs the login process, triggered by {@link #loginButton}'s onClick events.
     * This method:
     * Hides the input views and displays the progress indicator.
     * Runs sign in process on separate thread, stores the session and finishes the activity for success.
     * Enables views and displays error message for errors.
     */
    private void startLoginProcess() {
        Log.i(TAG, ".startLoginProcess()");

        // Hides the inputs and disables the button before the task starts, so a second tap cannot
        // start a parallel login.
        this.setViewIsBusyLoading(true);

        AbstractAsyncTask<Void, Void, LoginResponseViewModelEntity> task = new AbstractAsyncTask<Void, Void, LoginResponseViewModelEntity>() {

            // Field initializers run when the anonymous task is created on the UI thread, so the
            // inputs are read there and not from doInBackground's background thread.
            private final String username = LoginActivity.this.userEditText.getText().toString();
            private final String password = LoginActivity.this.passwordEditText.getText().toString();

            @Override
            @SuppressWarnings("BusyWait")
            protected LoginResponseViewModelEntity doInBackground(Void... voids) {

                // clean up, in case there is any token left over
                LoginActivity.this.getPreferenceManager().setUsername(null);
                // The stored username and token are cleared before the call and set again only on
                // success, so after a failed login the form is not prefilled with the previous
                // username next time.
                LoginActivity.this.getPreferenceManager().setJwtToken(null);

                // create client and ensure that is has no authentication token
                BackendRestBaseClient client = new BackendRestBaseClient(LoginActivity.this.getPreferenceManager());
                // Makes sure no previous session token is sent with the login request.
                client.setAuthenticationToken(null);

                LoginViewModelEntity dto = new LoginViewModelEntity();
                LoginResponseViewModelEntity result;

                // remember start time
                final long T0 = System.currentTimeMillis();

                dto.setUsername(this.username);
                dto.setPassword(this.password);
                // Device id and device info from the preference manager travel with every login
                // request.
                dto.setDeviceId(LoginActivity.this.getPreferenceManager().getDeviceId());
                dto.setDeviceInfo(LoginActivity.this.getPreferenceManager().getDeviceInfo());

                // do the login
                try {

                    // On success result holds the response; an ApiException jumps to the handler
                    // below.
                    result = client.getApi().login(dto);

                } catch (ApiException apiEx) {
                    new ErrorTracker(LoginActivity.this.getPreferenceManager())
                            .trackError(apiEx, "login failed, code = " + apiEx.getCode());

                    // Code 0 means no HTTP status arrived, and only that case is retried; any real
                    // status, such as 401, returns null at once without storing the exception.
                    final int code = apiEx.getCode();
                    // code 0: no HTTP status received
                    if (code != 0) {
                        // log info message and abort
                        Log.i(TAG, String.format(".startLoginProcess().doInBackground() Login call successful but login failed, username: '%s', code: %s", this.username, code));
                        // A null result here later leads to the invalid-token dialog unless
                        // displayAlertIfErrorInBackground already returned.
                        return null;

                    } else {
                        // no answer from the server, retry once
                        Log.w(TAG, String.format(".startLoginProcess().doInBackground() Login failed, username: '%s', retry", this.username));

                        // retry
                        try {
                            // Second and last attempt, using the same dto; success falls through
                            // to the delay below.
                            result = client.getApi().login(dto);

                        } catch (ApiException retryApiExcept) {
                            // Exception during retry, return failed
                            new ErrorTracker(LoginActivity.this.getPreferenceManager())
                                    .trackError(retryApiExcept, "login retry failed, code = " + retryApiExcept.getCode());

                            // Only a second code 0 stores the exception for
                            // displayAlertIfErrorInBackground; a status code on the retry is
                            // handled like a rejected login.
                            if (retryApiExcept.getCode() == 0) {
                                this.logAndStoreException(
                                        retryApiExcept,
                                        String.format(".startLoginProcess().doInBackground() Login failed, username: '%s'", this.username)
                                );
                                return null;

                            } else {
                                // server answered, but login failed
                                Log.i(TAG, String.format(".startLoginProcess().doInBackground() Login call successful but login failed, username: '%s', code: %s", this.username, retryApiExcept.getCode()));
                                return null;
                            }
                        }

                        // successful
                    }
                }

                // add delay to display the progress indicator for at least a second
                final long deltaT = System.currentTimeMillis() - T0;
                // Same full-minimum sleep as in the reset task, so a 300 ms call with a 1000 ms
                // minimum keeps the spinner up for about 1300 ms.
                if (deltaT < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) { // minimum of one second wait time
                    try {
                        Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);
                    } catch (InterruptedException ex) { /* do nothing */ }
                }

                Log.i(TAG, String.format(".startLoginProcess().doInBackground() Login successful username: '%s', duration: %sms", this.username, deltaT));
                // Returns the response from the first call or from the retry, whichever succeeded.
                return result;
            }

            @Override
            protected void onPostExecute(LoginResponseViewModelEntity result) {
                super.onPostExecute(result);

                // stop busy indicator, re-enable enabled login/reset password buttons (managed by setViewIsBusyLoading)
                LoginActivity.this.setViewIsBusyLoading(false);

                // When this returns true, the failure has already been shown and nothing else is
                // done.
                if (this.displayAlertIfErrorInBackground(
                        LoginActivity.this,
                        LoginActivity.this.getString(R.string.activityLoginFailed))) {

                    // nothing to do, displayAlertIfErrorInBackground takes care of proper display for error case
                    return;
                }

                // Catches both a null result from doInBackground and a response without a session
                // token; in either case nothing is stored.
                if (result == null || StringUtils.isEmpty(result.getSessionToken())) {
                    UIHelper.createAlertDialog(
                            LoginActivity.this,
                            R.string.alertGeneralErrorTitle,
                            R.string.activityLoginFailedInvalidToken
                    ).show();

                } else {
                    final String sessionToken = result.getSessionToken();

                    // login is successful, store the session
                    Log.i(TAG, "startLoginProcess().onPostExecute() Login succeeded, storing username and token ");

                    // The token is stored together with the username captured when the task was
                    // built, not the current field text.
                    LoginActivity.this.getPreferenceManager().setJwtToken(sessionToken);
                    LoginActivity.this.getPreferenceManager().setUsername(this.username);
                    LoginActivity.this.getPreferenceManager().setEmail(result.getEmail());
                    LoginActivity.this.getPreferenceManager().setFullName(result.getName());

                    // stop activity and leave remaining work to the calling activity
                    Log.i(TAG, "startLoginProcess().onPostExecute() calling finish() to leave login activity ");
                    // The result must be set before finish() so the calling activity receives
                    // RESULT_OK.
                    LoginActivity.this.setResult(RESULT_OK);
                    LoginActivity.this.finish();
                }
            }
        };

        task.execute();
    }

    /**
     * Initialize buttons and text edit.
     */
    private void setupButtonsAndTextEdit() {
        // Fills the username field from the stored username so a returning user only types the
        // password.
        final String lastUsedUsername = this.getPreferenceManager().getUsername();

        if (StringUtils.isNotEmpty(lastUsedUsername)) {
            // Set before the watchers are added, so this text change triggers none of them;
            // onResume sets the button state afterwards.
            this.userEditText.setText(lastUsedUsername);
        }

        // Each watcher re-checks both fields after every edit, so the button is enabled only while
        // both hold at least one character.
        this.userEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The other field is read directly from passwordEditText, since s holds only this
                // field's text.
                if (!s.toString().isEmpty() && !LoginActivity.this.passwordEditText.getText().toString().isEmpty()) {
                    LoginActivity.this.loginButton.setEnabled(true);
                } else {
                    LoginActivity.this.loginButton.setEnabled(false);
                }
            }
        });

        this.passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the username watcher, with the roles of the two fields swapped.
                if (!s.toString().isEmpty() && !LoginActivity.this.userEditText.getText().toString().isEmpty()) {
                    LoginActivity.this.loginButton.setEnabled(true);
                } else {
                    LoginActivity.this.loginButton.setEnabled(false);
                }
            }
        });

        // The keyboard's Done action on the password field starts the login like the button does;
        // only the password is checked for text here, not the username.
        this.passwordEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Login button on keyboard
                if (StringUtils.isNotEmpty(this.passwordEditText.getText())) {

                    // start login process
                    this.startLoginProcess();
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling for
            // it still runs.
            return false;
        });
    }

    /**
     * Toggles UI depending on busy state
     *
     * @param busyLoading true if the view should be set to busy (i.e. UI elements disabled)
     */
    private void setViewIsBusyLoading(boolean busyLoading) {
        // Only the login button and the visibility of the inputs and spinner change; the password
        // reset link stays visible and clickable.
        if (busyLoading) {
            this.loginButton.setEnabled(false);

            this.busyIndicator.setVisibility(View.VISIBLE);

            // INVISIBLE instead of GONE keeps the inputs' space in the layout while the spinner
            // shows.
            this.userEditText.setVisibility(View.INVISIBLE);
            this.passwordEditText.setVisibility(View.INVISIBLE);
            this.tilUsername.setVisibility(View.INVISIBLE);
            this.tilPassword.setVisibility(View.INVISIBLE);

        } else {
            // Enables the button without checking the fields; onResume re-checks them after its
            // own call, but the onPostExecute calls do not.
            this.loginButton.setEnabled(true);

            this.busyIndicator.setVisibility(View.GONE);

            this.userEditText.setVisibility(View.VISIBLE);
            this.passwordEditText.setVisibility(View.VISIBLE);
            this.tilUsername.setVisibility(View.VISIBLE);
            this.tilPassword.setVisibility(View.VISIBLE);
        }
    }
}
