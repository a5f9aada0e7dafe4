/*
 * Shows a user's profile: it reads a user ID from the launching intent, asks ProfileController for
 * the profile, and fills a header, an ad-topped list of section labels and five detail panels held
 * as children of a ViewAnimator. Loading goes through load, which skips the request when the ID is
 * unchanged, and then through loadProfile, which hides everything via display(null) and calls
 * display again with the result. Tapping a label switches the animator to that panel, and back
 * returns to the main screen. Each switch is reported through the tracking overloads. Shaking the
 * device while the activity is active opens the gruschel dialog for other users.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.GruschelDialog;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.Animations;
import net.obveno.android.tools.LinkifyText;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.ShakeDetector;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.AdView;
import net.obveno.android.view.ProfileDetails;
import net.obveno.android.view.RefreshButton;
import net.obveno.android.view.UserHeader;
import net.obveno.api.client.response.UserProfile;

import org.json.JSONObject;

public class ProfileActivity extends LoadingActivity implements Activatable,
			ShakeDetector.ShakeDetectorListener {

	public static final String ACTION_VIEW_PROFILE = "net.obveno.android.action.VIEW_PROFILE"; //$NON-NLS-1$
	
	public static final String EXTRA_USERID = "userid"; //$NON-NLS-1$


	/**
	 * Indices passed to viewAnimator.setDisplayedChild, so they must match the child order of the
	 * animator in the layout. MAIN_SCREEN, 0, is the screen holding the list, and the click
	 * handler treats any value above 0 as a detail panel.
	 */
	private static final int MAIN_SCREEN = 0;		
	private static final int ACCOUNT_CHILD = 1;
	private static final int GENERAL_CHILD = 2;
	private static final int PAST_CHILD = 3;
	private static final int CONTACT_CHILD = 4;
	private static final int PERSONAL_CHILD = 5;
	
	/**
	 * Managed-dialog ID handled by onCreateDialog and onPrepareDialog and shown from onShake.
	 */
	private static final int DIALOG_GRUSCHEL = 1;
	
	private static final String TAG = ProfileActivity.class.getSimpleName();
	
	/**
	 * Cleared while a profile loads and set from the privacy data once it arrives; passed on when
	 * opening the pinboard.
	 */
	private boolean pinboardWritable;

	private AdView myAd;
	private RefreshButton refreshButton;
	private TextView headerText;
	private ViewAnimator viewAnimator;
	private UserHeader userHeader;
	private View tabbarHeader;
	private View tabbar;
	private View tabbarFooter;
	private ListView detailsList;

	private ProfileDetails accountDetails;
	private ProfileDetails generalDetails;
	private ProfileDetails pastDetails;
	private ProfileDetails contactDetails;
	private ProfileDetails personalDetails;

	private String userID;
	/**
	 * True when no user ID was given or the controller reports the ID as the signed-in user's. It
	 * hides the header buttons and the invitation, and it picks the site name used for tracking.
	 */
	private boolean isMyOwnProfile;
	/**
	 * Section labels. The same strings fill the list adapter and are compared with the tapped item
	 * to pick a panel, so they must stay distinct from each other.
	 */
	private String labelAccount;
	private String labelGeneral;
	private String labelPast;
	private String labelContact;
	private String labelPersonal;
	private ShakeDetector shakeDetector;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		// A manual refresh tracks the main screen and passes reload true, unlike the false used
		// when a new ID arrives through load.
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendOmnitureTrackRequest((String) null);
				loadProfile(true);
			}
		});
		
		headerText = (TextView) findViewById(R.id.header_text);
		
		viewAnimator = (ViewAnimator) findViewById(R.id.animator);
		// Keeps the first panel from animating in when the activity first shows the animator.
		viewAnimator.setAnimateFirstView(false);

		userHeader = (UserHeader) findViewById(R.id.user_header);
		setupTabs();

		tabbarHeader = findViewById(R.id.tabbar_header);
		tabbar = findViewById(R.id.tabbar);
		tabbarFooter = findViewById(R.id.tabbar_footer);
		detailsList = (ListView) findViewById(R.id.details_list);

		final Resources r = getResources();
		labelAccount = r.getString(R.string.profile_account);
		labelGeneral = r.getString(R.string.profile_general);
		labelPast = r.getString(R.string.profile_past);
		labelContact = r.getString(R.string.profile_contact);
		labelPersonal = r.getString(R.string.profile_personal);
		 
		detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// Position 0 is the ad added as a header view below, so it is skipped. With a
				// header present, the list's adapter wraps the array adapter and getItem still
				// maps positions to labels; for example, position 2 returns the second label.
				if (position != 0) {
					String item = ((Adapter)list.getAdapter()).getItem(position).toString();
					int child = 0;
					
					if (item.equals(labelAccount)) 
						child = ACCOUNT_CHILD;
					else if (item.equals(labelGeneral)) 
						child = GENERAL_CHILD;
					else if (item.equals(labelPast)) 
						child = PAST_CHILD;
					else if (item.equals(labelContact)) 
						child = CONTACT_CHILD;
					else if (item.equals(labelPersonal)) 
						child = PERSONAL_CHILD;
						
					// child stays 0 if the text matches no label, and then nothing switches and
					// nothing is tracked.
					if (child > 0) {
						viewAnimator.setDisplayedChild(child);
	
						sendOmnitureTrackRequest(child);
					} 

				}
			}
		});
		
		myAd = new AdView(this, getClass().getName());
		// Added here, before display calls setAdapter, because older ListView versions accept
		// header views only before an adapter is set.
		detailsList.addHeaderView(myAd);
		
		accountDetails = (ProfileDetails) findViewById(R.id.account);
		accountDetails.setTitle(R.string.profile_account);

		generalDetails = (ProfileDetails) findViewById(R.id.general);
		generalDetails.setTitle(R.string.profile_general);
		
		pastDetails = (ProfileDetails) findViewById(R.id.past);
		pastDetails.setTitle(R.string.profile_past);
		
		contactDetails = (ProfileDetails) findViewById(R.id.contact);
		contactDetails.setTitle(R.string.profile_contact);

		personalDetails = (ProfileDetails) findViewById(R.id.personal);
		personalDetails.setTitle(R.string.profile_personal);

		shakeDetector = new ShakeDetector();
		
		// Runs the first load. userID is still null at this point, so load always fetches.
		load(getIntent());
	}

	private void setupTabs() {
		Button btnPhotos = (Button) findViewById(R.id.btn_photos);
		btnPhotos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayPhotos();
			}
		});
		
		Button btnPinboard = (Button) findViewById(R.id.btn_pinboard);
		btnPinboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayPinboard();
			}
		});
	}

	private void displayPhotos() {
		// headerText holds either the full name or the own-profile title, and it is empty while a
		// profile is loading.
		startActivity(Utils.getMainTabSwitchToPhotosIntent(userID, headerText.getText()));
	}

	private void displayPinboard() {
		startActivity(Utils.getMainTabSwitchToPinboardIntent(userID, headerText.getText(), pinboardWritable));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
		case DIALOG_GRUSCHEL:
			// Created once with an empty name. onPrepareDialog fills in the current user before
			// every show, so a dialog reused after the ID changes still targets the shown user.
			GruschelDialog gruschelDialog = new GruschelDialog(this, userID, ""); 
			result = gruschelDialog;
			gruschelDialog.setListener(new GruschelDialog.GruschelDialogListener() {
				public void onClose(Dialog dialog) {
					// Dismissing through the activity keeps its managed-dialog bookkeeping in step
					// with the dialog.
					dismissDialog(DIALOG_GRUSCHEL);
				}
			});
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_GRUSCHEL:
			GruschelDialog gruschelDialog = (GruschelDialog) dialog;
			gruschelDialog.setUserID(userID);
			gruschelDialog.setFullName(userHeader.getFullName());
			break;
			
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Stored so that later getIntent calls see the new extras, because onNewIntent does not
		// replace the activity's intent by itself.
		setIntent(intent);

		load(intent);
	}
	
	private void load(Intent intent) {
		String newUserID = intent.getStringExtra(EXTRA_USERID);
		
		// Reloads only for a different ID, so a repeated intent for the shown user keeps the
		// current state. While userID is null, as on the first call, any intent loads, including
		// one without the extra.
		if (userID == null || !userID.equals(newUserID)) {
			setUserID(newUserID);
			
			// A missing ID means the own profile. For that case the header title is set now,
			// before the data arrives.
			isMyOwnProfile = userID == null || ProfileController.getInstance().isMyUserID(this, userID); 
			if (isMyOwnProfile)
				headerText.setText(R.string.my_profile);
	
			// Clears the header while loading; the buttons stay visible only for other users.
			setUserHeader(null, null, null, false, false, !isMyOwnProfile);
			
			loadProfile(false);
		}
	}

	private void setUserID(String newUserID) {
		userID = newUserID;
		userHeader.setUserID(userID);
	}
	
	private void setUserHeader(String fullName, String image, String uni, boolean isGruschelnEnalbed, boolean isSendMessageEnabled,
			boolean isButtonsVisible) {
		userHeader.setImage(image);
		userHeader.setFullName(fullName);
		userHeader.setUni(uni);
		userHeader.setButtonGruschelnEnabled(isGruschelnEnalbed);
		userHeader.setButtonSendMessageEnabled(isSendMessageEnabled);
		userHeader.setButtonGruschelnVisible(isButtonsVisible);
		userHeader.setButtonSendMessageVisible(isButtonsVisible);
	}
	
	private void loadProfile(boolean reload) {
		// This incLoading is matched by a decLoading in both callback branches, so the loading
		// count returns to its level whether or not a profile arrives.
		incLoading();
		
		// Hides the content first so that data from a previous user is not shown while the request
		// runs.
		display(null);
		
		ProfileController.getInstance().getProfile(this, userID, reload, new ProfileController.ProfileControllerCallback() {
			public void onProfileAvailable(UserProfile profile) {
				decLoading();
				
				display(profile);
			}
			
			public void onProfileUnavailable() {
				decLoading();
			}
		});
		
		// Returns to the list screen so that a panel left open from the previous profile is not
		// still showing.
		viewAnimator.setDisplayedChild(MAIN_SCREEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open panel only while the list is visible. On the main screen, or
			// during loading when display(null) has hidden the list, back leaves through goBack.
			if (viewAnimator.getDisplayedChild() != MAIN_SCREEN && detailsList.getVisibility() == View.VISIBLE) {
				viewAnimator.setDisplayedChild(MAIN_SCREEN);
	
				sendOmnitureTrackRequest(MAIN_SCREEN);
			} else
				goBack();
			
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

	
	protected void display(UserProfile profile) {
		// A null profile is the loading state: the header is cleared, the content is hidden and
		// pinboard writing is off.
		if (profile == null) {
			setUserHeader(null, null, null, false, false, false);
			
			int invisible = View.INVISIBLE;
			detailsList.setVisibility(invisible);
			tabbarHeader.setVisibility(invisible);
			tabbar.setVisibility(invisible);
			tabbarFooter.setVisibility(invisible);
			userHeader.setVisibility(invisible);
			headerText.setText(null);
			
			pinboardWritable = false;
		} else {
			ArrayList<String> availableDetails = new ArrayList<String>(); 			
			
			JSONObject account = profile.getAccountData();
			// For the own profile, the ID is taken from the account data and replaces the null or
			// intent-supplied value, so the photo, pinboard and dialog actions use that ID.
			if (isMyOwnProfile)
				setUserID(account.optString("ids")); //$NON-NLS-1$
			
			JSONObject general = profile.getGeneralData();
			JSONObject contact = profile.getContactData();
			JSONObject personal = profile.getPersonalData();
			
			boolean isFriend = profile.getAccountData().optBoolean("isFriend"); //$NON-NLS-1$
			if (isFriend || isMyOwnProfile)
				userHeader.setInvitationVisivle(false);
			else
				userHeader.setInvitationVisivle(true);
			
			// Built from firstName and lastName with a space separator. The same value is used for
			// the title, the header and the account panel.
			String fullName = Utils.concat(account, ' ', "firstName", "lastName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			if (isMyOwnProfile)
				headerText.setText(R.string.my_profile);
			else
				headerText.setText(fullName);
				
			setUserHeader(fullName,
					profile.getImagesData().optString("big"), //$NON-NLS-1$
					profile.getGeneralData().optString("uniName"), //$NON-NLS-1$
					profile.getPrivacyData().optBoolean("gruscheln"), //$NON-NLS-1$
					profile.getPrivacyData().optBoolean("messaging"), //$NON-NLS-1$ 
					!isMyOwnProfile);
			
			// account tab
			if (account.length() > 0) {
				// The label and value arrays are parallel, so each label resource needs a value at
				// the same index. A panel's label is listed only if getProfileDataCount is
				// positive after its data is set.
				accountDetails.setProfileData(	
						new int[] {
							R.string.profile_account_name,
							R.string.profile_account_member_since,
							R.string.profile_account_last_updated },  
						new CharSequence[] {
							fullName,
							Utils.formatDate(account, "memberSinceTimestamp", false), //$NON-NLS-1$
							Utils.formatDate(account, "lastUpdateTimestamp", false) //$NON-NLS-1$
						} );
				if (accountDetails.getProfileDataCount() > 0) availableDetails.add(labelAccount);
			}

			// general tab
			if (general.length() > 0) {
				// The first label depends on the account's platform (see getUniLabelResource). The
				// concentration fields are joined with newline separators.
				generalDetails.setProfileData(
						new int[] {
							getUniLabelResource(account.optString("platform")), //$NON-NLS-1$
							R.string.profile_general_status,
							R.string.profile_general_major,
							R.string.profile_general_concentration,
							R.string.profile_general_gender,
							R.string.profile_general_birthday },
						new CharSequence[] {
							general.optString("uniName"), //$NON-NLS-1$
							general.optString("uniStatus"), //$NON-NLS-1$
							general.optString("major"), //$NON-NLS-1$
							Utils.concat(general, '\n', "concentration", "concentration2", "concentration3"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							getSexAsString(this, account.optString("sex")), //$NON-NLS-1$
							general.optString("bdayDate") //$NON-NLS-1$
						} );
				if (generalDetails.getProfileDataCount() > 0) availableDetails.add(labelGeneral);
			}
			
			// past tab
			if (general.length() > 0) {
				// The past panel also reads from the general data, so it is only built when
				// general data is present.
				pastDetails.setProfileData(
						new int[] {
							R.string.profile_past_place,
							R.string.profile_past_country },
						new CharSequence[] {
							new LinkifyText.Maps(Utils.concat(general, ' ', "homeZip", "homeTown")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							general.optString("homeCountry") //$NON-NLS-1$
						} );
				if (pastDetails.getProfileDataCount() > 0) availableDetails.add(labelPast);
			}

			// contact tab
			if (contact.length() > 0) {
					// When realAddress is empty, the place entry is empty even if zip and city
					// exist. Otherwise it reads the address, a newline, and then zip and city.
					String realAddress = Utils.safeGetString(contact, "realAddress"); //$NON-NLS-1$
				contactDetails.setProfileData(
						new int[] {
							R.string.profile_contact_msn,
							R.string.profile_contact_icq,
							R.string.profile_contact_aim,
							R.string.profile_contact_skype,
							R.string.profile_contact_jabber,
							R.string.profile_contact_cell,
							R.string.profile_contact_phone,
							R.string.profile_contact_hostel,
							R.string.profile_contact_room,
							R.string.profile_contact_place,
							R.string.profile_contact_webpage },   
						new CharSequence[] {
							contact.optString("msgrMsn"), //$NON-NLS-1$
							contact.optString("msgrIcq"), //$NON-NLS-1$
							contact.optString("msgrAim"), //$NON-NLS-1$
							contact.optString("msgrSkype"), //$NON-NLS-1$
							contact.optString("msgrJabber"), //$NON-NLS-1$
								new LinkifyText.Phone(contact.optString("handy")), //$NON-NLS-1$
								new LinkifyText.Phone(contact.optString("phone")), //$NON-NLS-1$
							contact.optString("residence"), //$NON-NLS-1$
							contact.optString("room"), //$NON-NLS-1$
							new LinkifyText.Maps(Utils.isEmpty(realAddress) ? 
									"" 
									: realAddress + "\n" + Utils.concat(contact, ' ', "realZip", "realCity")), //$NON-NLS-1$ //$NON-NLS-2$
							new LinkifyText.Web(contact.optString("website")) //$NON-NLS-1$
						} );
				if (contactDetails.getProfileDataCount() > 0) availableDetails.add(labelContact);
			}

			// personal tab
			if (personal.length() > 0) {
				personalDetails.setProfileData(
						new int[] {
							R.string.profile_personal_lookingfor,
							R.string.profile_personal_relationship,
							R.string.profile_personal_poltical,
							R.string.profile_personal_interests,
							R.string.profile_personal_clubs,
							R.string.profile_personal_music,
							R.string.profile_personal_books,
							R.string.profile_personal_movies,
							R.string.profile_personal_quote,
							R.string.profile_personal_about },   
						new CharSequence[] {
							personal.optString("lookingForSet"), //$NON-NLS-1$
							personal.optString("relationship"), //$NON-NLS-1$
							personal.optString("political"), //$NON-NLS-1$
							personal.optString("interests"), //$NON-NLS-1$
							personal.optString("clubs"), //$NON-NLS-1$
							personal.optString("music"), //$NON-NLS-1$
							personal.optString("books"), //$NON-NLS-1$
							personal.optString("movies"), //$NON-NLS-1$
							personal.optString("quote"), //$NON-NLS-1$
							personal.optString("aboutMe") //$NON-NLS-1$
						} );
				if (personalDetails.getProfileDataCount() > 0) availableDetails.add(labelPersonal);
			}
			
			// The adapter holds only panels that received data, in the fixed order account,
			// general, past, contact, personal. For example, a profile with only account and
			// contact data lists two labels.
			detailsList.setAdapter(
					new ArrayAdapter<String>(this, R.layout.list_item_with_more, android.R.id.text1, availableDetails.toArray(new String[availableDetails.size()]))
			);
			
			// A missing pinboard flag counts as writable, because the fallback passed to
			// optBoolean is true.
			pinboardWritable = profile.getPrivacyData().optBoolean("pinboard", true);
			
			// Fades back in the views that display(null) hid; headerText was already set directly
			// above.
			fadeIn();
		}
	}

	/**
	 * A recognised platform string returns its label at once. An empty or unrecognised platform
	 * falls through to the configured network: for example, a NETWORK_ID_SCHUELER setting gives
	 * the school label, and any network other than the two named cases gives the uni label.
	 */
	private int getUniLabelResource(String platform) {
		int labelResource = R.string.profile_general_region;
		
		if (!Utils.isEmpty(platform)) {
			if (platform.equals("meinVZ")) //$NON-NLS-1$
				return R.string.profile_general_region;
			else if (platform.equals("sch\u00fclerVZ")) //$NON-NLS-1$
				return R.string.profile_general_school;
			else if (platform.equals("obveNo")) //$NON-NLS-1$
				return R.string.profile_general_uni;
		}

		// unknown or missing platform: fall back to the configured network
		switch (new Settings(this).getNetwork()) {
		case StyledResources.NETWORK_ID_MEIN: labelResource = R.string.profile_general_region; break;
		case StyledResources.NETWORK_ID_SCHUELER: labelResource = R.string.profile_general_school; break;
		default: labelResource = R.string.profile_general_uni; break;
		}
		
		return labelResource;
	}

	public static String getSexAsString(Context context, String string) {
		// Maps the sex code: "2" gives the male string and "1" the female string. An empty value
		// or any other code gives an empty string.
		return Utils.isEmpty(string) ? 
				""  //$NON-NLS-1$
				: (string.equals("2")? context.getString(R.string.male)
					: string.equals("1") ? context.getString(R.string.female) : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void fadeIn() {
		// All five views get the same value, 750, so they appear together.
		Animations.fadeIn(userHeader, 750);
		Animations.fadeIn(tabbarHeader, 750);
		Animations.fadeIn(tabbar, 750);
		Animations.fadeIn(tabbarFooter, 750);
		Animations.fadeIn(detailsList, 750);
	}

	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
	}
	
	public void onActivate(boolean isGoingBack) {
		// Tracks the main screen on each activation and starts listening for shakes; onDeactivate
		// must undo this registration.
		sendOmnitureTrackRequest((String) null);
		
		shakeDetector.register(this, this);
	}
	
	public void onDeactivate() {
		shakeDetector.unregister(this);
	}

	public void onShake() {
		String fullName = userHeader.getFullName();
		// The name check makes a shake do nothing while display(null) has cleared the header. Own
		// profiles, and users whose gruscheln button is disabled, are also skipped.
		if (fullName != null && !isMyOwnProfile && userHeader.isGruschelnEnabled())
			showDialog(DIALOG_GRUSCHEL);
	}
	
	private void sendOmnitureTrackRequest(String subSection) {
		// Reports the main screen or a subsection under a site name that differs for the own
		// profile.
		Omniture.track(isMyOwnProfile ? "MyProfile" : "Profile", subSection, null); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Maps a panel index to its tracking subsection. MAIN_SCREEN sends no subsection, which
	 * matches the string overload called with null, and unknown indices send nothing.
	 */
	private void sendOmnitureTrackRequest(int child) {
		String site;
		
		if (isMyOwnProfile)
			site = "MyProfile"; //$NON-NLS-1$
		else
			site = "Profile"; //$NON-NLS-1$
		
		switch (child) {
		case GENERAL_CHILD:
			Omniture.track(site, "General", null); //$NON-NLS-1$
			break;
		case ACCOUNT_CHILD:
			Omniture.track(site, "Account", null); //$NON-NLS-1$
			break;
		case PAST_CHILD:
			Omniture.track(site, "Past", null); //$NON-NLS-1$
			break;
		case CONTACT_CHILD:
			Omniture.track(site, "Contact", null); //$NON-NLS-1$
			break;
		case PERSONAL_CHILD:
			Omniture.track(site, "Personal", null); //$NON-NLS-1$
			break;
		case MAIN_SCREEN:
			Omniture.track(site, null, null);
			break;
		default:
			break;
		}
	}
}
