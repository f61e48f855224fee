/*
 * Callback that receives the request whose final Qualiac response was 401, 402 or 403.
 */
package ch.cern.trackandtrace.resources.swagger;

import com.squareup.okhttp.Request;

@FunctionalInterface
public interface IHttpLoginErrorHandler {
    void onLoginError(Request request);
}
