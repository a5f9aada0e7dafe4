package net.obveno.api.client.exceptions;

/**
 * This exceptions is a wrapper for various exceptions that can occur during an RPC.
 * An error code is provided with each exception to describe its reason
 */
public class RpcException extends Exception {

    /**
     * Generated serial UID
     */
    private static final long serialVersionUID = -1490542686986778275L;

    /**
     * The codes are plain ints with no enum behind them, so callers compare getCode() against
     * these constants and a new code must not reuse a value.
     */
    public static final int CODE_IO_EXCEPTION = 1000;
    public static final int CODE_UNKNOWN_HOST_EXCEPTION = 1001;
    public static final int CODE_MALFORMED_URL_EXCEPTION = 1002;
    public static final int CODE_TIMEOUT_EXCEPTION = 1003;
    public static final int CODE_BAD_JSON_RESPONSE = 1004;

    /**
     * The error code
     */
    private int code;

    /**
     * Constructs a new RpcException with the specified error code and backing exception
     * @param code The error code which describes the wrapped exception
     * @param originalException The original exception that is being wrapped
     */
    public RpcException(int code, Throwable originalException) {
        // The wrapped exception stays reachable through getCause(), so the code only classifies it
        // and does not replace it.
        super(originalException);
        this.code = code;
    }

    /**
     * Gets the error code for this RPC exception
     * @return The error code
     */
    public int getCode() {
        return this.code;
    }
}
