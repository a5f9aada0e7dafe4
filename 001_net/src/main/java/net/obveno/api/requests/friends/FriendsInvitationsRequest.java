package net.obveno.api.requests.friends;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Invitation list
 * <p>
 * Lists all users, you have an outstanding invitation for<br />
 * <b>Parameters</b><br />
 * All parameters in the method signature. No optional parameters.
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 *
 * <pre>
 * {
 * 	 list.summary = "user_id;friendly_name;profile_link;profile_image_link";
 *   list.items = [ // array of user objects
 *      {
 * 		  user_name: &lt;name&gt;,
 * 		  user_id: &lt;user_id&gt;,
 * 		  friendly_name: &lt;user_id&gt;, // e.g. User Vorname Fritz
 * 		  avatar_image_link: &lt;image_link&gt;, //optional
 * 		  profile_url: &lt;profile_link&gt;, //optional. URL of the profile of the user
 *      },
 *      {
 * 		  user_name: &lt;name&gt;,
 * 		  user_id: &lt;user_id&gt;,
 * 		  friendly_name: &lt;user_id&gt;, // e.g. User Vorname Fritz
 * 		  avatar_image_link: &lt;image_link&gt;, // optional
 * 		  profile_url: &lt;profile_link&gt;, // optional. URL of the profile of the user
 *      },
 *   ]
 *
 * }
 * </pre>
 *
 */
public class FriendsInvitationsRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds the GET that lists outstanding invitations; each item in the list carries the fields
	 * named in list.summary, with avatar and profile link optional.
	 */
	public FriendsInvitationsRequest() {
		// The request has no parameters, so it always lists the invitations of whichever user the
		// session belongs to.
		super("GET", "Api/Mobile/V1/Friends", "Invitations", new VZCommonSerializer());
	}

}
