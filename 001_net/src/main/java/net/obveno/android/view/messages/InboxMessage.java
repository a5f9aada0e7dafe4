/*
 * Shows one inbox message and offers profile, reply, forward and delete actions for it. display
 * stores the JSON message, fills the sender, subject, avatar and body views, and requests that
 * message from the server, then reports onInboxMessageUpdated to the listener on success. Every
 * button handler reads the stored message, so display must run before any button is used. Delete
 * goes through a confirmation dialog and a progress dialog, and the listener hears of it only when
 * the server reports success. Reply and forward start a write-message screen with prefilled
 * fields, and forward first fetches the user's own profile.
 */
package net.obveno.android.view.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.obveno.android.R;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONObject;

public class InboxMessage extends LinearLayout {

	private TextView	tvFrom;
	private TextView	tvSubject;
	private ImageView	ivAvatar;
	private TextView	tvContent;
	private ConfirmationDialog confirmationDialog;
	/**
	 * Set by display and read at click time by every action.
	 */
	private JSONObject message;
	private InboxMessageListener listener;

	public InboxMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InboxMessage(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);

		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.inbox_message, this, true);

		tvFrom = (TextView) findViewById(R.id.from);
		tvSubject = (TextView) findViewById(R.id.subject);
		ivAvatar = (ImageView) findViewById(R.id.avatar);
		tvContent = (TextView) findViewById(R.id.content);

		View btnMore = findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the profile of the sender, taken from the message's userId.
				getContext().startActivity(
						Utils.getViewProfileInTabIntent(message.optString("userId")));
			}
		});

		View btnReply = findViewById(R.id.btn_reply);
		btnReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reply(message);
				sendOmnitureTrackRequest("ReplyMessage");
			}
		});

		View btnForward = findViewById(R.id.btn_forward);
		btnForward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forward(message);
				sendOmnitureTrackRequest("ForwardMessageInbox");
			}
		});

		View btnDelete = findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting happens only through the dialog's confirm handler.
				confirmationDialog.show();
			}
		});

		// Built once in init, its confirm handler reads the message field when tapped, so it
		// deletes whichever message is displayed at that moment.
		confirmationDialog = new ConfirmationDialog(getContext(), R.string.message_delete,
				new StyledResources(getContext()).getStringId("message_confirm_delete"), new OnClickListener() {
					@Override
					public void onClick(View v) {
						delete(message);
						sendOmnitureTrackRequest("DeleteInbox");							
					}
				});

	}

	public void setListener(InboxMessageListener listener) {
		this.listener = listener;
	}

	protected void delete(final JSONObject message) {
		Context context = getContext();
		final ProgressDialog progressDialog = new ProgressDialog(context, R.string.progress_deleting_message);
		progressDialog.show();

		// messageId is read as a string and parsed, so it must hold a decimal integer.
		int messageID = Integer.valueOf(message.optString("messageId"));

		VZApiClient.getInstance(context).deleteInboxMessage(
				messageID, new VZRpcCallback<VZCommonResponse>() {

					@Override
					public void onSuccess(VZCommonResponse result) {
						progressDialog.dismiss();

						// The server's simple result, read as a boolean, decides between the
						// success toast and the delete error.
						boolean ok = result.getSimpleResultAsBoolean();

						if (ok) {
							Toast toast = Toast.makeText(getContext(), R.string.message_deleted, Toast.LENGTH_SHORT);
							toast.show();

							if (listener != null) {
								listener.onInboxMessageDeleted(message);
							}
						} else {
							ExceptionController.handleException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED);
						}
					}

					@Override
					public void onRpcException(RpcException e) {
						progressDialog.dismiss();
						ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED, e);
					}

					@Override
					public void onVZServerException(VZServerException e) {
						progressDialog.dismiss();
						ExceptionController.handleException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED);
					}
				});
	}

	/**
	 * Prefills the recipient with the sender's id and name and derives the subject from the title.
	 * It also passes the original messageId, whereas forward passes -1 and no recipient.
	 */
	protected void reply(JSONObject message) {
		Context context = getContext();
		String userID = message.optString("userId");
		String userFullname = message.optString("android_fullname");
		String subject = Utils.getMessageReplySubject(message.optString("title"));
		int msgID = message.optInt("messageId");
		context.startActivity(Utils.getWriteMessageInTabIntent(context, userID, userFullname, subject, null, msgID));
	}

	protected void forward(final JSONObject message) {
		ProfileController controller = ProfileController.getInstance();
		// The forwarded body needs the user's own name, so the profile is fetched first. If it is
		// unavailable, nothing happens.
		controller.getMyProfile(getContext(), false, new ProfileController.ProfileControllerCallback() {

			@Override
			public void onProfileUnavailable() {
			}

			@Override
			public void onProfileAvailable(UserProfile profile) {
				Context context = getContext();
				String subject = Utils.getMessageForwardSubject(message.optString("title"));
				String sender = message.optString("android_fullname");
				Date created = Utils.toDate(message, "createTime");
				// Joins firstName and lastName from the account data with a space.
				String myName = Utils.concat(profile.getAccountData(), ' ', "firstName", "lastName");
				String body = Utils.getMessageForwardBody(sender, created, myName, message.optString("content"));
				context.startActivity(Utils.getWriteMessageInTabIntent(context, null, null, subject, body, -1));				
			}
		});
	}

	public void display(final JSONObject message) {
		this.message = message;
		Context context = getContext();
		Utils.setImage(context, ivAvatar, message.optString("imageUrl"));
		// The heading uses the message's firstName and lastName, while reply and forward use
		// android_fullname.
		tvFrom.setText(Utils.concat(message, ' ', "firstName", "lastName"));
		tvSubject.setText(message.optString("title"));
		// Removes carriage returns, so "\r\n" line ends show as single line breaks.
		tvContent.setText(message.optString("content").replaceAll("\r", ""));
		
		int messageId = Integer.valueOf(message.optString("messageId").toString());
		// The response body is not read. On success the listener only receives the same JSON that
		// was displayed.
		VZApiClient.getInstance(context).getInboxMessage(messageId, new VZRpcCallback<VZCommonResponse>() {

			@Override
			public void onSuccess(VZCommonResponse result) {
				if (listener != null) listener.onInboxMessageUpdated(message);			
			}

			@Override
			public void onRpcException(RpcException e) {
				ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED, e);
			}

			@Override
			public void onVZServerException(VZServerException e) {
				ExceptionController.handleException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED);
			}

		});
	}

	/**
	 * Notified after a confirmed delete and after the message was fetched again in display.
	 */
	public static interface InboxMessageListener
	{
		void onInboxMessageDeleted(JSONObject message);

		void onInboxMessageUpdated(JSONObject message);
	}

	private void sendOmnitureTrackRequest(String subSection)
	{
		Omniture.track("Messages", subSection, null);
	}

}
