/*
 * Combines a picked recipient, a subject and a body into one message sent through the API client,
 * either as a new message or as a reply when a reply id was given. The friend list is fetched once
 * in onCreate and replaces the empty array that the filter searches, so typing before it arrives
 * finds nobody. Each intent rewrites recipient, subject, body and reply id. send checks recipient,
 * subject and body in that order and sends only when all three are filled. Success sets a shared
 * flag and leaves, while a false result or an error stays on the screen.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.FriendsController;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.FriendsAutoCompleteTextView;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a message: a new one to a friend picked by name, a reply (recipient, subject and the
 * replied message's id given) or a forward (subject and quoted text given, recipient picked). The
 * hidden tab is reused, so every intent sets all fields anew.
 */
public class WriteMessageActivity extends StyledActivity {

	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_FULLNAME = "fullname";
	public static final String EXTRA_SUBJECT = "subject";
	public static final String EXTRA_BODY = "body";
	/** -1 for a message that replies to none. */
	public static final String EXTRA_REPLY_MESSAGE_ID = "replyMessageID";

	private FriendsAutoCompleteTextView receiver;
	private EditText subject;
	private EditText content;
	/**
	 * -1 makes send use the writeMessage call without a reply id.
	 */
	private int replyMessageID;

	/**
	 * Starts empty so the filter runs before friends arrive; it is replaced, not merged, when they
	 * do.
	 */
	private JSONArray friends = new JSONArray();
	private JSONAdapter friendsAdapter;
	private ProgressDialog progressDialog;

	/** Friends whose full name contains the typed text. */
	private final Filter friendsFilter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A null constraint becomes "", which every name contains, so all friends are offered.
			String typed = constraint == null ? "" : constraint.toString().toLowerCase();
			JSONArray found = new JSONArray();
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.optJSONObject(i);
				// Entries that are not objects are skipped. Both sides are lower-cased, so typing
				// "AN" matches any full name containing "an" anywhere, not only at its start.
				if (friend != null && friend.optString("android_fullname").toLowerCase().contains(typed)) {
					found.put(friend);
				}
			}
			FilterResults results = new FilterResults();
			results.values = found;
			results.count = found.length();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The matches replace the adapter's items, so the dropdown shows only them.
			friendsAdapter.setItems((JSONArray) results.values);
		}
	};

	private VZRpcCallback<VZCommonResponse> sendCallback = new VZRpcCallback<VZCommonResponse>() {

		@Override
		public void onSuccess(VZCommonResponse result) {
			progressDialog.dismiss();
			// A false result is treated as a failed send and reported with the same error as an
			// exception.
			if (result.getSimpleResultAsBoolean()) {
				Toast.makeText(WriteMessageActivity.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
				// The messages tab reloads its outbox when it is shown again.
				ApplicationState.MESSAGE_WAS_WRITTEN.set();
				Utils.hideSoftKeyboard(WriteMessageActivity.this);
				goBack();
			} else {
				ExceptionController.handleException(WriteMessageActivity.this,
						ExceptionController.ERROR_SEND_MESSAGE_FAILED);
			}
		}

		@Override
		public void onVZServerException(VZServerException e) {
			progressDialog.dismiss();
			ExceptionController.handleException(WriteMessageActivity.this, ExceptionController.ERROR_SEND_MESSAGE_FAILED);
		}

		@Override
		public void onRpcException(RpcException e) {
			progressDialog.dismiss();
			ExceptionController.handleRpcException(WriteMessageActivity.this,
					ExceptionController.ERROR_SEND_MESSAGE_FAILED, e);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_message_activity);

		receiver = (FriendsAutoCompleteTextView) findViewById(R.id.receiver);
		subject = (EditText) findViewById(R.id.subject);
		content = (EditText) findViewById(R.id.et_content);

		friendsAdapter = new JSONAdapter(this, R.layout.user_list_item_minimal, new String[] { "android_fullname" },
				new int[] { JSONAdapter.KEY_TYPE_DEFAULT }, new int[] { R.id.fullname }) {

			@Override
			public Filter getFilter() {
				// The adapter hands out this filter, so the receiver's autocomplete searches the
				// current friends array.
				return friendsFilter;
			}
		};
		receiver.setAdapter(friendsAdapter);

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

		FriendsController.getInstance().getFriends(this, false, new FriendsController.FriendsControllerCallback() {

			public void onFriendsAvailable(JSONArray friendList) {
				// Stored, not shown; the next filtering pass uses it.
				friends = friendList;
			}

			public void onFriendsUnavailable() {
			}
		});

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		String userID = intent.getStringExtra(EXTRA_USERID);
		// Sets the recipient's id and shown name from the extras; either may be absent.
		receiver.setSelectedFriend(userID, intent.getStringExtra(EXTRA_FULLNAME));
		// A given recipient need not be a friend; a typed one must be.
		receiver.setValidationEnabled(userID == null);
		subject.setText(intent.getStringExtra(EXTRA_SUBJECT));
		content.setText(intent.getStringExtra(EXTRA_BODY));
		// -1 when the extra is absent, marking a message that replies to none.
		replyMessageID = intent.getIntExtra(EXTRA_REPLY_MESSAGE_ID, -1);
	}

	private void send() {
		String recipientID = receiver.getSelectedFriendID();
		// The subject is sent trimmed, while the body is checked trimmed but sent as typed.
		String subjectText = subject.getText().toString().trim();
		String body = content.getText().toString();
		// Only the first missing field is reported per tap; e.g. with no recipient and no subject,
		// only the recipient toast shows.
		if (Utils.isEmpty(recipientID)) {
			Toast.makeText(this, R.string.invalid_recipient_message, Toast.LENGTH_SHORT).show();
		} else if (Utils.isEmpty(subjectText)) {
			Toast.makeText(this, R.string.invalid_subject_message, Toast.LENGTH_SHORT).show();
		} else if (Utils.isEmpty(body.trim())) {
			Toast.makeText(this, R.string.invalid_body_message, Toast.LENGTH_SHORT).show();
		} else {
			progressDialog = new ProgressDialog(this, R.string.progress_sending_message);
			progressDialog.show();
			// Exactly one recipient, the selected friend.
			List<String> recipients = Arrays.asList(recipientID);
			VZApiClient client = VZApiClient.getInstance(this);
			// Picks the call by the reply id: -1 sends a new message, any other value sends a
			// reply to that message.
			if (replyMessageID == -1) {
				client.writeMessage(recipients, subjectText, body, sendCallback);
			} else {
				client.writeMessage(recipients, subjectText, body, replyMessageID, sendCallback);
			}
		}
	}
}
