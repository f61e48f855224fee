package ch.cern.trackandtrace.resources.swagger.backend.client;

/**
 * A failed backend call. getCode() is the HTTP status, or 0 when no answer came (the cause then
 * tells why).
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
