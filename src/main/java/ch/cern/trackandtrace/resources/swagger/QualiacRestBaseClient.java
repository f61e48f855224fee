/*
 * Builds a Qualiac REST API client whose base URL and Basic credentials come from
 * PreferenceManager. Its OkHttp chain logs each call to a monitoring service, retries unsuccessful
 * calls and reports the outcome. A request passes first through the logging interceptor and then
 * through the retry interceptor, which repeats it up to three times until a 2xx response arrives.
 * Final 401, 402 and 403 responses go to the login-error callback, while other failures, and
 * successes when tracing is on, go to ErrorTracker. Subclasses change the endpoint by overriding
 * getBaseUrl and getBasicAuthenticationHeader, both called once during construction.
 */
package ch.cern.trackandtrace.resources.swagger;

import android.util.Base64;
import android.util.Log;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiClient;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.api.DefaultApi;
import ch.cern.trackandtrace.utils.BackendMonitoringService;
import ch.cern.trackandtrace.utils.ErrorTracker;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class QualiacRestBaseClient {
    /**
     * Counts total attempts, not extra retries: 3 means at most three calls to proceed per
     * request.
     */
    private static final int RETRY_LIMIT = 3;
    private IHttpLoginErrorHandler loginErrorCallBackHandler = null;

    protected PreferenceManager preferenceManager = null;


    /**
     * Not final, so a subclass can replace the tag after construction.
     */
    protected String TAG = "CTT_" + QualiacRestBaseClient.class.getSimpleName();

    private final String activityName;

    protected final DefaultApi api;


    public QualiacRestBaseClient(PreferenceManager preferenceManager, String activityName, IHttpLoginErrorHandler loginErrorCallBackHandler){
        this.preferenceManager = preferenceManager;
        // buildApi runs before activityName and the callback are assigned; the interceptors read
        // them only when a request runs. The retry interceptor field is already set by this point,
        // because field initializers run before the constructor body.
        this.api = buildApi();
        this.activityName = activityName;
        this.loginErrorCallBackHandler = loginErrorCallBackHandler;
    }

    /**
     * Called from buildApi inside the constructor, so an override must not depend on the
     * subclass's own fields.
     */
    protected String getBaseUrl(){
        return preferenceManager.getBackendConfigQualiacBaseUrl();
    }

    protected String getBasicAuthenticationHeader(){
        // Base64 of "user:password" with NO_WRAP, so no line break ends up in the header; user a
        // and password b give YTpi.
        return Base64.encodeToString(String.format("%s:%s", preferenceManager.getBackendConfigQualiacUser(), preferenceManager.getBackendConfigQualiacPassword()).getBytes(), Base64.NO_WRAP);
    }

    private DefaultApi buildApi() {
        ApiClient apiClient = new ApiClient();

        OkHttpClient httpClient = new OkHttpClient();
        String baseUrl = getBaseUrl();

        Log.i(TAG, "setting qualiac URL dynamically from backend config");


        apiClient.setBasePath(baseUrl);
        // The header is computed once here, so later changes to the stored credentials take effect
        // only in a newly built client.
        apiClient.addDefaultHeader("Authorization", "Basic "+getBasicAuthenticationHeader());
        Log.d(TAG, String.format("qualiac configuration url: %s, authorization header: %s", baseUrl, "***"));
        httpClient.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));

        Log.d(TAG, "baseUrl: "+apiClient.getBasePath());

        Log.i(TAG, "enabling monitoring log interceptor");
        // Copied into a local so the logging lambda passes the same base path with every line.
        String basePath = apiClient.getBasePath();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
            // The pattern is greedy, so everything from the password key to the last quote on the
            // line is replaced: {"password":"x","u":"y"} becomes {"password":"***"}.
            String redactedMessage = message.replaceAll("\"password\":\".*\"", "\"password\":\"***\"");
            // A new monitoring service is created for each log line and tagged with the activity
            // name given to the constructor.
            new BackendMonitoringService(preferenceManager).logEvent(activityName, basePath, redactedMessage);
        });
        // Added before the retry interceptor, so it wraps that interceptor and logs the request
        // once and the final response once, not each attempt.
        httpClient.interceptors().add(logging);
        // BASIC passes on only request and response lines, so headers (including Authorization)
        // and bodies are not logged.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // OkHttp's own connection-level retry, separate from the retry interceptor below.
        httpClient.setRetryOnConnectionFailure(true);


        // Add the retry interceptor to the OkHttpClient
        httpClient.interceptors().add(retryAndErrorHandlerInterceptor);


        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        httpClient.setReadTimeout(2, TimeUnit.MINUTES);

        apiClient.setHttpClient(httpClient);
        Log.i(TAG, String.format("rest-client config, read-timeout: %dms, connect-timeout: %dms",
                apiClient.getHttpClient().getReadTimeout(), apiClient.getHttpClient().getConnectTimeout()));

        return new DefaultApi(apiClient);
    }

    private Interceptor retryAndErrorHandlerInterceptor = (chain) -> {
        Request request = chain.request();
        Response response = null;
        Exception lastException = null;
        int tryCount = 0;

        // Both are overwritten on every attempt, so the times passed to ErrorTracker cover only
        // the last attempt.
        long backendCallStartTimeMillis = 0l;
        long backendCallEndTimeMillis = 0l;

        // Loops while no response has arrived or the last one was not 2xx. For example, 500, 500,
        // 200 makes three calls and returns the 200, while three 500s return the third 500.
        while (tryCount < RETRY_LIMIT && (response == null || !response.isSuccessful())) {
            try {
                backendCallStartTimeMillis = System.currentTimeMillis();
                Response nextResponse = chain.proceed(request);
                // The earlier unsuccessful response is replaced: closing its body frees its connection.
                if (response != null) response.body().close();
                response = nextResponse;
                Log.w(TAG, String.format("OkHttp-Retry[%s-%s], response-code: %s, request: %s",
                        request.hashCode(), tryCount, response.code(), request));

            } catch (Exception e) {
                // An exception after an earlier response keeps that response; only the last
                // exception is kept, for the case where no attempt answered.
                lastException = e;
                Log.w(TAG, String.format("OkHttp-Retry[%s-%s], error: %s, request: %s",
                        request.hashCode(), tryCount, e.getLocalizedMessage(), request));
            } finally {
                backendCallEndTimeMillis = System.currentTimeMillis();
                // In finally, so an attempt that threw still counts toward the limit.
                tryCount++;
            }
        }

        // With a null callback, 401 to 403 fall through to the failure tracking below.
        if(response != null && (response.code()==401 ||response.code()==402||response.code()==403) && loginErrorCallBackHandler !=null) {
            Log.w(TAG, String.format("OkHttp-Retry[%s-%s] response-code 401|402|403, calling loginErrorCallBackHandler", request.hashCode(), tryCount));
            // The response is still returned to the caller after the callback.
            loginErrorCallBackHandler.onLoginError(request);
        } else if(response != null) {
            // failures are always tracked, successful calls only when HTTP tracing is enabled
            if(response.isSuccessful()) {
                Log.i(TAG, "request successful code: " + response.code());
                if(this.preferenceManager.getHttpTracingEnabled() == true) {
                    Log.i(TAG, "http tracing is enabled");
                    new ErrorTracker(this.preferenceManager).trackHttpErrorWithData(response, backendCallStartTimeMillis, backendCallEndTimeMillis, true);
                }
            } else {
                new ErrorTracker(this.preferenceManager).trackHttpErrorWithData(response, backendCallStartTimeMillis, backendCallEndTimeMillis, false);
                Log.e(TAG, "request failed code: " + response.code());
            }
        }

        if (response == null) {
            // Reached only when all three attempts threw; the last exception becomes the cause.
            throw new IOException(lastException);
        }
        return response;
    };
    private void logOkHttpMessage(String msg){
        Log.d(TAG, "OkHttp: "+msg);
    }

    public DefaultApi getApi() {
        return api;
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
