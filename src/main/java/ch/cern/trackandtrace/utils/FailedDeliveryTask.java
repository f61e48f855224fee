/*
 * Reports deliveries to the Qualiac backend as failed, on a background thread, and then marks them
 * failed in local storage. For each id it sends one FAIL record with the shared comment, the user
 * email, a UTC timestamp and the flagged parcels as FAILED; ids missing from storage are skipped.
 * An ApiException stops the task before the local update. Otherwise failDeliveriesByIdAndSave
 * receives the whole array, including any skipped ids.
 */
package ch.cern.trackandtrace.utils;

import android.util.Log;

import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.IHttpLoginErrorHandler;
import ch.cern.trackandtrace.resources.swagger.QualiacRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacDeliveredItemsModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacObjectModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacStatusEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FailedDeliveryTask extends AbstractAsyncTask<Void, Void, Void> {
  private static final String TAG = "CTT_" + FailedDeliveryTask.class.getSimpleName();

  private final DeliveryStorage deliveryStorage;
  private final String[] deliveryIdAr;
  private final String deliveryComment;
  private final PreferenceManager preferenceManager;
  private final BackendMonitoringService monitoring;
  private final String activityName;
  private final IHttpLoginErrorHandler errorHandler;

  private static final String MONITORING_URL = "/deliveredItems/";


  public FailedDeliveryTask(final DeliveryStorage deliveryStorage, String activityName, final String[] deliveryIdAr, final String deliveryComment, final PreferenceManager preferenceManager,
                            final IHttpLoginErrorHandler errorHandler) {
    super();
    this.deliveryStorage = deliveryStorage;
    this.deliveryIdAr = deliveryIdAr;
    this.deliveryComment = deliveryComment;
    this.preferenceManager = preferenceManager;
    this.monitoring = new BackendMonitoringService(preferenceManager);
    this.activityName = activityName;
    this.errorHandler = errorHandler;
  }

  @Override
  protected Void doInBackground(final Void... voids) {

    // One client instance serves every record sent by this task.
    QualiacRestBaseClient client = new QualiacRestBaseClient(preferenceManager, activityName, errorHandler);

    long start = System.currentTimeMillis();

    for(String deliveryId : deliveryIdAr) {
      final QualiacDeliveredItemsModelEntity deliveredItemsModel = new QualiacDeliveredItemsModelEntity();

      deliveredItemsModel.setDeliveryId(deliveryId);
      deliveredItemsModel.setDeliveryStatus(QualiacStatusEntity.FAIL);
      deliveredItemsModel.setUserId(preferenceManager.getEmail());
      deliveredItemsModel.setDeliveryComment(deliveryComment);
      // The formatter is set to UTC so the timestamp does not depend on the device time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.QUALIAC_DATE_TIMESTAMP_FORMAT);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      deliveredItemsModel.setDeliveryDateTime(dateFormat.format(new Date()));

      Delivery deliveryToUpdate = this.deliveryStorage.findDeliveryById(deliveryId);
      // An id unknown to storage is skipped and the loop moves on. The id still remains in the
      // array later passed to failDeliveriesByIdAndSave.
      if(deliveryToUpdate == null){
        continue;
      }

      List<QualiacObjectModelEntity> sentParcels = new ArrayList<>();
      for (Parcel parcelToMark : deliveryToUpdate.getParcels()) {
        // Only parcels flagged by getShouldSubmitToQualiac are sent, each with FAILED status and a
        // null delivery id.
        if(parcelToMark.getShouldSubmitToQualiac()) {
          final QualiacObjectModelEntity object = new QualiacObjectModelEntity();

          object.setCode(parcelToMark.getBarcode());
          object.setStatus(QualiacStatusEntity.FAILED);
          object.setDeliveryId(null);
          sentParcels.add(object);
        }
      }

      try {
        // With no flagged parcel, no request is sent and an error is tracked. The loop continues,
        // and this id is still marked failed locally.
        if(sentParcels.isEmpty()){
          Log.w(TAG, "trying to commit failed delivery with empty parcel list!!!");
          new ErrorTracker(preferenceManager).trackError(new IllegalStateException("should not happen"), "FailDelivery: we should not try to commit empty parcel lists!!! deliveryId: " + deliveryToUpdate.getDeliveryId());
        } else {
          deliveredItemsModel.setObjects(sentParcels);
          client.getApi().sendDeliveredItems(deliveredItemsModel);
        }
      } catch(ApiException e) {
        logAndStoreException(e, ".doInBackground() mark as delivered qualiac error");

        monitoring.logErrorEvent(activityName, MONITORING_URL, e);
        new ErrorTracker(preferenceManager).trackError(e, ".doInBackground() retry failed to call backend, httpError: " + e.getCode());
        // Returning here skips the local update for the whole array, including ids already sent in
        // earlier iterations.
        return null;
      }
    }

    //mark the delivery as failed in the local storage and save it
    this.deliveryStorage.failDeliveriesByIdAndSave(deliveryIdAr);

    long duration = System.currentTimeMillis()-start;
    // As in DeliveredDeliveryTask, a run shorter than the minimum sleeps for the full minimum, not
    // just the remainder. The logged duration excludes that sleep.
    if(duration < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) {
      try {
        Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);
      } catch (InterruptedException e) {
        //do not throw Exception here it's nit worth crashing for a wait
      }
    }
    Log.i(TAG, String.format(".doInBackground() delivery marked as failed, deliveryIdAr: %s, comment: %s, duration: %sms", Arrays.toString(deliveryIdAr), deliveryComment, duration));

    return null;
  }
}
