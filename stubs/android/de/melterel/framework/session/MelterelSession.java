/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): the session handed to every
 * service call.
 */
package de.melterel.framework.session;

public interface MelterelSession {
}
