package net.obveno.api.client.exceptions;

/**
 * Indicates that an exception has occured at the VZSerializer
 *
 */
public class VZSerializerException extends Exception {

    /**
     * Auto generated, serial UID
     */
    private static final long serialVersionUID = 4187450991171036043L;

    /**
     * Constructs a new VZSerializer exception from the given backing exception
     * @param e The original exception
     */
    public VZSerializerException(Throwable e) {
        // Only wraps a cause, so the message is whatever Exception derives from that cause.
        super(e);
    }
}
