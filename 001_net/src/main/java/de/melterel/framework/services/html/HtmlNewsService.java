package de.melterel.framework.services.html;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.session.MelterelSession;

/**
 * The only input is the session, so any language filtering has to come from the session itself.
 */
public interface HtmlNewsService {
	
	/**
	 * Returns all news, which are currently new and where the language
	 * equals the given value
	 * 
	 * @param session
	 * 
	 * @return the news as html for injection
	 * 
	 */
	public String getNews_html(MelterelSession session) throws MelterelServiceException;
}
