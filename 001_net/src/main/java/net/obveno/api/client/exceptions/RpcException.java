package net.obveno.api.client.exceptions;

/**
 * {@link Exception} for RPC failures.
 */
public class RpcException extends Exception {

	/**
	 * Fixed serial version so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = -1490542686986778275L;

	/**
	 * Error code for failures caused by {@link java.io.IOException}.
	 */
	public static final int CODE_IO_EXCEPTION = 1000;

	/**
	 * Error code for failures caused by {@link java.net.UnknownHostException}.
	 */
	public static final int CODE_UNKNOWN_HOST_EXCEPTION = 1001;

	/**
	 * Error code for failures caused by {@link java.net.MalformedURLException}.
	 */
	public static final int CODE_MALFORMED_URL_EXCEPTION = 1002;

	/**
	 * Error code for failures caused by timeout.
	 */
	public static final int CODE_TIMEOUT_EXCEPTION = 1003;

	/**
	 * Error code for failures caused by a response that doesn't seem to be in JSON format.
	 */
	public static final int CODE_BAD_JSON_RESPONSE = 1004;

	/**
	 * Holds one of the CODE_* values; the constructor accepts any int and does not check it
	 * against that set.
	 */
	private int code;

	/**
	 * Constructor for {@link RpcException}.
	 * 
	 * @param code
	 *            Error code ({@code RpcException#CODE_*} utilized)
	 * @param originalException
	 *            the original {@link Throwable}
	 */
	public RpcException(int code, Throwable originalException) {
		// The original failure is kept as the cause, so callers can still reach the underlying
		// exception through getCause() next to the numeric code.
		super(originalException);
		this.code = code;
	}

	/**
	 * @return The error code ({@code RpcException#CODE_*} uses)
	 */
	public int getCode() {
		return code;
	}
}
