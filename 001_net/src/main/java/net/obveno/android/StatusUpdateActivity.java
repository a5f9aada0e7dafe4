/*
 * Checks that the typed text is not blank, then sends it as a status update through a controller
 * made per send. A progress dialog stays open until one of the callback's three methods closes it.
 * A profile lookup started in onCreate decides later, asynchronously, whether the forward checkbox
 * shows. Only success hides the keyboard and leaves; on an error the text stays for another try.
 */
package net.obveno.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import net.obveno.android.controllers.AddFeedController;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;
import net.obveno.api.client.response.UserProfile;

/**
 * Writes a status update to the own Buschfunk feed. Back in the feed, GrapevineActivity reloads
 * and shows it. Forwarding to Twitter is offered when the profile names a Twitter account.
 */
public class StatusUpdateActivity extends StyledActivity {

	private EditText content;
	private CheckBox tweet;
	/**
	 * Made anew on each send; whichever callback answers dismisses the latest one.
	 */
	private ProgressDialog progressDialog;

	private VZRpcCallback<Feed> addStatusUpdateCallback = new VZRpcCallback<Feed>() {

		public void onSuccess(Feed result) {
			// The dialog closes before the toast and the exit, so it never outlives the screen.
			progressDialog.dismiss();
			Toast.makeText(StatusUpdateActivity.this, R.string.status_updated, Toast.LENGTH_SHORT).show();
			Utils.hideSoftKeyboard(StatusUpdateActivity.this);
			// Leaves only after success; the cancel button leaves without sending.
			goBack();
		}

		// The same error as for the status update of a check-in (FriendTickerDetailsActivity).
		public void onVZServerException(VZServerException e) {
			progressDialog.dismiss();
			ExceptionController.handleException(StatusUpdateActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED);
		}

		public void onRpcException(RpcException e) {
			progressDialog.dismiss();
			ExceptionController.handleRpcException(StatusUpdateActivity.this,
					ExceptionController.ERROR_SEND_MESSAGE_FAILED, e);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_update_activity);

		content = (EditText) findViewById(R.id.et_content);
		tweet = (CheckBox) findViewById(R.id.tweet);

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		ProfileController.getInstance().getMyProfile(this, false, new ProfileController.ProfileControllerCallback() {

			public void onProfileAvailable(UserProfile profile) {
				String twitterAccount = Utils.safeGetString(profile.getContactData(), "twitter");
				// The checkbox shows only for a non-empty account name; an empty one hides it.
				tweet.setVisibility(twitterAccount.length() > 0 ? View.VISIBLE : View.GONE);
			}

			public void onProfileUnavailable() {
			}
		});
	}

	private void send() {
		String text = content.getText().toString();
		// Whitespace-only text counts as empty: "  " trims to "" and is refused with a toast. The
		// untrimmed text is what gets sent.
		if (Utils.isEmpty(text.trim())) {
			Toast.makeText(this, R.string.invalid_status_message, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = new ProgressDialog(this, R.string.progress_updating_microblog);
		progressDialog.show();
		// The controller is built per send with the user ID kept in the settings.
		AddFeedController controller = new AddFeedController(this, new Settings(this).getOmnitureUserID());
		// Passes the fixed false flag and the checkbox state, read at the moment of sending.
		controller.addStatusUpdate(text, false, tweet.isChecked(), addStatusUpdateCallback);
	}
}
