/*
 * A base for AsyncTasks that captures a failure during background work and reports it to the UI
 * afterwards. Subclasses call logAndStoreException from their background code; it logs the
 * failure, with an HTTP code prefix for either client's ApiException, and keeps it in the shared
 * exception field. After the task finishes, a caller passes an activity context to
 * displayAlertIfErrorInBackground. A dialog appears only if an exception was stored:
 * session-expired text for HTTP 401 or 403, otherwise a time-stamped technical message. The method
 * returns whether a dialog was shown.
 */
package ch.cern.trackandtrace.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;

import static ch.cern.trackandtrace.utils.Constants.CTT_;

/**
 * @param <Params>   the type of the parameters sent to the task upon execution.
 * @param <Progress> the type of the progress units published during the background computation.
 * @param <Result>   the type of the result of the background computation.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Built from the runtime subclass name, so each subclass logs under its own tag, e.g. "CTT_"
     * followed by the concrete task's simple name.
     */
    protected String TASK_LOG_TAG = CTT_ + getClass().getSimpleName() ;
    /**
     * Holds only the most recent stored exception; each call to either logAndStoreException
     * overwrites the previous one.
     */
    protected Exception exception;

    protected void logAndStoreException(Exception ex) {
        Log.e(TASK_LOG_TAG, String.format("Exception in async task, msg: '%s', cause: %s",
                getMessageFromException(ex),
                ex.getCause() != null ? ex.getCause().getLocalizedMessage() : "none"
        ), ex);

        this.exception = ex;
    }

    /**
     * Same as the one-argument form, except the caller's text replaces the generic lead-in of the
     * log line.
     */
    protected void logAndStoreException(Exception ex, String msg) {
        Log.e(TASK_LOG_TAG, String.format("%s, msg: '%s', cause: %s",
                msg,
                getMessageFromException(ex),
                ex.getCause() != null ? ex.getCause().getLocalizedMessage() : "none"
        ), ex);

        this.exception = ex;
    }

    /**
     * Prefixes "http-<code> " for both ApiException types, so a 404 reads like "http-404
     * <message>". Any other exception contributes only its localized message.
     */
    private String getMessageFromException(Exception e){
        StringBuilder exceptionMsgStringBuilder = new StringBuilder();
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            exceptionMsgStringBuilder.append(
                    String.format("http-%s ", apiException.getCode())
            );
        } else if (e instanceof ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException) {
            ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException apiException = (ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException) e;
            exceptionMsgStringBuilder.append(
                    String.format("http-%s ", apiException.getCode())
            );
        }
        exceptionMsgStringBuilder.append(e.getLocalizedMessage());
        return exceptionMsgStringBuilder.toString();
    }

    /**
     * @return exception that occurred during processing.
     * <br/>May be null.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @param activityContext Context of the activity that calls this method.
     * @param customTitle title for the alert dialog
     */
    public boolean displayAlertIfErrorInBackground(Context activityContext, String failureMsg, String customTitle) {
        return evaluateErrorShowAlertDialog(activityContext, failureMsg, customTitle);
    }

    public boolean displayAlertIfErrorInBackground(Context activityContext, String failureMsg) {
        // Falls back to the general error title from the string resources when the caller gives no
        // title.
        return evaluateErrorShowAlertDialog(activityContext, failureMsg, activityContext.getString(R.string.alertGeneralErrorTitle));
    }

    private boolean evaluateErrorShowAlertDialog(Context activityContext, String failureMsg, String customTitle) {
        boolean alertDisplayed = false;
        if (getException() != null){
            String exceptionMsg = getMessageFromException(getException());

            // Both 401 and 403 map to the same session-expired text, and the exception's own
            // message is left out of this dialog.
            if (isExceptionSpecificErrorHttpCode(401) || isExceptionSpecificErrorHttpCode(403)) {
                UIHelper.createAlertDialog(
                        activityContext,
                        customTitle,
                        activityContext.getString(R.string.sessionExpired)
                ).show();
            } else {
                // Epoch milliseconds at display time, shown in angle brackets in front of the
                // caller's failure text and the formatted exception message.
                long timestamp = System.currentTimeMillis();
                UIHelper.createAlertDialog(
                        activityContext,
                        customTitle,
                        String.format("<%s>\n%s technical error: '%s'",
                                timestamp, failureMsg, exceptionMsg)
                ).show();
            }
            alertDisplayed = true;
        }
        return alertDisplayed;
    }

    public boolean isExceptionSpecificErrorHttpCode(int expectedHttpErrorCode) {
        // True only when the stored exception is one of the two ApiException types and its code
        // equals the argument. A null exception, or any other exception type, gives false.
        if (((exception instanceof ApiException) && (((ApiException) exception).getCode()) == expectedHttpErrorCode) ||
                ((exception instanceof ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException) && ((ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException) exception).getCode() == expectedHttpErrorCode)) {
            Log.i(TASK_LOG_TAG, ".isExceptionHttpCode403Error() detected http error 403");
            return true;
        }
        return false;
    }
}
