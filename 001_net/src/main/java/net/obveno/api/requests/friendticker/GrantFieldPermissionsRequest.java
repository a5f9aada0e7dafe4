package net.obveno.api.requests.friendticker;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Grant field permissions
 * <p>
 * Grant field permissions for the given consumer and the given vcard id.<br />
 * 401 if user is not logged in <br />
 * 404 if the given vcard id does not exist or is not viewable by the current user <br />
 * 404 if the given consumer id does not exist or is not viewable by the current user <br />
 * 400 if the given requiredFields does not contain fields that are required by the given consumer
 * <p/>
 * <b>Parameters</b><br />
 * All parameters needed to grant field permissions
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response.
 *
 */
public class GrantFieldPermissionsRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a GET that grants vCard fields to a consumer; an unknown or hidden vCard or consumer
	 * id yields 404.
	 */
	public GrantFieldPermissionsRequest(String userID, String vcardId, String consumerId,
			String requiredFieleds) {
		super("GET", "Api/Mobile/V1/Vcard", "GrantFields", new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("vcardId", vcardId);
		setParameter("consumerId", consumerId);
		// The field list is sent under requiredFields exactly as passed; the server answers 400
		// when it lacks any field the consumer requires.
		setParameter("requiredFields", requiredFieleds);
	}
}
