package ch.cern.trackandtrace.resources.swagger.qualiac.client;

/**
 * A failed Qualiac call. getCode() is the HTTP status, or 0 when no answer came (the cause then
 * tells why).
 */
public class ApiException extends Exception {
    private final int code;
    private final String responseBody;

    public ApiException(int code, String message, String responseBody, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
