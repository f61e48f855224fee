/*
 * Reports a set of deliveries to the Qualiac backend as successfully delivered, on a background
 * thread, and then marks them delivered in local storage. doInBackground walks deliveryIdAr in
 * order. For each id it first posts the delivered-items record built by transmitDeliveryData, then
 * uploads the damage images, the open-area images and the signature through transmitImageData. A
 * false result from either helper ends the task at once, so local storage is updated only after
 * every id and its files have gone through. Failures are stored through logAndStoreException and
 * reported both to the monitoring service and to ErrorTracker.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DeliveredDeliveryTask extends AbstractAsyncTask<Void, String, Void> {
  private static final String TAG = "CTT_" + DeliveredDeliveryTask.class.getSimpleName();

  /**
   * Progress value published once all remote calls have succeeded, just before the local save.
   */
  public static final String PROGRESS_SAVING = "saving";

  private final DeliveryStorage deliveryStorage;
  private final String[] deliveryIdAr;
  private final PreferenceManager preferenceManager;
  private final String locationComment;
  private final String damageComment;
  /**
   * A null list or a null signatureFile skips that kind of upload; an empty list also sends
   * nothing for that kind.
   */
  private List<File> areaImageList;
  private File signatureFile;
  private final String scannedBadge;
  private final String scannedDoor;
  private List<File> damageImageList;
  private final BackendMonitoringService monitoring;
  private final String activityName;
  private final IHttpLoginErrorHandler errorHandler;

  private enum ImageType {
    AREA, DAMAGE, SIGNATURE;
  }

  /**
   * Path labels handed to logErrorEvent so that a monitoring event shows which of the four calls
   * failed.
   */
  private static final String MONITORING_URL_DELIVERY = "/deliveredItems/";
  private static final String MONITORING_URL_DAMAGE = "/damageImage/";
  private static final String MONITORING_URL_AREA = "/openAreaImage/";
  private static final String MONITORING_URL_SIGNATURE = "/signImage/";


  public DeliveredDeliveryTask(final DeliveryStorage deliveryStorage, String activityName, final String[] deliveryIdAr, final String damageComment, final PreferenceManager preferenceManager,
                               final String locationComment, final List<File> damageImageFileList, List<File> areaImageList, final File signatureFile, String scannedBadge, String scannedDoor,
                               final IHttpLoginErrorHandler errorHandler) {
    super();
    this.deliveryStorage = deliveryStorage;
    this.deliveryIdAr = deliveryIdAr;
    this.preferenceManager = preferenceManager;
    this.damageComment = damageComment;
    this.locationComment = locationComment;
    this.damageImageList = damageImageFileList;
    this.areaImageList = areaImageList;
    this.signatureFile = signatureFile;
    this.scannedBadge = scannedBadge;
    this.scannedDoor = scannedDoor;
    this.monitoring = new BackendMonitoringService(preferenceManager);
    this.activityName = activityName;
    this.errorHandler = errorHandler;
  }

  @Override
  protected Void doInBackground(final Void... voids) {
    // One client instance serves every record post and image upload of this task.
    QualiacRestBaseClient client = new QualiacRestBaseClient(preferenceManager, activityName, errorHandler);

    long start = System.currentTimeMillis();

    // The same damage, area and signature files are uploaded again for every id. For example, two
    // ids, two damage images and one signature give six image uploads plus two record posts.
    for(String deliveryId : deliveryIdAr) {
      Log.d(TAG, ".doInBackground() transmitting deliveryId: " + deliveryId);
      // On failure the task returns before the local save, so the whole deliveryIdAr stays
      // unmarked in storage, including ids already sent in earlier iterations.
      if(!transmitDeliveryData(deliveryId, client)){
        return null;
      }

      // data sent for this delivery ok, proceed with the image data
      if(damageImageList != null) {
        Log.d(TAG, ".doInBackground() transmitting damage image files deliveryId: " + deliveryId);
        for(File damageImageFile : damageImageList) {
          if(!transmitImageData(client, damageImageFile, ImageType.DAMAGE, deliveryId)){
            return null;
          }
        }
      }

      if(areaImageList != null) {
        Log.d(TAG, ".doInBackground() transmitting open area image files deliveryId: " + deliveryId);
        for(File areaImageFile : areaImageList) {
          if(!transmitImageData(client, areaImageFile, ImageType.AREA, deliveryId)){
            return null;
          }
        }
      }
      if(signatureFile != null) {
        Log.d(TAG, ".doInBackground() transmitting signature file deliveryId: " + deliveryId);
        if(!transmitImageData(client, signatureFile, ImageType.SIGNATURE, deliveryId)){
          return null;
        }
      }
    }

    //mark the delivery as delivered in the local storage and save it
    publishProgress(PROGRESS_SAVING);
    // Called once with the whole array, only after all network work for all ids has finished.
    this.deliveryStorage.succeedDeliveriesByIdAndSave(deliveryIdAr);

    long duration = System.currentTimeMillis()-start;
    // If the work took less than Constants.MINIMAL_ASYNC_TASK_DURATION_MS, the thread sleeps for
    // that full minimum rather than the remainder. With a 1000 ms minimum and 300 ms of work, the
    // task lasts about 1300 ms.
    if(duration < Constants.MINIMAL_ASYNC_TASK_DURATION_MS) {
      try {
        Thread.sleep(Constants.MINIMAL_ASYNC_TASK_DURATION_MS);
      } catch (InterruptedException e) {
        //do not throw Exception here it's nit worth crashing for a wait
      }
    }

    // The logged duration was measured before the sleep, so it covers only the network calls and
    // the save.
    Log.i(TAG, String.format(".doInBackground() deliveries marked as delivered, deliveryIdAr: %s, damageComment: %s, locationcComment: %s, scannedBadge: %s, scannedLocation: %s, duration %sms", Arrays.toString(deliveryIdAr), damageComment, locationComment, scannedBadge, scannedDoor, duration));

    return null;
  }

  /**
   * Builds one SUCCESS record holding both comments, the badge, the door, the user email and the
   * current UTC time. Returns false when the id is not in storage or the API throws; true
   * otherwise.
   */
  private boolean transmitDeliveryData(String deliveryId, QualiacRestBaseClient client) {
    final QualiacDeliveredItemsModelEntity deliveredItemsModel = new QualiacDeliveredItemsModelEntity();

    deliveredItemsModel.setDeliveryId(deliveryId);
    deliveredItemsModel.setDamageDescription(damageComment);
    deliveredItemsModel.setOpenAreaDescription(locationComment);
    deliveredItemsModel.setBadgeId(scannedBadge);
    deliveredItemsModel.setLocationId(scannedDoor);
    deliveredItemsModel.setDeliveryStatus(QualiacStatusEntity.SUCCESS);
    deliveredItemsModel.setUserId(preferenceManager.getEmail());
    // A new formatter per call, set to UTC so the sent timestamp does not depend on the device
    // time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.QUALIAC_DATE_TIMESTAMP_FORMAT);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    deliveredItemsModel.setDeliveryDateTime(dateFormat.format(new Date()));

    // An unknown id returns false, which makes doInBackground stop before any local save.
    Delivery deliveryToUpdate = this.deliveryStorage.findDeliveryById(deliveryId);
    if(deliveryToUpdate == null){
      return false;
    }

    List<QualiacObjectModelEntity> sentParcels = new ArrayList<>();
    // Only parcels whose getShouldSubmitToQualiac is true become objects, each with DELIVERED
    // status and a null delivery id. Unflagged parcels are only logged.
    for (Parcel parcelToMark : deliveryToUpdate.getParcels()) {
      if(parcelToMark.getShouldSubmitToQualiac()) {
        Log.i(TAG, String.format("Delivery %s: Parcel %s is marked for submission, submitting to Qualiac", deliveryId, parcelToMark.getBarcode()));
        final QualiacObjectModelEntity object = new QualiacObjectModelEntity();

        object.setCode(parcelToMark.getBarcode());
        object.setStatus(QualiacStatusEntity.DELIVERED);
        object.setDeliveryId(null);
        sentParcels.add(object);
      } else {
        Log.i(TAG, String.format("Delivery %s: Parcel %s is NOT marked for submission, NOT submitting to Qualiac", deliveryId, parcelToMark.getBarcode()));
      }
    }
    deliveredItemsModel.setObjects(sentParcels);


    try {
      // With no flagged parcel, no request is sent and an error is tracked, but the method still
      // returns true. Image uploads and local marking therefore proceed for this id.
      if(sentParcels.isEmpty()){
        Log.w(TAG, "trying to commit successful delivery with empty parcel list!!!");
        new ErrorTracker(preferenceManager).trackError(new IllegalStateException("should not happen"), "SuccessDelivery: we should not try to commit empty parcel lists!!! deliveryId: " + deliveryToUpdate.getDeliveryId());
      } else {
        client.getApi().sendDeliveredItems(deliveredItemsModel);
      }
    } catch(ApiException e) {
      logAndStoreException(e, ".doInBackground() mark as delivered qualiac error");
      monitoring.logErrorEvent(activityName, MONITORING_URL_DELIVERY, e);
      new ErrorTracker(preferenceManager).trackError(e, ".doInBackground() retry mark as delivered qualiac error, httpError: " + e.getCode());
      return false;
    }

    return true;
  }

  /**
   * Picks the endpoint by imageType and returns false on any ApiException except 409.
   */
  private boolean transmitImageData(QualiacRestBaseClient client, File file, ImageType imageType, String deliveryId) {
    String monitoringUrl = "";
    try {

      // monitoringUrl is assigned before each call so that the catch block reports the path of the
      // call that failed.
      switch (imageType){
        case DAMAGE:
          monitoringUrl = MONITORING_URL_DAMAGE;
          client.getApi().sendDamageImage(deliveryId, file);
          break;
        case AREA:
          monitoringUrl = MONITORING_URL_AREA;
          client.getApi().sendOpenAreaImage(deliveryId, file);
          break;
        case SIGNATURE:
          monitoringUrl = MONITORING_URL_SIGNATURE;
          client.getApi().sendSignatureImage(deliveryId, file);
          break;
      }
    } catch(ApiException e) {
      if(409 == e.getCode()) {
        //a 409 response is not treated as a failure
        Log.w(TAG, ".transmitImageData() returned 409, ignoring it");
        // Returning true lets the caller's loop continue with the next file.
        return true;
      }

      logAndStoreException(e, ".transmitImageData() failed to transmit image data");
      monitoring.logErrorEvent(this, monitoringUrl, e);
      new ErrorTracker(preferenceManager).trackError(e, ".transmitImageData() failed to transmit image data, httpError: " + e.getCode());
      return false;
    }

    return true;
  }
}
