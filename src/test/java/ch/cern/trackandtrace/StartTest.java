/*
 * The launcher is resolved through the package manager, and MainSelectionActivity is built with
 * that intent. No login is done, so there is no stored session and the screen starts LoginActivity
 * for a result. Pressing back on Login finishes it; the cancelled result is then handed back to
 * the main screen through its shadow, and the main screen finishes too.
 */
package ch.cern.trackandtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import ch.cern.trackandtrace.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher of the manifest opens; with no stored login it opens Login; cancelling Login
 * closes the app.
 */
public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensLoginAndCancellingLoginClosesTheApp() throws Exception {
        // setPackage limits the lookup to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainSelectionActivity.class.getName(), launcher.activityInfo.name);

        ActivityController<MainSelectionActivity> main =
                Robolectric.buildActivity(MainSelectionActivity.class, launch).setup();
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The title is compared exactly, including its two leading spaces.
        assertEquals("  CERN Track & Trace", main.get().getSupportActionBar().getTitle().toString());

        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        loginScreen.get().onBackPressed();
        assertTrue(loginScreen.get().isFinishing());
        // Robolectric does not carry Login's result back by itself; receiveResult delivers
        // RESULT_CANCELED to the main screen's onActivityResult.
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);

        assertTrue(main.get().isFinishing());
    }
}
