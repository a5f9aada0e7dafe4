package de.melterel.framework.services.html;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.session.MelterelSession;

/**
 * Takes the whole session rather than a user id, so whose bookmarks are returned depends on the
 * session passed in.
 */
public interface HtmlBookmarkService {
	
	/**
	 * returns all coupons which the user has bookmarked as a HTML page
	 * 
	 * @return html list with all coupons which the user stored as favorite
	 * 
	 */
	public String getBookmarkedCoupons_html(MelterelSession session) throws MelterelServiceException;
	
}
