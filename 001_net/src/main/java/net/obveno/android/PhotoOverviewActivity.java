package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.obveno.android.controllers.ProfileController;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.PhotoOverview;
import net.obveno.android.view.RefreshButton;

/**
 * Photos of one user: the albums and the photos the user is linked in, each opening the
 * thumbnails tab. Needs EXTRA_USERID; without it the activity only switches to the home tab.
 */
public class PhotoOverviewActivity extends LoadingActivity implements Activatable {

	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_HEADER_TEXT = "headerText";

	private String userID;

	private RefreshButton refreshButton;
	private PhotoOverview photoOverview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_overview_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A refresh reloads from the current intent, which onNewIntent keeps up to date.
				load(getIntent());
			}
		});

		photoOverview = (PhotoOverview) findViewById(R.id.photo_overview);
		photoOverview.setLoadingIndicator(this);

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stored first, so a later refresh loads this user and not the one before.
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		userID = intent.getStringExtra(EXTRA_USERID);
		if (userID == null) {
			// no user given: switch to the home tab instead
			startActivity(Utils.getTabSwitchIntent("home"));
		} else {
			((TextView) findViewById(R.id.header_text)).setText(intent.getStringExtra(EXTRA_HEADER_TEXT));
			photoOverview.load(userID);
		}
	}

	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
	}

	public void onActivate(boolean isGoingBack) {
		// An upload elsewhere adds a photo to the own mobile album, so the albums are loaded again.
		if (ApplicationState.PHOTO_WAS_UPLOADED_OVERVIEW.checkAndClear() && userID != null) {
			photoOverview.load(userID);
		}
		// Tracked as own profile or someone else's, by comparing userID with the signed-in user.
		Omniture.track(ProfileController.getInstance().isMyUserID(this, userID) ? "MyProfile" : "Profile",
				"Photos", null);
	}

	public void onDeactivate() {
	}

}
