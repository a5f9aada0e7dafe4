/*
 * Carries the six sections of the authorized user's profile as separate JSON objects, on top of
 * the common response fields it inherits. Getters hand back each section as given, getUserID reads
 * the id from the account section, and toString prints every section under its top-level key.
 */
package net.obveno.api.client.response;

import org.json.JSONObject;

/**
 * The complete profile of the authorized user.
 * 
 */
public class UserProfile extends VZCommonResponse {
	
	private JSONObject personalData;
	private JSONObject generalData;
	private JSONObject contactData;
	private JSONObject accountData;
	private JSONObject privacyData;
	private JSONObject imagesData;

	private String userID;

	public UserProfile(JSONObject personalData, JSONObject generalData, JSONObject contactData, JSONObject accountData,
			JSONObject privacyData, JSONObject imagesData) {
		super();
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
		// optString returns an empty string, not null, when the ids key is missing.
		return accountData.optString(ApiResponseConstants.AccountData.IDS);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(UserProfile.class.getSimpleName());
		if (userID != null) {
			sb.append(" for user ").append(userID);
		}
		sb.append("\n");
		// Sections print in the fixed order personal, general, contact, account, privacy, images,
		// one line each.
		append(sb, ApiResponseConstants.PERSONAL_DATA, personalData);
		append(sb, ApiResponseConstants.GENERAL_DATA, generalData);
		append(sb, ApiResponseConstants.CONTACT_DATA, contactData);
		append(sb, ApiResponseConstants.ACCOUNT_DATA, accountData);
		append(sb, ApiResponseConstants.PRIVACY_DATA, privacyData);
		append(sb, ApiResponseConstants.IMAGES_DATA, imagesData);
		
		return sb.toString();
	}
	
	private static void append(final StringBuilder sb, final String title, final JSONObject data) {
		// Each line has the form title: JSON, for example personalData: {...}.
		sb.append(title).append(": ").append(data.toString()).append("\n");
	}
	
}
