/*
 * Stores the app's login session, device identity, backend connection settings, loading vehicle
 * plate, user profile and one HTTP tracing switch as key-value pairs in the shared preferences
 * file "ctt". Each getter reads through the one SharedPreferences handle taken in the constructor.
 * Each setter writes a single key with apply(), which updates the in-memory copy at once and
 * writes to disk in the background, so a get right after a set already sees the new value.
 * Instances opened on the same file name in one process share that data. The REST clients in this
 * package read their base URLs, credentials and token from here when they build their HTTP
 * clients.
 */
package ch.cern.trackandtrace.resources.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static final String TAG = "CTT_" + PreferenceManager.class.getSimpleName();
    /**
     * The key strings are the names stored on disk, so renaming one leaves the old value behind
     * and sends the matching getter back to its default.
     */
    private static final String USERNAME = "CTT_USERNAME";
    private static final String JWT_TOKEN = "CTT_JWT_TOKEN";
    private static final String DEVICEID = "CTT_DEVICE_ID";
    private static final String DEVICEINFO = "CTT_DEVICE_INFO";
    private static final String BACKEND_CONFIG_PREFIX = "CTT_BACKEND_CONFIG";
    private static final String BACKEND_CONFIG_QUALIAC_USER = "CTT_BACKEND_CONFIG_QUALIAC_USER";
    private static final String BACKEND_CONFIG_QUALIAC_PASSWORD = "CTT_BACKEND_CONFIG_QUALIAC_PASSWORD";
    private static final String BACKEND_CONFIG_QUALIAC_BASEURL = "CTT_BACKEND_CONFIG_QUALIAC_BASEURL";
    private static final String BACKEND_CONFIG_ACTIVEDELIVERY_USER = "CTT_BACKEND_CONFIG_ACTIVEDELIVERY_USER";
    private static final String BACKEND_CONFIG_ACTIVEDELIVERY_PASSWORD = "CTT_BACKEND_CONFIG_ACTIVEDELIVERY_PASSWORD";
    private static final String BACKEND_CONFIG_ACTIVEDELIVERY_BASEURL = "CTT_BACKEND_CONFIG_ACTIVEDELIVERY_BASEURL";
    private static final String BACKEND_CONFIG_MAYRIN_LOCATIONID = "CTT_BACKEND_CONFIG_MAYRIN_LOCATIONID";
    private static final String BACKEND_CONFIG_PREVESSIN_LOCATIONID = "CTT_BACKEND_CONFIG_PREVESSIN_LOCATIONID";
    private static final String LOADING_VEHICLE_PLATE = "CTT_LOADING_VEHICLE_LICENSE_PLATE";
    private static final String USER_EMAIL = "CTT_USER_EMAIL";
    private static final String USER_FULL_NAME = "CTT_USER_FULL_NAME";
    private static final String OVERRIDE_ENABLE_HTTP_TRACING = "CTT_BACKEND_CONFIG_OVERRIDE_ENABLE_HTTP_TRACING";

    /**
     * Handle to the "ctt" preferences file, opened once and used by every accessor.
     */
    private SharedPreferences settings;

    public PreferenceManager(Context context) {
        // Private mode, so only this app can read the file, which holds the JWT and backend
        // passwords.
        settings = context.getSharedPreferences("ctt", Context.MODE_PRIVATE);
    }

    public String getUsername() {
        // Returns null, not an empty string, until a username has been stored.
        return settings.getString(USERNAME, null);
    }

    public void setUsername(String value) {
        // Passing null removes the key, so the getter returns its default again.
        settings.edit().putString(USERNAME, value).apply();
    }

    public String getJwtToken() {
        // Null when no token is stored; BackendRestBaseClient checks for null to decide whether to
        // send an Authorization header.
        return settings.getString(JWT_TOKEN, null);
    }

    public void setJwtToken(String value) {
        settings.edit().putString(JWT_TOKEN, value).apply();
    }

    public String getDeviceId() {
        return settings.getString(DEVICEID, null);
    }

    public void setDeviceId(String value) {
        settings.edit().putString(DEVICEID, value).apply();
    }

    public String getDeviceInfo() {
        return settings.getString(DEVICEINFO, null);
    }

    public void setDeviceInfo(String value) {
        settings.edit().putString(DEVICEINFO, value).apply();
    }

    public void setLoadingVehiclePlate(String value) {
        settings.edit().putString(LOADING_VEHICLE_PLATE, value).apply();
    }
    public String getLoadingVehiclePlate() {
        // Empty string when unset, as are the backend settings and the email; the username, token,
        // device fields and location ids default to null instead.
        return settings.getString(LOADING_VEHICLE_PLATE, "");
    }
    public void setBackendConfigQualiacUser(String s) {
        settings.edit().putString(BACKEND_CONFIG_QUALIAC_USER, s).apply();
    }
    public String getBackendConfigQualiacUser() {
        return settings.getString(BACKEND_CONFIG_QUALIAC_USER, "");
    }

    public void setBackendConfigQualiacPassword(String s) {
        settings.edit().putString(BACKEND_CONFIG_QUALIAC_PASSWORD, s).apply();
    }
    public String getBackendConfigQualiacPassword() {
        // Stored as plain text and read each time a Qualiac client builds its Basic header.
        return settings.getString(BACKEND_CONFIG_QUALIAC_PASSWORD, "");
    }

    public void setBackendConfigQualiacBaseUrl(String s) {
        settings.edit().putString(BACKEND_CONFIG_QUALIAC_BASEURL, s).apply();
    }
    public String getBackendConfigQualiacBaseUrl() {
        // When unset, the Qualiac client built from this value gets an empty base path.
        return settings.getString(BACKEND_CONFIG_QUALIAC_BASEURL, "");
    }

    public void setBackendConfigActiveDeliveryUser(String s) {
        settings.edit().putString(BACKEND_CONFIG_ACTIVEDELIVERY_USER, s).apply();
    }
    public String getBackendConfigActiveDeliveryUser() {
        return settings.getString(BACKEND_CONFIG_ACTIVEDELIVERY_USER, "");
    }

    public void setBackendConfigActivedeliveryPassword(String s) {
        settings.edit().putString(BACKEND_CONFIG_ACTIVEDELIVERY_PASSWORD, s).apply();
    }
    public String getBackendConfigActivedeliveryPassword() {
        return settings.getString(BACKEND_CONFIG_ACTIVEDELIVERY_PASSWORD, "");
    }

    public void setBackendConfigActivedeliveryBaseUrl(String s) {
        settings.edit().putString(BACKEND_CONFIG_ACTIVEDELIVERY_BASEURL, s).apply();
    }
    public String getBackendConfigActivedeliveryBaseUrl() {
        return settings.getString(BACKEND_CONFIG_ACTIVEDELIVERY_BASEURL, "");
    }

    public void setBackendConfigMeyrin(String locationId) {
        settings.edit().putString(BACKEND_CONFIG_MAYRIN_LOCATIONID, locationId).apply();
    }
    public String getBackendConfigMeyrin() {
        // Null when no location id has been stored.
        return settings.getString(BACKEND_CONFIG_MAYRIN_LOCATIONID, null);
    }

    public void setBackendConfigPrevessin(String locationId) {
        settings.edit().putString(BACKEND_CONFIG_PREVESSIN_LOCATIONID, locationId).apply();
    }
    public String getBackendConfigPrevessin() {
        return settings.getString(BACKEND_CONFIG_PREVESSIN_LOCATIONID, null);
    }

    public void setEmail(String value) {
        settings.edit().putString(USER_EMAIL, value).apply();
    }
    public String getEmail() {
        return settings.getString(USER_EMAIL, "");
    }

    public void setFullName(String value) {
        settings.edit().putString(USER_FULL_NAME, value).apply();
    }


    public void setOverrideEnableHttpTracing(boolean value) {
        // Stored as a boolean, so the key must be read with getBoolean, as getHttpTracingEnabled
        // does; reading it as a string would fail with a class cast error.
        settings.edit().putBoolean(OVERRIDE_ENABLE_HTTP_TRACING, value).apply();
    }
    public boolean getHttpTracingEnabled() {
        // False when never set; when true, QualiacRestBaseClient tracks successful calls as well
        // as failures.
        return settings.getBoolean(OVERRIDE_ENABLE_HTTP_TRACING, false);
    }
}
