/*
 * Each test gets a session, either by logging in through AppTestCase or by planting a token in the
 * preferences, then builds MainSelectionActivity and runs the main looper until its list has rows.
 * Rows are read straight from the list's adapter through the private row and titles helpers, and
 * the titles are compared with string resources. Clicks on rows and menu items are checked through
 * the intents that Robolectric's activity shadow records. The backend's request counts show how
 * many configuration and app-rights calls the screen made, which is how the retry and refetch
 * rules are proven.
 */
package ch.cern.trackandtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.reception.ReceptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The main selection fetches the configuration and the rights, lists the flows and
 * opens them; its menu logs out and shows the version.
 */
public class MainSelectionTest extends AppTestCase {

    /**
     * USER's configuration is checked value by value in the preferences, then the row order, the
     * first row's content, and the extra passed to the reception screen.
     */
    @Test
    public void configurationAndRightsListTheFlowsAndReceptionGetsTheConfiguredLocation() throws Exception {
        MainSelectionActivity main = openMainSelection().get();

        // The unknown key that comes first in the configuration is skipped, the others are kept.
        assertEquals("194-R-011", prefs().getBackendConfigMeyrin());
        assertEquals("904-R-015", prefs().getBackendConfigPrevessin());
        // Both base URLs equal qualiac.url() because the backend server was built with that URL in
        // the @Before method, so its configuration points the app at the running Qualiac server.
        assertEquals(qualiac.url(), prefs().getBackendConfigQualiacBaseUrl());
        assertEquals("ctt-qualiac", prefs().getBackendConfigQualiacUser());
        assertEquals("Qualiac-Secret-7", prefs().getBackendConfigQualiacPassword());
        assertEquals(qualiac.url(), prefs().getBackendConfigActivedeliveryBaseUrl());
        assertEquals("ctt-activedelivery", prefs().getBackendConfigActiveDeliveryUser());
        assertEquals("ActiveDelivery-Secret-8", prefs().getBackendConfigActivedeliveryPassword());

        List<String> titles = titles(main);
        // The whole list is compared, so both the set of rows and their order for USER's rights
        // must match exactly.
        assertEquals(List.of(main.getString(R.string.activityReceptionMeyrinTitle),
                main.getString(R.string.activityReceptionPrevessinTitle),
                main.getString(R.string.activityPickupByClientTitle),
                main.getString(R.string.activityProofOfDeliveryTitle),
                main.getString(R.string.activityLoadingTitle)), titles);
        // Row 0 is Reception Meyrin by the order above; its description text and icon drawable are
        // checked on a freshly built row view.
        View row = row(main, 0);
        assertEquals(main.getString(R.string.activityReceptionMeyrinDescription),
                ((TextView) row.findViewById(R.id.activity_description)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.activity_icon)).getDrawable());

        // The location extra carries the Meyrin value saved from the configuration ("194-R-011"),
        // so the reception screen gets it from the backend and not from a constant.
        Intent reception = tapRow(main, main.getString(R.string.activityReceptionMeyrinTitle));
        assertEquals(ReceptionActivity.class.getName(), reception.getComponent().getClassName());
        assertEquals("194-R-011", reception.getStringExtra("INTENT_EXTRA_LOCATION_ID"));
    }

    @Test
    public void rightsTheAppDoesNotKnowGetNoRow() throws Exception {
        // Only two titles are expected for this user, so any right of theirs outside these two
        // yields no row at all.
        logIn("bruno.keller", "Parcel-Bruno-2");
        MainSelectionActivity main = Robolectric.buildActivity(MainSelectionActivity.class).setup().get();
        waitUntil("the flows are listed", () -> rowCount(main) > 0);

        assertEquals(List.of(main.getString(R.string.activityReceptionPrevessinTitle),
                main.getString(R.string.activityProofOfDeliveryTitle)), titles(main));
    }

    /**
     * No login is done, only an unusable token is planted, so the backend refuses the
     * configuration call.
     */
    @Test
    public void aRejectedTokenIsRetriedOnceThenLeadsToLoginOnce() {
        prefs().setUsername(USER);
        prefs().setJwtToken("expired-token");
        MainSelectionActivity main = Robolectric.buildActivity(MainSelectionActivity.class).setup().get();

        // peek leaves the intent in place, so getNextStartedActivityForResult can still consume it
        // below; finishTasks then lets the retry's background work end before the counts are read.
        waitUntil("login opens", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        finishTasks();
        // Two configuration calls are the first try plus one retry; zero app-rights calls show the
        // screen stops before fetching rights.
        assertEquals(2, backend.requestCount("config"));
        assertEquals(0, backend.requestCount("users/" + USER + "/app-rights"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A second read returns null, which proves Login was started exactly once.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void menuLogsOutAndShowsTheVersion() throws Exception {
        ActivityController<MainSelectionActivity> controller = openMainSelection();
        MainSelectionActivity main = controller.get();

        shadowOf(main).clickMenuItem(R.id.show_version_action);
        // The version dialog's message must contain "1.1.4"; it is dismissed so it stays off
        // screen once logout runs.
        assertTrue(message(dialog()).contains("1.1.4"));
        dialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.logout_action);
        // Logout clears both the username and the token before starting LoginActivity.
        assertNull(prefs().getUsername());
        assertNull(prefs().getJwtToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A user with no rights sees none of the previous user's rows.
        logIn("chloe.petit", "Parcel-Chloe-3");
        // Resuming after a new login fetches rights again; the wait on exactly one app-rights
        // request for chloe.petit, followed by finishTasks, makes sure its answer has been applied
        // before the rows are counted.
        controller.pause().resume();
        waitUntil("the rights are fetched", () -> backend.requestCount("users/chloe.petit/app-rights") == 1);
        finishTasks();
        assertEquals(0, rowCount(main));
    }

    /**
     * Builds the row from the adapter with no view to reuse, so any position can be read whether
     * or not the ListView has laid it out.
     */
    private static View row(MainSelectionActivity main, int position) {
        ListView list = main.findViewById(R.id.activity_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Titles come back in adapter order, which is what the list comparisons above rely on.
     */
    private static List<String> titles(MainSelectionActivity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowCount(main); i++) {
            titles.add(((TextView) row(main, i).findViewById(R.id.activity_name)).getText().toString());
        }
        return titles;
    }
}
