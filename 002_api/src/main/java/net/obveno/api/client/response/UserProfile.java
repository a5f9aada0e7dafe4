/*
 * Holds one user's profile as six separate JSON sections, passed in together through the
 * constructor, on top of the response fields it inherits from VZCommonResponse. The getters return
 * the stored objects directly. getUserID derives the ID from the account section. toString prints
 * each section under its heading from ApiResponseConstants.
 */
package net.obveno.api.client.response;

import org.json.JSONObject;

public class UserProfile extends VZCommonResponse {

	private JSONObject personalData;
	private JSONObject generalData;
	private JSONObject contactData;
	private JSONObject accountData;
	private JSONObject privacyData;
	private JSONObject imagesData;
	private String userID;

	/**
	 * Constructs a new object with all data fields set
	 * 
	 * @param personalData
	 * @param generalData
	 * @param contactData
	 * @param accountData
	 * @param privacyData
	 * @param imagesData
	 */
	public UserProfile(JSONObject personalData, JSONObject generalData, JSONObject contactData, JSONObject accountData, JSONObject privacyData, JSONObject imagesData) {
		// Stores the references as given. A null section later makes toString throw a
		// NullPointerException inside append.
		this.personalData = personalData;
		this.generalData = generalData;
		this.contactData = contactData;
		this.accountData = accountData;
		this.privacyData = privacyData;
		this.imagesData = imagesData;
	}

	public JSONObject getPersonalData() {
		return personalData;
	}

	public JSONObject getGeneralData() {
		return generalData;
	}

	public JSONObject getContactData() {
		return contactData;
	}

	public JSONObject getAccountData() {
		return accountData;
	}

	public JSONObject getPrivacyData() {
		return privacyData;
	}

	public JSONObject getImagesData() {
		return imagesData;
	}

	public String getUserID() {
		// optString returns an empty string when "ids" is missing, so such a profile yields ""
		// rather than null. A null accountData throws a NullPointerException.
		return this.accountData.optString(ApiResponseConstants.AccountData.IDS);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(UserProfile.class.getSimpleName());
		if (null != userID) {
			sb.append(" for user ").append(userID);
		}
		sb.append("\n");
        append(sb, ApiResponseConstants.PERSONAL_DATA, personalData);
        append(sb, ApiResponseConstants.GENERAL_DATA, generalData);
        append(sb, ApiResponseConstants.CONTACT_DATA, contactData);
        append(sb, ApiResponseConstants.ACCOUNT_DATA, accountData);
        append(sb, ApiResponseConstants.PRIVACY_DATA, privacyData);
        append(sb, ApiResponseConstants.IMAGES_DATA, imagesData);
		return sb.toString();
	}

	/**
	 * Writes one line made of the title, a colon, the object's JSON text and a newline; for
	 * example, an empty privacy section gives "privacyData: {}".
	 */
	private static void append(StringBuilder sb, String title, JSONObject data) {
		sb.append(title).append(": ").append(data.toString()).append("\n");
	}
}
