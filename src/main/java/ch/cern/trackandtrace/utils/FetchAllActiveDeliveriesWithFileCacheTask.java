/*
 * Refreshes the local cache of active deliveries in the background. It first loads the cached
 * deliveries from storage. If the cache is younger than the given age, it returns at once.
 * Otherwise it asks the backend for all active deliveries, retrying once. On success the items are
 * keyed by delivery id, handed to the storage and saved synchronously. If both attempts fail, the
 * stored deliveries stay untouched and the exception is recorded through logAndStoreException.
 * Progress strings are published in the order loading, fetching, parsing, saving, though an early
 * return publishes only loading.
 */
package ch.cern.trackandtrace.utils;

import android.util.Log;

import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.ActiveDeliveryQualiacRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.api.DefaultApi;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryResponseModelEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Async task to fetch all active deliveries in the background.
 */
public class FetchAllActiveDeliveriesWithFileCacheTask extends AbstractAsyncTask<Long, String, Void> {
    private static final String TAG = String.format("CTT_%s", FetchAllActiveDeliveriesWithFileCacheTask.class.getSimpleName());
    /**
     * Resource path reported with each monitoring error event from the fetch.
     */
    private static final String MONITORING_URL = "/ActiveDelivery/";

    private PreferenceManager preferenceManager;
    private DeliveryStorage deliveryStorage;
    private String activityName;
    private final IHttpLoginErrorHandler errorHandler;
    /**
     * Built in the constructor from the same preference manager that the REST client and error
     * trackers use.
     */
    private BackendMonitoringService monitoring;

    /**
     * These strings indicate progress related to this task.
     *
     * @see {@link #onProgressUpdate(String...)}
     */
    public static final String PROGRESS_LOADING = "loading";
    public static final String PROGRESS_FETCHING = "fetching";
    public static final String PROGRESS_PARSING = "parsing";
    public static final String PROGRESS_SAVING = "saving";

    public FetchAllActiveDeliveriesWithFileCacheTask(final PreferenceManager preferenceManager,
                                                     final DeliveryStorage deliveryStorage,
                                                     final String activityName,
                                                     final IHttpLoginErrorHandler errorHandler) {
        this.monitoring = new BackendMonitoringService(preferenceManager);
        this.preferenceManager = preferenceManager;
        this.activityName = activityName;
        this.deliveryStorage = deliveryStorage;
        this.errorHandler = errorHandler;
    }

    /**
     * Fetch all active deliveries only if the cache is older than the given maximum age
     *
     * @param maxAgeArg maximum cache age in seconds; a younger cache is not refreshed
     * @return always null
     */
    @Override
    protected Void doInBackground(Long... maxAgeArg) {

        Log.i(TAG, ".doInBackground() loading...");
        publishProgress(PROGRESS_LOADING);
        // load cached deliveries
        this.deliveryStorage.load(false);
        // The age check applies only when an argument is given. With a maximum age of 300 and a
        // cache 120 seconds old, 120 < 300, so the task returns without contacting the backend.
        // With no argument it always fetches.
        if (maxAgeArg.length > 0 && this.deliveryStorage.getAgeSeconds() < maxAgeArg[0]) {
            Log.i(TAG, String.format(".doInBackground() maxAgeSeconds: %d - cache still valid, aborting...", maxAgeArg));
            return null;
        }
        // With no argument the age is logged as null.
        Log.i(TAG, String.format(".doInBackground() maxAgeSeconds: %d - cache expired, updating...", maxAgeArg.length > 0 ? maxAgeArg[0] : null));
        publishProgress(PROGRESS_FETCHING);
        // The map stays empty when the fetch fails; the storage below is then left as it was.
        Map<String, ActiveDeliveryModelEntity> deliveryMap = new HashMap<>();
        // Timing starts before the network call, so durationMs covers both the fetch and the
        // keying loop.
        long startTimeMs = System.currentTimeMillis();
        ActiveDeliveryResponseModelEntity responseItem = fetchActiveDeliveryDataFromBackend();

        publishProgress(PROGRESS_PARSING);
        // Parsing needs both a non-null response and no recorded exception on the task.
        if (responseItem != null && getException() == null) {
            Log.i(TAG, ".doInBackground() start of loop");
            for (ActiveDeliveryModelEntity ad : responseItem.getItems()) {
                // Items that share a delivery id overwrite each other in the map, so the later
                // item in the response is kept.
                deliveryMap.put(ad.getDeliveryid(), ad);
            }
            Log.i(TAG, ".doInBackground() end of loop");
        }
        long durationMs = System.currentTimeMillis() - startTimeMs;

        Log.i(TAG, String.format(".doInBackground() deliveryMap.size(): %s, durationMs: %s", deliveryMap.size(), durationMs));
        // The delivery count is reported along with the duration so that slow runs can be related
        // to response size.
        if (durationMs > Constants.DURATION_THRESHOLD_MS) {
            new ErrorTracker(preferenceManager).trackExceedDurationThreshold(FetchAllActiveDeliveriesWithFileCacheTask.class, ".doInBackground()", durationMs, deliveryMap.size(), 0);
        }

        Log.i(TAG, String.format(".doInBackground() FETCH DONE, duration: %s ms", durationMs));
        Log.i(TAG, ".doInBackground() saving...");
        publishProgress(PROGRESS_SAVING);


        // When the fetch failed, the storage and the cache file stay as they were.
        if (responseItem != null && getException() == null) {
            // Only the map values are passed on, so a duplicate delivery id reaches the storage
            // once.
            this.deliveryStorage.updateDeliveries(deliveryMap.values());
            // sync save with file caching
            this.deliveryStorage.save(false);
        }

        // make spinner not instant in any case
        if (durationMs < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) {
            try {
                // This sleeps the full minimum, not the remainder. A run shorter than the minimum
                // therefore lasts about its own time plus the whole minimum. The early cache-valid
                // return skips this delay.
                Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);
            } catch (InterruptedException e) {
            }
        }

        Log.i(TAG, ".doInBackground() DONE");

        return null;
    }

    /**
     * Fetch all active deliveries from the backend, with one retry.
     *
     * @return new response item, or null if both attempts failed
     */
    private ActiveDeliveryResponseModelEntity fetchActiveDeliveryDataFromBackend() {
        Log.i(TAG, ".fetchActiveDeliveryDataFromBackend()");

        ActiveDeliveryResponseModelEntity responseItem = null;
        // A new client is built on every call from the stored preferences, the activity name and
        // the login error handler.
        final DefaultApi adApi = new ActiveDeliveryQualiacRestBaseClient(this.preferenceManager, this.activityName, this.errorHandler).getApi();

        try {
            this.monitoring.logEvent(TAG, "ACT_DEL_QUERY_PARAM", "all");
            // The literal "all" is sent as the barcode argument, matching the query parameter
            // logged to monitoring just before.
            responseItem = adApi.getDeliveryByObjectBarcode("all");
        } catch (final ApiException e) {
            // The first failure is only logged and tracked, not stored. A successful retry
            // therefore leaves the task without an exception, and the results are used.
            Log.w(TAG, ".fetchActiveDeliveryDataFromBackend() fetching all active deliveries failed, retry", e);
            this.monitoring.logErrorEvent(this, MONITORING_URL, e);
            new ErrorTracker(preferenceManager).trackError(e, ".fetchActiveDeliveryDataFromBackend() fetching all active deliveries failed, httpError: " + e.getCode());
            try {
                responseItem = adApi.getDeliveryByObjectBarcode("all");
            } catch (final ApiException e1) {
                this.monitoring.logErrorEvent(this, MONITORING_URL, e1);
                // Only the second failure is stored on the task. That stored exception makes
                // doInBackground skip parsing and saving.
                this.logAndStoreException(e1, ".fetchActiveDeliveryDataFromBackend() retry fetching all active deliveries failed");
                new ErrorTracker(preferenceManager).trackError(e1, ".fetchActiveDeliveryDataFromBackend() retry fetching all active deliveries failed, httpError: " + e1.getCode());
            }
        }
        Log.i(TAG, ".fetchActiveDeliveryDataFromBackend() done");
        // This is null when both attempts threw, which doInBackground treats as a failed fetch.
        return responseItem;
    }

}
