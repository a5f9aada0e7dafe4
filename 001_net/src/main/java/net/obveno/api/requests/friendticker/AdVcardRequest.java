package net.obveno.api.requests.friendticker;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * AddVCard
 * <p>
 * Publishes a vCard for a given user.<br />
 * throws Exception if user is already a friend
 * <p/>
 * <b>Parameters</b><br />
 * All parameters needed to add Vcard
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 *
 * <pre>
 * {
 *   type.description: "Adding vCard was successful"
 * }
 * </pre>
 *
 */
public class AdVcardRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a POST that publishes a vCard; every value is a string, so birthday parts and the
	 * image flag are sent as given without parsing.
	 */
	public AdVcardRequest(String userID, String vcardName, String firstName, String lastName, String birthdayDay,
			String birthdayMonth, String birthdayYear, String gender, String publishProfileImage, String mail,
			String addressTown) {
		super("POST", "Api/Mobile/V1/Vcard", "Add", new VZCommonSerializer());


		// The first three fields are always set, even when null; only the fields after them are
		// skipped on null.
		setParameter("userId", userID);
		setParameter("vcardName", vcardName);
		setParameter("firstName", firstName);

		// the following parameters could be empty
		if (lastName != null) {
			setParameter("lastName", lastName);
		}
		if (birthdayDay != null) {
			setParameter("birthdayDay", birthdayDay);
		}
		if (birthdayMonth != null) {
			setParameter("birthdayMonth", birthdayMonth);
		}
		if (birthdayYear != null) {
			setParameter("birthdayYear", birthdayYear);
		}
		if (gender != null) {
			setParameter("gender", gender);
		}
		if (publishProfileImage != null) {
			setParameter("publishProfileImage", publishProfileImage);
		}
		if (mail != null) {
			// The mail argument goes out under the name email, not mail.
			setParameter("email", mail);
		}
		if (addressTown != null) {
			setParameter("addressTown", addressTown);
		}
	}
}
