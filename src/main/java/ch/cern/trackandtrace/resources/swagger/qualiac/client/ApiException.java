package ch.cern.trackandtrace.resources.swagger.qualiac.client;

/**
 * A failed Qualiac call. getCode() is the HTTP status, or 0 when no answer came (the cause then
 * tells why).
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
