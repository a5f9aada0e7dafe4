package net.obveno.android.melterel;

import android.text.TextUtils;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.User;
import de.melterel.framework.services.AuthentificationService;
import de.melterel.framework.session.MelterelSession;

import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

/**
 * Set targeting parameters.
 */
public class SetTargetingRequest implements MelterelRequest<Object> {
	
	/**
	 * Age for Schueler.
	 */
	private static final int SCHUELER_DEFAULT_AGE = 10;

	/**
	 * reference to the service of type {@link AuthentificationService}.
	 */
	private AuthentificationService service;
	/**
	 * reference to the session of a given user of type {@link MelterelSession}.
	 */
	private MelterelSession session;
	
	/**
	 * the actual settings as {@link Settings}
	 */
	private Settings settings;
	
	/**
	 * type of targeting as int.
	 */
	private int targeting;
	
	/**
	 * Constructs a request to set targeting parameters.
	 * 
	 * @param service
	 * 		The authentification service.
	 * @param session
	 *      The session of a given user.
	 * @param settings 
	 * 		The actual settings of the user.
	 * @param targeting
	 * 		The targeting type as int.
	 */
	public SetTargetingRequest(AuthentificationService service, MelterelSession session, Settings settings,
			int targeting) {
		this.service = service;
		this.session = session;
		this.settings = settings;
		this.targeting = targeting;
	}

	@Override
	public void execute() throws MelterelServiceException {
		// An empty User is sent whenever no branch sets a field, so targeting values other than
		// -1, 0 and 1 still reach updateUser with nothing set.
		User user = new User();
		
		switch (targeting) {
			case Settings.MELTEREL_TARGETING_UNSET:
			case Settings.MELTEREL_TARGETING_DISABLED:
				// only for schueler:
				if(settings.getNetwork() == StyledResources.NETWORK_ID_SCHUELER) {
					user.setAge(SCHUELER_DEFAULT_AGE); // default for classes
				}
				break;
			case Settings.MELTEREL_TARGETING_ENABLED:
				if(settings.getNetwork() == StyledResources.NETWORK_ID_SCHUELER) {
					user.setAge(SCHUELER_DEFAULT_AGE); // default for classes
				} else {
					String age = settings.getOmnitureAge();
					if (!TextUtils.isEmpty(age)) {
						// Throws NumberFormatException if the stored age is not a plain integer.
						user.setAge(Integer.parseInt(age));
					}
				}

				if (settings.getNetwork() != StyledResources.NETWORK_ID_SCHUELER) {
					String _gender = settings.getOmnitureGender();
					if (!TextUtils.isEmpty(_gender)) {
						// Gender is stored as a string code: "2" maps to MALE and "1" to FEMALE;
						// any other value leaves the gender unset.
						if (_gender.equals("2"))
							user.setGender(User.Gender.MALE);
						else if (_gender.equals("1"))
							user.setGender(User.Gender.FEMALE);
					}
				}
				break;
		}
		
		service.updateUser(session, user);
	}

	@Override
	public Object getResult() {
		// This request has no result; the outcome is only whether execute() throws.
		return null;
	}
	
}
