package de.melterel.framework.session;

import de.melterel.framework.beans.User;

/**
 * Convenience interface providing a type-safe method to retrieve the current user.
 * Implemented by user-specific session objects.
 *
 */
public interface UserSession extends MelterelSession {
	
	/**
	 * @return Returns the user who is currently logged in or null if no one is logged in.
	 */
	public User getUser();
	
	/**
	 * Returns the stay-logged-in-key that is stored in a cookie on the users computer.
	 */
	public String getRememberKey();

}
