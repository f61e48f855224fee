/*
 * Builds one DefaultApi at construction and hands it out through getApi. The HTTP client is fixed
 * to HTTP/1.1 with a 30-second connect timeout and a 2-minute read timeout. The bearer token
 * stored in PreferenceManager, if any, becomes a default Authorization header.
 * setAuthenticationToken later sets that header on the live client and stores the token, so
 * clients built afterwards start with it.
 */
package ch.cern.trackandtrace.resources.swagger;

import android.util.Log;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.api.DefaultApi;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client for the tracking backend at the URL of setting "ctt.backend.url" (a system property,
 * https://tracking.example/api/v1 by default), authenticated with a bearer JWT.
 */
public class BackendRestBaseClient {
    private static final String TAG = "CTT_" + BackendRestBaseClient.class.getSimpleName();
    private final PreferenceManager preferenceManager;

    private final DefaultApi api;

    public DefaultApi getApi() {
        return api;
    }

    public BackendRestBaseClient(PreferenceManager preferenceManager){
        this.preferenceManager = preferenceManager;
        // buildApi reads the stored token, so the preference manager must be assigned before this
        // call.
        this.api = buildApi();
    }

    private DefaultApi buildApi() {
        ApiClient apiClient = new ApiClient();
        String baseUrl = System.getProperty("ctt.backend.url", "https://tracking.example/api/v1");
        OkHttpClient httpClient = new OkHttpClient();

        // Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
        httpClient.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));

        apiClient.setBasePath(baseUrl);
        // Skipped when no token is stored, so requests go out without Authorization until
        // setAuthenticationToken is called.
        if(preferenceManager.getJwtToken() != null){
            apiClient.addDefaultHeader("Authorization", "Bearer "+ preferenceManager.getJwtToken());
        }
        Log.d(TAG, "baseUrl: "+apiClient.getBasePath());

        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        httpClient.setReadTimeout(2, TimeUnit.MINUTES);

        apiClient.setHttpClient(httpClient);
        // Both getters return milliseconds, so this logs 120000ms read and 30000ms connect.
        Log.i(TAG, String.format("rest-client config, read-timeout: %dms, connect-timeout: %dms",
                apiClient.getHttpClient().getReadTimeout(), apiClient.getHttpClient().getConnectTimeout()));

        return new DefaultApi(apiClient);
    }

    private static void logRedacted(String msg){
        String message = msg.replaceAll("\"password\":\".*\"", "\"password\":\"***\"");
        Log.d(TAG, "OkHttp: "+message);
    }

    public void setAuthenticationToken(String token) {
        // Updates the live client at once and persists the token, so this client and any built
        // later both send it.
        api.getApiClient().addDefaultHeader("Authorization", "Bearer "+token);
        preferenceManager.setJwtToken(token);
    }

    private static OkHttpClient makeUnsafe(OkHttpClient baseClient) {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
            }};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            baseClient.setSslSocketFactory(sslContext.getSocketFactory());
            baseClient.setHostnameVerifier((hostname, session) -> true);
            return baseClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
