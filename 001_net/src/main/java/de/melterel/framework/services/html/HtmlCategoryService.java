package de.melterel.framework.services.html;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

/**
 * Category lookups that return HTML ready to inject; the position-based call also takes a search
 * radius around the coordinate.
 */
public interface HtmlCategoryService {
	
	/**
	 * 
	 * return all category ids with offers around
	 * 
	 * @param session
	 * 
	 * @return html to inject
	 */
	public String getCategoriesWithPosition_html(MelterelSession session, Coordinate c, double radius) throws MelterelServiceException;
	
	/**
	 * 
	 * returns coupons in a category
	 * 
	 * @param session
	 * @param categoryId the category Id
	 * 
	 */
	public String getCategory_html(MelterelSession session, int categoryId) throws MelterelServiceException;
}
