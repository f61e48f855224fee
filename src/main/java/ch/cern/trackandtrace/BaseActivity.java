/*
 * Base for activities that need the app's shared REST client and preferences. It fetches both from
 * the Application instance and also styles the action bar with the logo.
 */
package ch.cern.trackandtrace;

import androidx.appcompat.app.AppCompatActivity;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;

public abstract class BaseActivity extends AppCompatActivity {
    protected BackendRestBaseClient getRestBaseClient() {
        // Works only while the manifest declares this package's Application class; any other
        // application class makes this cast throw.
        return ((Application) getApplication()).getRestBaseClient();
    }

    protected PreferenceManager getPreferenceManager() {
        return ((Application) getApplication()).getPreferenceManager();
    }

    protected void setupActionBar() {
        getSupportActionBar().setLogo(R.drawable.actionbar_cern_logo_white);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Requires a support action bar whose title is already set; otherwise this line throws a
        // NullPointerException. Each call adds the prefix again, so calling it twice repeats
        // "CERN".
        final String actionBarTitle = getSupportActionBar().getTitle().toString();
        // The two leading spaces keep the title text apart from the logo.
        getSupportActionBar().setTitle("  CERN " + actionBarTitle);
    }
}
