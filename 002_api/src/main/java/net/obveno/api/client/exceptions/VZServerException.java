package net.obveno.api.client.exceptions;

/**
 * This exception can be thrown when an error on the server-side occurs.
 * A code and message is provided by the server and sent to the client.
 */
public class VZServerException extends Exception {

    /**
     * Generated serial UUID for this class
     */
    private static final long serialVersionUID = 5753440896978576566L;

    /**
     * The server code for this exception
     */
    private String code;

    /**
     * Constructs a new VZServerException with the given data
     * @param message The message sent by the server
     * @param code The code sent by the server
     */
    public VZServerException(String message, String code) {
        // The server code is a String, not an int, so it cannot be compared against the
        // RpcException constants.
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        // The code is only visible here and through getCode(), since getMessage() carries just the
        // server text.
        return this.getClass().getCanonicalName() + ": " + this.getMessage() + " (Code: " + this.code + ")";
    }

    /**
     * Gets the server code for this exception
     * @return The server code
     */
    public String getCode() {
        return code;
    }
}
