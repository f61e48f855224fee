/*
 * Starts a background refresh of the active-delivery cache and forwards its progress to an
 * optional callback. prefetchActiveDeliveries runs an anonymous subclass of
 * FetchAllActiveDeliveriesWithFileCacheTask with the given minimum cache age. It maps each
 * published progress constant to a step name. After the task ends, it passes the context and the
 * failure message to displayAlertIfErrorInBackground and then signals completion. A null callback
 * simply drops progress and completion.
 */
package ch.cern.trackandtrace.utils;

import android.content.Context;
import android.util.Log;

import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;

public class PrefetchActiveDeliveriesService {
    private static final String TAG = String.format("CTT_%s", PrefetchActiveDeliveriesService.class.getSimpleName());
    private PreferenceManager preferenceManager;
    private DeliveryStorage deliveryStorage;
    private final IHttpLoginErrorHandler errorHandler;
    private Context context;
    private IProgressCallback progressCallback;
    private String loadingFailedMessage;

    public PrefetchActiveDeliveriesService(final PreferenceManager preferenceManager,
                                           final DeliveryStorage deliveryStorage,
                                           final Context context,
                                           final IProgressCallback progressCallback,
                                           final String loadingFailedMessage,
                                           final IHttpLoginErrorHandler errorHandler) {
        this.preferenceManager = preferenceManager;
        this.deliveryStorage = deliveryStorage;
        this.context = context;
        this.progressCallback = progressCallback;
        this.loadingFailedMessage = loadingFailedMessage;
        this.errorHandler = errorHandler;
    }

    /*
        Download active deliveries from backend
     */
    public void prefetchActiveDeliveries(long minRefreshSeconds) {
        // Each call creates and executes a new task, with "Loading" as the activity name for the
        // REST client. minRefreshSeconds becomes the task's maximum cache age. Passing 0 fails the
        // age check for any non-negative cache age, which forces a backend fetch.
        new FetchAllActiveDeliveriesWithFileCacheTask(this.preferenceManager, this.deliveryStorage, "Loading", this.errorHandler) {
            @Override
            protected void onPostExecute(Void response) {
                super.onPostExecute(response);
                Log.i(TAG, ".prefetchActiveDeliveries().onPostExecute()");
                // display error if backend call failed
                this.displayAlertIfErrorInBackground(context, loadingFailedMessage);
                // Completion is signalled after the error check. This also happens when the cache
                // was still valid and no fetch took place.
                setCompletion();
            }

            @Override
            protected void onProgressUpdate(final String... values) {
                super.onProgressUpdate(values);
                if (values.length > 0) {
                    // The strings are compared by reference. This works because the task publishes
                    // these same constant instances. A different string with equal text would
                    // match no branch and report no progress.
                    if (values[0] == FetchAllActiveDeliveriesWithFileCacheTask.PROGRESS_LOADING) {
                        setProgress("loading");
                    } else if (values[0] == FetchAllActiveDeliveriesWithFileCacheTask.PROGRESS_FETCHING) {
                        setProgress("fetching");
                    } else if (values[0] == FetchAllActiveDeliveriesWithFileCacheTask.PROGRESS_PARSING) {
                        setProgress("parsing");
                    } else if (values[0] == FetchAllActiveDeliveriesWithFileCacheTask.PROGRESS_SAVING) {
                        setProgress("saving");
                    }
                }
            }
        }.execute(minRefreshSeconds);
    }

    /**
     * The callback is optional, so a null one turns progress reporting into a no-op.
     */
    private void setProgress(final String progressPart) {
        if(this.progressCallback != null) {
            this.progressCallback.setProgress(progressPart);
        }
    }

    private void setCompletion() {
        if(this.progressCallback != null) {
            this.progressCallback.setCompleted();
        }
    }
}
