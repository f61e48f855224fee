package ch.cern.trackandtrace;

import com.microsoft.appcenter.AppCenter;

/**
 * Robolectric runs "Test" + the manifest's Application class when it exists: the real App Center
 * SDK starts as the app starts it, but sends nothing off this machine.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        AppCenter.setNetworkRequestsAllowed(false);
        super.onCreate();
        // App Center starts on its own thread; a test that ends before it has started leaves the
        // SDK, a static singleton, half started for the next test.
        AppCenter.isEnabled().get();
    }
}
