/*
 * Shared constants: the log-tag prefix, bundle and intent keys, date patterns, size and duration
 * limits, and the FlowActivityType enum. That enum links each workflow's backend name to its icon,
 * its screen class, its title and description string resources and an optional preset location id.
 */
package ch.cern.trackandtrace.utils;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.loading.LoadingActivity;
import ch.cern.trackandtrace.pickup.PickupByClientActivity;
import ch.cern.trackandtrace.proofofdelivery.ProofOfDeliveryActivity;
import ch.cern.trackandtrace.reception.ReceptionActivity;

public class Constants {

    /**
     * Prefix for every log tag built in these files, such as those in AbstractAsyncTask and
     * BackendMonitoringService.
     */
    public static final String CTT_ = "CTT_";

    public enum FlowActivityType {

        /**
         * The argument order is backend name, icon, activity class, title resource, location id,
         * description resource; the title resource comes after the class, unlike the field order
         * below.
         */
        ReceptionMeyrin("reception_meyrin", R.drawable.icon_reception_meyrin, ReceptionActivity.class, R.string.activityReceptionMeyrinTitle, "194-R-001", R.string.activityReceptionMeyrinDescription),
        ReceptionPrevessin("reception_prevessin", R.drawable.icon_reception_prevessin, ReceptionActivity.class, R.string.activityReceptionPrevessinTitle, "904-R-005", R.string.activityReceptionPrevessinDescription),
        /**
         * Only the two reception types carry a preset location id; Pickup, PoD and Loading start
         * with null.
         */
        Pickup("pickup_by_client", R.drawable.icon_pickupbyclient, PickupByClientActivity.class, R.string.activityPickupByClientTitle, null, R.string.activityPickupByClientDescription),
        PoD("delivery", R.drawable.icon_proofofdelivery, ProofOfDeliveryActivity.class, R.string.activityProofOfDeliveryTitle, null, R.string.activityProofOfDeliveryDescription),
        Loading("loading", R.drawable.icon_loading, LoadingActivity.class, R.string.activityLoadingTitle, null, R.string.activityLoadingDescription);

        private String backendActivityName;
        private int drawableId;
        private int displayNameId;
        private Class activityClass;
        private String locationId;
        private int descId;

        FlowActivityType(String backendActivityName, int drawableId, Class activityClass, int displayNameId, String locationId, int descId)
        {
            this.backendActivityName = backendActivityName;
            this.drawableId = drawableId;
            this.displayNameId = displayNameId;
            this.activityClass = activityClass;
            this.locationId = locationId;
            this.descId = descId;
        }

        /**
         * retrieve the Flow activity type based on the backendActivityName input
         * @param backendActivityName
         * @return
         */
        public static FlowActivityType getByBackendName(String backendActivityName)
        {
          // A switch on a String throws NullPointerException for null input, while an unknown name
          // falls through and returns null.
          switch (backendActivityName) {
            case "reception_meyrin":
              return ReceptionMeyrin;
            case "reception_prevessin":
              return ReceptionPrevessin;
            case "pickup_by_client":
              return Pickup;
            case "delivery":
              return PoD;
            case "loading":
              return Loading;
          }
          return null;
        }

        /**
         * @return resource id of display name string
         */
        public int getDisplayNameStringId(){
            return displayNameId;
        }

        /**
         * @return resource id of activity icon
         */
        public int getDrawableId(){
            return drawableId;
        }

        /**
         * @return activity class
         */
        public Class getActivityClass(){
            return activityClass;
        }

        /**
         * @return location id or null
         */
        public String getLocationId(){
            return locationId;
        }

        /**
         * Enum constants are process-wide singletons, so this change applies to every user of that
         * constant until it is set again.
         */
        public void setLocationId(String locationId){
            this.locationId = locationId;
        }

        /**
         * @return resource id of activity description string
         */
        public int getDescriptionStringId(){
            return descId;
        }
    }

    public static final String BUNDLE_DELIVERY_BASE_STATE_KEY = "BUNDLE_DELIVERY_BASE_STATE";
    /**
     * Day-month-year with 24-hour time, e.g. the pattern renders as two-digit day, month and
     * four-digit year followed by HH:mm:ss.
     */
    public static final String DATE_TIMESTAMP_FORMAT = "dd-MM-yyyy HH:mm:ss";
    /**
     * ISO-8601 style with milliseconds; the quoted 'Z' is literal text, so the output is UTC only
     * if the formatter's time zone is set to UTC.
     */
    public static final String QUALIAC_DATE_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final int FINALIZE_DELIVERY_DAMAGE_COMMENT_MIN_LENGTH = 10;
    public static final int FINGERPAINT_SIGNATURE_STROKE_WIDTH_DP = 48;
    public static final String BUNDLE_SHOW_SESSION_RENEW_WARNING = "SHOW_SESSION_RENEW_WARNING";
    public static final String INTENT_EXTRA_LOCATION_ID = "INTENT_EXTRA_LOCATION_ID";
    /**
     * Package-private; BackendMonitoringService uses it to cut stack traces, which keeps 199
     * characters.
     */
    static final int MONITORING_STACKTRACE_MAX_LENGTH = 200;
    public static final int DURATION_THRESHOLD_MS = 10000;//tolerated threshold for timestamps - 10 seconds
    public static final int MINIMAL_ASYNC_TASK_DURATION_MS = 1000; //minimal duration for an async task
}
