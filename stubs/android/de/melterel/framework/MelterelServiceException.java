/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): the error its services throw.
 */
package de.melterel.framework;

public class MelterelServiceException extends Exception {

    public MelterelServiceException(String message) {
        super(message);
    }
}
