/*
 * Reports errors and diagnostic data to App Center Crashes. Every report carries the deviceId and
 * deviceInfo read from PreferenceManager when the tracker is built. Each track method builds a
 * property map and calls Crashes.trackError with its own exception type: plain errors, exceeded
 * durations, missing camera files, and detailed HTTP failures or traces. The static
 * NetworkCallback, once registered with a ConnectivityManager, keeps the latest default-network
 * events in static strings. trackHttpErrorWithData writes those strings into a connectivity
 * attachment, next to a dump of the stored deliveries and the full request and response text.
 */
package ch.cern.trackandtrace.utils;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import ch.cern.trackandtrace.Application;
import ch.cern.trackandtrace.business.DeliveryStorage;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;

@Deprecated
public class ErrorTracker {

  private static final String TAG = "CTT_" + ErrorTracker.class.getSimpleName();

  /**
   * Maximum length a property value is trimmed to before it is sent to App Center.
   */
  public static final int APP_CENTER_PROP_LIMIT = 125;

  /**
   * Captured once in the constructor, so a tracker keeps the values it saw then even if
   * preferences change later.
   */
  final String deviceId;
  final String deviceInfo;

  public ErrorTracker(PreferenceManager preferences) {
    deviceId = preferences.getDeviceId();
    deviceInfo = preferences.getDeviceInfo();
  }

  public void trackError(Exception e) {
    // Delegates with a null message, which the HashMap stores under "message".
    trackError(e, null);
  }

  public void trackError(Exception e, String msg) {
    Map<String, String> prop = new HashMap<>();
    prop.put("deviceId", deviceId);
    prop.put("deviceInfo", deviceInfo);
    prop.put("message", msg);

    // track error
    Crashes.trackError(e, prop, Collections.<ErrorAttachmentLog>emptyList());
  }

  /**
   * Adds the delivery and barcode counts as strings. The exception message combines the class
   * simple name and the duration; a 5400 ms run of FailedDeliveryTask gives "FailedDeliveryTask
   * duration: 5400".
   */
  public void trackExceedDurationThreshold(Class clazz, String msg, long durationMs, long deliveryCount, long barcodeCount) {
    // track error
    Map<String, String> prop = new HashMap<>();
    prop.put("deviceId", deviceId);
    prop.put("deviceInfo", deviceInfo);
    prop.put("message", msg);
    prop.put("deliveryCount", String.valueOf(deliveryCount));
    prop.put("barcodeCount", String.valueOf(barcodeCount));

    String durationStr = String.valueOf(durationMs);
    prop.put("duration", durationStr);
    Crashes.trackError(new DurationThresholdExceededExcpetion(clazz.getSimpleName() + " duration: " + durationStr), prop, Collections.<ErrorAttachmentLog>emptyList());
  }

  public void trackCameraFileNoLongerExists(String msg, String pathToFile){
    Map<String, String> prop = new HashMap<>();

    // The file system probes run inside a try, so a failure there is recorded under diagErrror and
    // the report is still sent. Each boolean probe is stored as "1" or "0".
    try {
      //try to memorize some metrics about the fs
      prop.put("pathToFile", pathToFile);
      // A null or empty path skips all probes and only pathToFile is kept.
      if(StringUtils.isNotEmpty(pathToFile)) {
        File fileToTest = new File(pathToFile);
        File parentDir = fileToTest.getParentFile();
        if(parentDir != null) {
          prop.put("parentFolder", parentDir.getAbsolutePath());
          prop.put("parentFolderExists", parentDir.exists() ? "1" : "0");
          prop.put("parentFolderCanRead", parentDir.canRead() ? "1" : "0");
          prop.put("parentFolderCanWrite", parentDir.canWrite() ? "1" : "0");
          File[] parentListFiles = parentDir.listFiles();
          // listFiles returns null when the path is not a readable directory; the string "null"
          // records that case.
          prop.put("parentListFilesCount", parentListFiles != null ? String.valueOf(parentListFiles.length) : "null");
          prop.put("fsFreeSpaceBytes", String.valueOf(parentDir.getFreeSpace()));
          prop.put("fsUsableSpaceBytes", String.valueOf(parentDir.getUsableSpace()));
          prop.put("fsTotalSpaceBytes", String.valueOf(parentDir.getTotalSpace()));
        }
        prop.put("fileExists", fileToTest.exists() ? "1" : "0");
        prop.put("fileCanRead", fileToTest.canRead() ? "1" : "0");
        prop.put("fileCanWrite", fileToTest.canWrite() ? "1" : "0");
      }
    } catch(Exception diagEx){
      prop.put("diagErrror", "error during diag: " + diagEx.getLocalizedMessage());
    }


    prop.put("deviceId", deviceId);
    prop.put("deviceInfo", deviceInfo);
    prop.put("message", msg);
    // track error
    Crashes.trackError(new CameraFileNoLongerExistsException(msg), prop, Collections.<ErrorAttachmentLog>emptyList());
  }


  /**
   * isTraceCall picks the reported type: DetailedHttpTrace when true,
   * DetailedHttpErrorException otherwise. It is also recorded as isTraceCall.
   */
  public void trackHttpErrorWithData(final Response response, long requestStartMillis, long requestEndMillis, boolean isTraceCall) {

    Map<String, String> prop = new HashMap<>();

    // The property map is built up step by step. Anything collected before an exception in the try
    // below stays in the report.
    prop.put("isTraceCall", Boolean.toString(isTraceCall));

    prop.put("deviceId", deviceId);
    prop.put("deviceInfo", deviceInfo);
    StringBuilder completeInfo = new StringBuilder();
    try {
      if(response != null){
        Request request = response.request();
        if(request != null){
          // Image endpoints are matched on the uppercased URL and return before anything is
          // reported. For example, a URL containing /damageImage/ uppercases to contain
          // DAMAGEIMAGE.
          if(request.urlString().toUpperCase().contains("DAMAGEIMAGE") ||
              request.urlString().toUpperCase().contains("SIGNIMAGE") ||
              request.urlString().toUpperCase().contains("OPENAREAIMAGE")) {
            //we do not track broken images
            Log.i(TAG, "image request filtered out: " + request.urlString());
            return;
          } else {
            // The content length is given, or the string "null" when there is no body.
            prop.put("req-meta:", String.format("m:%s url:%s len: %s", request.method(), request.url(), request.body()!=null?request.body().contentLength():"null"));
            if(request.body()!=null) {
              // The request body is copied into an okio Buffer and read as UTF-8. The full text
              // goes to the attachment; the property keeps at most APP_CENTER_PROP_LIMIT
              // characters, so a 300-character body keeps its first 125.
              Buffer requestBuffer = new Buffer();
              request.body().writeTo(requestBuffer);
              String reqBody = requestBuffer.readUtf8();
              completeInfo.append("request-body:\n");
              completeInfo.append(reqBody);
              String value = reqBody.length() > ErrorTracker.APP_CENTER_PROP_LIMIT ? reqBody.substring(0, ErrorTracker.APP_CENTER_PROP_LIMIT) : reqBody;
              prop.put("body:", value);
            }
          }
        }
      }
      if(response != null){
        String responseBodyAsStr = "";
        // The length is the character count of the decoded string, taken before trimming.
        Integer responseLength = 0;
        if(response!=null && response.body() != null){
          // Reads a snapshot of the bytes already held in the source buffer, without consuming
          // them. Bytes not yet buffered are not included, and the String is decoded with the
          // platform default charset.
          responseBodyAsStr = new String(response.body().source().buffer().snapshot().toByteArray());
          responseLength = responseBodyAsStr.length();
          completeInfo.append("\nresponse-body:\n");
          completeInfo.append(responseBodyAsStr);
          responseBodyAsStr = responseBodyAsStr.length() > ErrorTracker.APP_CENTER_PROP_LIMIT ? responseBodyAsStr.substring(0, ErrorTracker.APP_CENTER_PROP_LIMIT) : responseBodyAsStr;
          prop.put("resp-length: ", responseLength.toString());
          prop.put("resp-body: ", responseBodyAsStr);
        }
        // Code and timings are recorded whenever a response exists, even without a body.
        prop.put("resp-meta:", String.format("code:%s", response.code()));
        prop.put("resp-start/end-ms: ", String.format("s: %s e: %s", requestStartMillis, requestEndMillis));
        prop.put("resp-duration-ms: ", String.format("%s", requestEndMillis - requestStartMillis));
      }
    } catch(Exception e){
      Log.w(TAG, e);
    }

    Collection <ErrorAttachmentLog> attachments = new ArrayList<>();
    try {
      // Loads a fresh DeliveryStorage from the application context and attaches its toString. A
      // failure drops only this attachment.
      DeliveryStorage deliveryStorage = new DeliveryStorage(Application.appContext());
      deliveryStorage.load(false);
      String deliveryData = deliveryStorage.toString();
      attachments.add(ErrorAttachmentLog.attachmentWithText(deliveryData, "delivery-data.txt"));
    } catch(Exception attachEx){
      Log.w(TAG, attachEx);
    }

    try {
      StringBuilder connectionData = new StringBuilder();
      // Each static string holds the last value seen for that callback kind, and stays empty if
      // that kind never fired.
      connectionData.append("\nconnectivity-avail-network:\n").append(availableNetwork);
      connectionData.append("\n\nconnectivity-lost-network:\n").append(lostNetwork);
      connectionData.append("\n\nconnectivity-capabilities:\n").append(capabilities);
      connectionData.append("\n\nconnectivity-link-props:\n").append(linkProps);

      attachments.add(ErrorAttachmentLog.attachmentWithText(connectionData.toString(), "connectivity-data.txt"));
    } catch(Exception attachEx){
      Log.w(TAG, attachEx);
    }

    // Added unconditionally; the text is empty when the response was null.
    attachments.add(ErrorAttachmentLog.attachmentWithText(completeInfo.toString(), "complete-http-data.txt"));

    // track error
    Crashes.trackError(isTraceCall?new DetailedHttpTrace(""):new DetailedHttpErrorException("detailed http exception"), prop, attachments);
  }

  private String trimToAllowedLength(String value) {
    return StringUtils.isNotEmpty(value) && value.length() > ErrorTracker.APP_CENTER_PROP_LIMIT ? value.substring(0, ErrorTracker.APP_CENTER_PROP_LIMIT) : value;
  }

  /**
   * Non-static inner classes that serve only as distinct exception types for the reports.
   */
  class CameraFileNoLongerExistsException extends Exception {
    public CameraFileNoLongerExistsException(String s) {
      super(s);
    }
  }

  class DurationThresholdExceededExcpetion extends Exception {
    public DurationThresholdExceededExcpetion(String s) {
      super(s);
    }
  }

  /**
   * Keeps the latest default network state so it can be attached to tracked http errors.
   */
  public static ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
    private static final String TAG = "CTT_NetworkCallback";

    @Override
    public void onAvailable(Network network) {
      Log.d(TAG, "The default network is now: " + network);
      // onAvailable and onLost write separate fields, so both can hold a network at the same time;
      // neither clears the other.
      availableNetwork = network.toString();
    }

    @Override
    public void onLost(Network network) {
      Log.d(TAG, "The application no longer has a default network. The last default network was " + network);
      lostNetwork = network.toString();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
      Log.d(TAG, "The default network changed capabilities: " + networkCapabilities);
      capabilities = networkCapabilities.toString();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
      Log.d(TAG, "The default network changed link properties: " + linkProperties);
      linkProps = linkProperties.toString();
    }
  };

  /**
   * Start empty. The callback overwrites them and trackHttpErrorWithData reads them when it builds
   * the connectivity attachment.
   */
  static String availableNetwork = "";
  static String lostNetwork = "";
  static String capabilities = "";
  static String linkProps = "";



  class DetailedHttpErrorException extends Exception {
    public DetailedHttpErrorException(String s) {
      super(s);
    }
  }

  class DetailedHttpTrace extends Exception {
    public DetailedHttpTrace(String s) {
      super(s);
    }
  }
}
