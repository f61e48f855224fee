/*
 * The first test submits a barcode by hand on the reception screen and reads back the tracking
 * events the backend recorded for it. The second test breaks the saved Qualiac password after the
 * flow has opened, submits again, then checks how many attempts Qualiac saw, the Login intent and
 * its extra, the error dialog, and that no extra connections are held in OkHttp's shared pool.
 */
package ch.cern.trackandtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.reception.ReceptionActivity;

import com.google.gson.JsonObject;
import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Qualiac calls are tracked at the backend, and a rejected Qualiac login sends the user
 * back to Login.
 */
public class MonitoringTest extends AppTestCase {

    @Test
    public void qualiacCallsAreTrackedAsEventsAtTheBackend() throws Exception {
        // openFlow logs in as USER, opens main selection, taps the row and builds
        // ReceptionActivity from the intent that tap started.
        ReceptionActivity reception = openFlow("Reception Meyrin", ReceptionActivity.class).get();
        type(reception.findViewById(R.id.manual_barcode_edittext), "PKG-1001");
        reception.findViewById(R.id.barcode_submit_button).performClick();
        // The wait only proves Qualiac got the request; finishTasks then runs the queued tracking
        // calls so every event is at the backend before it is read.
        waitUntil("the submit is answered", () -> !qualiac.received("scannedItems").isEmpty());
        finishTasks();

        List<String> logged = new ArrayList<>();
        // Only events of activity "Reception" are checked; each must carry the Qualiac URL and the
        // USER and EMAIL of the login session.
        for (JsonObject event : backend.trackingEvents()) {
            if ("Reception".equals(event.get("activity").getAsString())) {
                assertEquals(qualiac.url(), event.get("url").getAsString());
                assertEquals(USER, event.get("username").getAsString());
                assertEquals(EMAIL, event.get("email").getAsString());
                logged.add(event.get("data").getAsString());
            }
        }
        // The first kept event is the outgoing request line and the second is the response line
        // with status 201.
        assertTrue(logged.toString(), logged.get(0).startsWith("--> POST " + qualiac.url() + "/scannedItems/"));
        assertTrue(logged.toString(), logged.get(1).startsWith("<-- HTTP/1.1 201"));
    }

    @Test
    public void aRejectedQualiacLoginIsTriedThreeTimesThenOpensLoginWithTheRenewWarning() throws Exception {
        ReceptionActivity reception = openFlow("Reception Meyrin", ReceptionActivity.class).get();
        // Set after the flow opened, so the next Qualiac call uses a password the Qualiac server
        // rejects.
        prefs().setBackendConfigQualiacPassword("not-the-password");
        ConnectionPool pool = ConnectionPool.getDefault();
        // Counts the connections checked out of the shared default pool before the submit, as a
        // baseline for the check at the end.
        int inUse = pool.getConnectionCount() - pool.getIdleConnectionCount();
        type(reception.findViewById(R.id.manual_barcode_edittext), "PKG-1001");

        reception.findViewById(R.id.barcode_submit_button).performClick();
        waitUntil("login opens", () -> shadowOf(reception).peekNextStartedActivity() != null);
        // Three scannedItems requests means one try plus two retries, all rejected.
        assertEquals(3, qualiac.requestCount("scannedItems"));
        Intent login = shadowOf(reception).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("SHOW_SESSION_RENEW_WARNING", false));
        // The last answer, 401, is what the screen reports.
        waitUntil("the screen reports it", () -> message(dialog()).equals(reception.getString(R.string.sessionExpired)));
        // The answers replaced by a retry were closed, so their connections went back to the pool.
        assertTrue(pool.getConnectionCount() - pool.getIdleConnectionCount() <= inUse);

        // Building LoginActivity from the captured intent shows the renew message as the dialog,
        // because of the extra checked above.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(loginScreen.getString(R.string.activityLoginSessionRenewMessage), message(dialog()));
    }
}
