package de.melterel.framework.services.html;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.User;
import de.melterel.framework.session.Coordinate;

import java.util.Locale;

/**
 * Every method returns a rendered HTML string instead of a bean, and failures surface as
 * MelterelServiceException.
 */
public interface HtmlAuthentificationService {
	
	/**
	 * Trys to login the user with his facebook data. <br/>
	 * If he isn't already registered, we'll try to register him with the <br/>
	 * information we have from facebook.
	 * 
	 * @param facebookToken
	 * @return User as HTML
	 * @throws MelterelServiceException
	 */
	public String loginByFacebookId_html(String facebookToken, String name, User.Gender gender, String birthDate, int cityId) throws MelterelServiceException;
	
	/**
	 * Trys to login the user with the Email and Password.
	 * 
	 * @param email
	 * @param password
	 * @return The user as HTML
	 * @throws MelterelServiceException
	 */
	public String login_html(String email, String password) throws MelterelServiceException;
	
	/**
	 * Registers a new user.
	 * 
	 * @param email
	 * @return The user as HTML
	 * @throws MelterelServiceException
	 */
	public String registerNewUser_html(Coordinate location, String name, int cityId, User.Gender gender, 
			Locale locale, String email, int agerange)
			throws MelterelServiceException;
}
