package de.melterel.framework.session;

/**
 * Convenience interface providing a type-safe partner token. Implemented by partner-specific session objects.
 *
 */
public interface PartnerSession extends MelterelSession {

	/**	 
	 * @return returns the token to authenticate users if authentication is enabled.
	 */
	public String getPartnerToken();

}
