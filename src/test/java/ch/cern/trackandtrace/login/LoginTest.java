/*
 * Covers the login screen against the test backend. The login button is enabled only while both
 * fields hold text. A wrong password shows an alert and stores nothing. The right one, sent with
 * the keyboard's Done key, finishes the activity with RESULT_OK and stores token, username, email
 * and full name in preferences. The reset test sends three requests through the reset dialog and
 * tells success, an unknown user and a stopped backend apart by the message each one shows.
 */
package ch.cern.trackandtrace.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.AppTestCase;
import ch.cern.trackandtrace.R;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in and the password reset from the login screen.
 */
public class LoginTest extends AppTestCase {

    @Test
    public void loginNeedsBothFieldsRefusesWrongPasswordAndStoresTheSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.input_username);
        EditText password = login.findViewById(R.id.login_password_input);
        MaterialButton button = login.findViewById(R.id.login_button);

        assertFalse(button.isEnabled());
        user.setText(USER);
        assertFalse(button.isEnabled());
        password.setText("wrong");
        assertTrue(button.isEnabled());
        // Clearing the user again disables the button, so both fields are watched, not only the
        // one edited last.
        user.setText("");
        assertFalse(button.isEnabled());

        user.setText(USER);
        button.performClick();
        // The refusal leaves preferences without a token or a username.
        AlertDialog refused = dialog();
        assertEquals(login.getString(R.string.activityLoginFailedInvalidToken), message(refused));
        assertNull(prefs().getJwtToken());
        assertNull(prefs().getUsername());
        refused.dismiss();

        // The keyboard's Done key on the password field logs in too.
        type(password, PASSWORD);
        // Login runs asynchronously, so waitUntil polls until the activity finishes itself.
        waitUntil("login finishes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(prefs().getJwtToken());
        assertEquals(USER, prefs().getUsername());
        assertEquals(EMAIL, prefs().getEmail());
        // The full name is read straight from the ctt preferences file under its key, since the
        // accessors above don't cover it.
        assertEquals("Alice Martin", login.getSharedPreferences("ctt", Context.MODE_PRIVATE).getString("CTT_USER_FULL_NAME", null));
    }

    @Test
    public void passwordResetTellsSuccessUnknownUserAndOtherFailuresApart() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        EditText user = login.findViewById(R.id.input_username);

        user.setText("bruno.keller");
        requestReset(login);
        assertEquals(login.getString(R.string.activityLoginPasswordResetSuccessfulMessage), message(dialog()));
        // The backend records the requested username. Only this first request is recorded, as the
        // size check at the end confirms.
        assertEquals("bruno.keller", backend.passwordResets().get(0));
        dialog().dismiss();

        user.setText("nobody");
        requestReset(login);
        assertEquals(login.getString(R.string.activityLoginPasswordResetUsernameUnkownMessage, "nobody"), message(dialog()));
        dialog().dismiss();

        // With the backend stopped, the reset fails for a known user. Only the start of the
        // message is checked: the failure text formatted with an empty argument and trimmed,
        // whatever error text follows.
        backend.stop();
        user.setText("bruno.keller");
        requestReset(login);
        String failed = message(dialog());
        assertTrue(failed, failed.startsWith(login.getString(R.string.activityLoginPasswordResetFailedMessage, "").trim()));
        assertEquals(1, backend.passwordResets().size());
    }

    /**
     * Opens the reset dialog from the login screen, confirms the prefilled username and waits for
     * the answer's alert.
     */
    private static void requestReset(LoginActivity login) {
        // Clears Robolectric's record of dialogs, so the latest dialog seen below belongs to this
        // request.
        ShadowDialog.reset();
        login.findViewById(R.id.password_reset).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The reset dialog itself holds the username field, so the wait ends at the first showing
        // dialog without that field, which is the answer's alert.
        waitUntil("the reset is answered", () -> {
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.password_reset_username_input) == null;
        });
    }
}
