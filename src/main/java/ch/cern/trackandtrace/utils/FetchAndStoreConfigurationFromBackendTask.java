/*
 * Downloads configuration entries from the backend and copies the recognised ones into the
 * preference manager. doInBackground makes one call with one retry. If both fail, it records the
 * exception and returns, leaving the stored settings as they were. On success, each entry's key is
 * matched against a fixed set of names, and the value goes through the matching preference setter.
 * Unknown keys are tracked and skipped without stopping the loop. A null or empty list changes
 * nothing.
 */
package ch.cern.trackandtrace.utils;

import android.util.Log;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.ConfigEntity;

import java.util.List;

public class FetchAndStoreConfigurationFromBackendTask extends AbstractAsyncTask<Void, Void, Void> {

    private static final String TAG = String.format("CTT_%s", FetchAndStoreConfigurationFromBackendTask.class.getSimpleName());

    private final PreferenceManager preferenceManager;

    /**
     * Key names accepted from the backend. They are matched with valueOf, so a backend key must
     * equal a constant's name exactly, including case.
     */
    private enum ConfigurationKeyEnum {
        DOCK_VAR_MEYRIN,
        DOCK_VAR_PREVESSIN,
        QUALIAC_BASE_URL,
        QUALIAC_USER,
        QUALIAC_PASSWORD,
        ACTIVEDELIVERY_BASE_URL,
        ACTIVEDELIVERY_USER,
        ACTIVEDELIVERY_PASSWORD,
        BACKEND_BASE_URL,
        OVERRIDE_ENABLE_HTTP_TRACING
    }

    public FetchAndStoreConfigurationFromBackendTask(final PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        long startTimeMs = System.currentTimeMillis();
        List<ConfigEntity> configEntityList = null;
        Log.i(TAG, String.format(".doInBackground() start fetching configuration"));

        // The same client instance serves both the first attempt and the retry.
        final BackendRestBaseClient restClient = new BackendRestBaseClient(this.preferenceManager);

        try {
            configEntityList = restClient.getApi().getConfig();
        } catch (final ApiException e) {
            new ErrorTracker(preferenceManager).trackError(e, ".doInBackground() error in fetching config, httpError: " + e.getCode());
            // The first failure is tracked and logged but not stored, so a successful retry leaves
            // no exception on the task.
            Log.w(TAG, ".doInBackground() error in fetching config, retry", e);
            // do one retry
            try {
                configEntityList = restClient.getApi().getConfig();
            } catch (final ApiException e1) {
                new ErrorTracker(preferenceManager).trackError(e1, ".doInBackground() retry error in fetching config, httpError: " + e1.getCode());
                // The exception is stored and the method returns early, so no preferences are
                // written and the duration line is not logged.
                this.logAndStoreException(e1, ".doInBackground() retry error in fetching config");
                return null;
            }
        }

        // fetching successful - sync with shared prefs
        if (configEntityList != null && !configEntityList.isEmpty()) {
            // Setters are called only for keys present in the list. Settings the backend omits
            // keep their previous values.
            this.storeNewConfigurationValuesToSharedPreferences(configEntityList);
        }

        long durationMs = System.currentTimeMillis() - startTimeMs;
        Log.i(TAG, String.format(".doInBackground() DONE, duration: %sms", durationMs));
        return null;
    }

    /**
     * Store the new configuration from the backend into shared preferences
     *
     * @param configEntityList list of the configuration entries saved into shared prefs
     */
    private void storeNewConfigurationValuesToSharedPreferences(final List<ConfigEntity> configEntityList) {

        // Entries are applied in list order, one setter call each. If a key appears twice, the
        // later entry's call runs last.
        for (final ConfigEntity configEntity : configEntityList) {
            try {
                // An unknown key makes valueOf throw IllegalArgumentException. That is caught
                // below, so only this entry is skipped.
                ConfigurationKeyEnum keyEnum = ConfigurationKeyEnum.valueOf(configEntity.getKey());
                // never log password values
                final boolean isSecret = keyEnum == ConfigurationKeyEnum.QUALIAC_PASSWORD
                        || keyEnum == ConfigurationKeyEnum.ACTIVEDELIVERY_PASSWORD;
                // Both password keys are masked as "***" in the debug log. Every other value is
                // logged as received.
                Log.d(TAG, String.format(".storeNewConfigurationValuesToSharedPreferences() storing key: %s value: %s", configEntity.getKey(), isSecret ? "***" : configEntity.getValue()));
                switch (keyEnum) {
                    case DOCK_VAR_MEYRIN:
                        this.preferenceManager.setBackendConfigMeyrin(configEntity.getValue());
                        break;
                    case DOCK_VAR_PREVESSIN:
                        this.preferenceManager.setBackendConfigPrevessin(configEntity.getValue());
                        break;
                    case QUALIAC_BASE_URL:
                        this.preferenceManager.setBackendConfigQualiacBaseUrl(configEntity.getValue());
                        break;
                    case QUALIAC_USER:
                        this.preferenceManager.setBackendConfigQualiacUser(configEntity.getValue());
                        break;
                    case QUALIAC_PASSWORD:
                        this.preferenceManager.setBackendConfigQualiacPassword(configEntity.getValue());
                        break;
                    case ACTIVEDELIVERY_BASE_URL:
                        this.preferenceManager.setBackendConfigActivedeliveryBaseUrl(configEntity.getValue());
                        break;
                    case ACTIVEDELIVERY_USER:
                        this.preferenceManager.setBackendConfigActiveDeliveryUser(configEntity.getValue());
                        break;
                    case ACTIVEDELIVERY_PASSWORD:
                        this.preferenceManager.setBackendConfigActivedeliveryPassword(configEntity.getValue());
                        break;
                    case OVERRIDE_ENABLE_HTTP_TRACING:
                        // Boolean.parseBoolean gives true only for "true" in any letter case.
                        // Values such as "yes", "1" or null store false.
                        this.preferenceManager.setOverrideEnableHttpTracing(Boolean.parseBoolean(configEntity.getValue()));
                }
            } catch (final IllegalArgumentException e) {
                // Unknown keys are reported to the error tracker and the log. The loop then
                // continues with the next entry.
                new ErrorTracker(preferenceManager).trackError(e, String.format(".storeNewConfigurationValuesToSharedPreferences() unknown configuration key, ignoring: %s", configEntity.getKey()));
                Log.w(TAG, String.format(".storeNewConfigurationValuesToSharedPreferences() unknown configuration key, ignoring: %s", configEntity.getKey()));
            }
        }
    }
}
