package ch.cern.trackandtrace.resources.swagger.backend.client;

/**
 * A failed backend call. getCode() is the HTTP status, or 0 when no answer came (the cause then
 * tells why).
 */
public class ApiException extends Exception {
    private final int code;
    private final String responseBody;

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
        this.responseBody = null;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
