/*
 * Builds the process-wide services when the app starts and hands them to activities. onCreate
 * starts App Center analytics and crash reporting and creates one PreferenceManager. It then
 * creates a BackendRestBaseClient from that same PreferenceManager instance. Activities reach both
 * objects through the getters, via BaseActivity casting getApplication(). It also registers
 * ErrorTracker.callback for default-network changes and stores the application context for static
 * access.
 */
package ch.cern.trackandtrace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.utils.ErrorTracker;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

public class Application extends android.app.Application {
    private static final String TAG = "CTT_Application";
    /**
     * Assigned only as the last step of onCreate, so appContext() returns null if it is called
     * before onCreate has finished.
     */
    private static Context context;
    private PreferenceManager preferenceManager;
    private BackendRestBaseClient restBaseClient;

    public static Context appContext() {
        return context;
    }

    public void onCreate() {
        super.onCreate();

        AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);

        this.preferenceManager = new PreferenceManager(this);
        this.restBaseClient = new BackendRestBaseClient(preferenceManager);

        try {
            // registerDefaultNetworkCallback exists only from API 24 (N), so older devices get no
            // network callback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(ErrorTracker.callback);
                Log.i(TAG, "network callbacks registered");
            }
        } catch (Exception ex) {
            // A failed registration is only logged, and startup goes on with the remaining steps.
            Log.w(TAG, "registration of network callback failed", ex);
        }

        context = getApplicationContext();
    }

    public BackendRestBaseClient getRestBaseClient() {
        return restBaseClient;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

}
