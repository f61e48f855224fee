/*
 * Qualiac client for the Active Delivery endpoint: it keeps the retry, logging and error handling
 * of QualiacRestBaseClient and swaps only the base URL and the Basic credentials, both read from
 * the Active Delivery settings.
 */
package ch.cern.trackandtrace.resources.swagger;

import android.util.Base64;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;

public class ActiveDeliveryQualiacRestBaseClient extends QualiacRestBaseClient {
    public ActiveDeliveryQualiacRestBaseClient(PreferenceManager preferenceManager, String activityName, IHttpLoginErrorHandler loginErrorCallBackHandler) {
        super(preferenceManager, activityName, loginErrorCallBackHandler);
        // Runs only after super(...) has built the API, so lines logged during that build still
        // carry the base class tag.
        TAG = "CTT_" + ActiveDeliveryQualiacRestBaseClient.class.getSimpleName();
    }

    @Override
    protected String getBaseUrl() {
        return preferenceManager.getBackendConfigActivedeliveryBaseUrl();
    }

    @Override
    protected String getBasicAuthenticationHeader() {
        return Base64.encodeToString(String.format("%s:%s", preferenceManager.getBackendConfigActiveDeliveryUser(), preferenceManager.getBackendConfigActivedeliveryPassword()).getBytes(), Base64.NO_WRAP);
    }
}
