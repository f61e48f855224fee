/*
 * Reports application errors and events to two places: the backend's tracking-event API and App
 * Center. logErrorEvent builds a TrackingEventEntity from the caller's class name, the user and
 * email held by the PreferenceManager, the current time, the URL and a shortened stack trace. It
 * records the error in App Center Crashes and then posts the entity to the backend. logEvent posts
 * caller-supplied data the same way and then sends an App Center Analytics event. Each call builds
 * a new BackendRestBaseClient from the same PreferenceManager and posts on the calling thread.
 */
package ch.cern.trackandtrace.utils;

import android.util.Log;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.TrackingEventEntity;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static ch.cern.trackandtrace.utils.Constants.CTT_;
import static ch.cern.trackandtrace.utils.Constants.MONITORING_STACKTRACE_MAX_LENGTH;

public class BackendMonitoringService {

    /**
     * The tag is built from BackendRestBaseClient's name, so this class's log lines appear under
     * that client's tag.
     */
    private static final String TAG = CTT_ + BackendRestBaseClient.class.getSimpleName();
    /**
     * Upper bound on the data text that logEvent sends to the backend.
     */
    public static final int MAX_DATA_CHAR_COUNT = 2048;
    private final PreferenceManager prefManager;

    public BackendMonitoringService(PreferenceManager prefManager) {
        this.prefManager = prefManager;
    }

    public void logErrorEvent(Object caller, String url, Exception ex) {
        String callerActivityName = caller.getClass().getSimpleName();
        // Names longer than 32 characters become their first 28 characters plus "...", e.g. a
        // 40-character name ends up 31 characters long.
        if (callerActivityName.length() > 32) {
            callerActivityName = callerActivityName.substring(0, 28) + "...";
        }
        Log.i(TAG, ".logErrorEvent() caller: " + callerActivityName);
        BackendRestBaseClient backendRestClient = new BackendRestBaseClient(prefManager);
        TrackingEventEntity trackingEventEntity = new TrackingEventEntity();

        String username = prefManager.getUsername();
        long timestampMillis = System.currentTimeMillis();

        trackingEventEntity.setActivity(callerActivityName);
        trackingEventEntity.setUsername(username);
        trackingEventEntity.setEmail(prefManager.getEmail());
        trackingEventEntity.setTimestampMillis(timestampMillis);
        trackingEventEntity.setUrl(url);
        String stacktrace = "";
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            // Renders the full stack trace into the in-memory StringWriter through the
            // PrintWriter.
            ex.printStackTrace(pw);
            stacktrace = sw.toString();
            if(stacktrace.length()>MONITORING_STACKTRACE_MAX_LENGTH) {
                // Keeps one character fewer than the limit: with the limit of 200, at most 199
                // characters are sent.
                stacktrace = stacktrace.substring(0, MONITORING_STACKTRACE_MAX_LENGTH-1);
            }
        } catch (IOException e) {
            // ignore...
        }
        // Only the stack trace is shortened; the exception message goes in at full length, and
        // this data does not pass through ensureProperDataSize.
        trackingEventEntity.setData( String.format("exception message: '%s', stacktrace:%n%s",ex.getLocalizedMessage(),stacktrace) );

        // Runs before the backend call, so App Center records the error even when the backend post
        // below fails.
        trackErrorInAppCenter(ex, url, callerActivityName, username, timestampMillis);

        try {
            backendRestClient.getApi().createTrackingEvent(trackingEventEntity);
        } catch (ApiException e) {
            Log.e(TAG, ".logErrorEvent() failed", e);
            // A failed monitoring post is reported only to App Center, with the fixed URL
            // "MONITORING_URL", this class as the activity and the original timestamp; it is not
            // sent to the backend again.
            trackErrorInAppCenter(e, "MONITORING_URL", BackendMonitoringService.class.getSimpleName(), username, timestampMillis);
        }
    }

    @Deprecated
    private void trackErrorInAppCenter(Exception ex, String url, String activityName, String username, long timestampMillis) {
        // The map carries the context fields as App Center custom properties, and the error is
        // tracked with an empty attachment list.
        Map<String, String> properties = new HashMap<>();
        properties.put("url", url);
        properties.put("activity", activityName);
        properties.put("username", username);
        properties.put("timestamp", Long.toString(timestampMillis));
        Crashes.trackError(ex, properties, Collections.emptyList());
    }

    public void logEvent(String activityName, String url, String data) {
        // Shortens long activity names with the same 32/28-character rule as logErrorEvent.
        if (activityName.length() > 32) {
            activityName = activityName.substring(0, 28) + "...";
        }
        Log.i(TAG, ".logEvent() activityName: " + activityName);
        BackendRestBaseClient backendRestClient = new BackendRestBaseClient(prefManager);
        TrackingEventEntity trackingEventEntity = new TrackingEventEntity();

        trackingEventEntity.setActivity(activityName);
        trackingEventEntity.setUsername(prefManager.getUsername());
        // The backend receives the data cut to MAX_DATA_CHAR_COUNT, while the Analytics event
        // below receives the full text.
        trackingEventEntity.setData(ensureProperDataSize(data));
        trackingEventEntity.setUrl(url);
        trackingEventEntity.setEmail(prefManager.getEmail());
        trackingEventEntity.setTimestampMillis(System.currentTimeMillis());

        try {
            backendRestClient.getApi().createTrackingEvent(trackingEventEntity);
        } catch (ApiException e) {
            // A failed backend post is only logged; execution continues and the Analytics event is
            // still sent.
            Log.e(TAG, ".logEvent() failed", e);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("url", url);
        properties.put("activity", activityName);
        properties.put("username", prefManager.getUsername());
        properties.put("data", data);
        Analytics.trackEvent("logEvent", properties);
    }

    private String ensureProperDataSize(String data) {
        // A 3000-character string becomes its first 2048 characters; strings of 2048 characters or
        // fewer pass through unchanged.
        return data.length() > MAX_DATA_CHAR_COUNT ? data.substring(0, MAX_DATA_CHAR_COUNT) : data;
    }

}
