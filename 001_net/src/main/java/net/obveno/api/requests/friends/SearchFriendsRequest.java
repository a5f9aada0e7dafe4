package net.obveno.api.requests.friends;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * People Search
 * <p>
 * Searches for a user with a certain user name. Alias for /Search/People
 * <p/>
 * <b>Parameters</b><br />
 * <ul>
 * <li><b>query</b> (for user name)</li>
 * <li><b>limit</b> (number of results per page, max 20)</li>
 * <li><b>offset</b> (starts by 0)</li>
 * </ul>
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 * <p/>
 *
 * <pre>
 * {
 * 	 list.summary = "user_id;friendly_name;profile_link;profile_image_link";
 *   list.items = [ // array of user objects
 *      {
 * 		  user_name: &lt;name&gt;,
 * 		  user_id: &lt;user_id&gt;,
 * 		  friendly_name: &lt;user_id&gt;, // e.g. User Vorname Fritz
 * 		  avatar_image_link: &lt;image_link&gt;, // optional
 * 		  profile_url: &lt;profile_link&gt;, // optional. URL of the profile of the user
 *      },
 *      {
 * 		  user_name: &lt;name&gt;,
 * 		  user_id: &lt;user_id&gt;,
 * 		  friendly_name: &lt;user_id&gt;, // e.g. User Vorname Fritz
 * 		  avatar_image_link: &lt;image_link&gt;, //optional
 * 		  profile_url: &lt;profile_link&gt;, //optional. URL of the profile of the user
 *      },
 *
 *   ]
 *
 * }
 * </pre>
 *
 */
public class SearchFriendsRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a people search paged by limit and offset, with offset counted from 0, so page n of
	 * 20 starts at offset 20*n.
	 */
	public SearchFriendsRequest(String userName, int limit, int offset) {
		super("GET", "Api/Mobile/V1/Search", "People", new VZCommonSerializer());
		// A null name leaves out the query parameter entirely, while an empty string is still sent
		// as query.
		if (userName != null) {
			setParameter("query", userName);
		}
		// Limit and offset are always sent, even when zero or negative; the documented maximum of
		// 20 per page is not enforced here.
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}
}
