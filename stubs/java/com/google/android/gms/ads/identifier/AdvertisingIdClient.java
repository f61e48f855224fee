/*
 * Stand-in for the advertising id client of Google Play services. The real client asks the Play
 * services app on the device, which it checks by Google's signature, and that app is on no host
 * here. This plain version makes one id per device instead and keeps it.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives the device's advertising id: a random UUID made on the first call and kept in the app's
 * own shared-preferences file "advertising_id", so every later call returns the same id.
 */
public class AdvertisingIdClient {

    private static final String PREFERENCES_FILE = "advertising_id";
    private static final String KEY_ID = "id";

    private AdvertisingIdClient() {
    }

    /**
     * Blocks like the real client, so call it off the UI thread. Synchronized, so two first calls
     * cannot make two different ids.
     *
     * @throws IOException if the id could not be stored
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit() writes before returning, so the id is on disk once a caller has it.
            if (!preferences.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("failed to store the advertising id");
            }
        }
        return new Info(id);
    }

    /**
     * The advertising id information of the device.
     */
    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        /**
         * @return the advertising id, a UUID string such as "38400000-8cf0-11bd-b23e-10b96e40000d"
         */
        public String getId() {
            return id;
        }
    }
}
