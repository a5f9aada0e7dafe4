/*
 * Shows one sent message and offers to forward or delete it. display must be called first, because
 * both button handlers read the message field it stores. Delete asks for confirmation, shows a
 * progress dialog while the API call runs, and on a true result shows a toast and notifies the
 * listener. Forward first fetches the user's own profile, then builds a forward subject and body
 * and starts the write-message screen.
 */
package net.obveno.android.view.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class OutboxMessage
        extends LinearLayout
{
	/**
	 * Null until display is called; the forward and confirm handlers read it at click time.
	 */
	private JSONObject message;
	private TextView tvRecipients;
	private TextView tvSubject;
	private TextView tvContent;
	private ConfirmationDialog confirmationDialog;
	private OutboxMessageListener listener;

	public interface OutboxMessageListener {
		void onOutboxMessageDeleted(JSONObject msg);
	}

	public OutboxMessage(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public OutboxMessage(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);

		Context context = getContext();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.outbox_message, this, true);

		tvRecipients = (TextView) findViewById(R.id.recipients);
		tvSubject = (TextView) findViewById(R.id.subject);
		tvContent = (TextView) findViewById(R.id.content);

		View btnForward = findViewById(R.id.btn_forward);
		btnForward.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				forward(message);
				
				sendOmnitureTrackRequest("ForwardMessageOutbox");
			}
		});

		View btnDelete = findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmationDialog.show();
			}
		});
		
		// The confirm handler reads the message field when it is clicked, so it deletes whatever
		// message display set last.
		confirmationDialog = new ConfirmationDialog(
				context, 
				R.string.message_delete, 
				new StyledResources(context).getStringId("message_confirm_delete"),
				new View.OnClickListener(){

					public void onClick(View v) {
						delete(message);
						
						sendOmnitureTrackRequest("DeleteOutbox");
					}
				});
	}

	public void setListener(OutboxMessageListener listener) {
	    this.listener = listener;
    }

	protected void delete(final JSONObject message) {
		final Context context = getContext();
		
		//show progress dialog
		final ProgressDialog progressDialog = new ProgressDialog(context, R.string.progress_deleting_message);
		progressDialog.show();

		// optInt yields 0 when messageId is missing or not numeric.
		int messageID = message.optInt("messageId");

		VZApiClient client = VZApiClient.getInstance(context);
		client.deleteOutboxMessage(messageID, new VZRpcCallback<VZCommonResponse>(){
			public void onRpcException(RpcException e) {
				
				// The progress dialog is dismissed in each of the three callbacks, so it closes
				// whether the call succeeds or fails.
				progressDialog.dismiss();
				ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED, e);
			}

			public void onSuccess(VZCommonResponse result) {
				progressDialog.dismiss();
				
				// A call can succeed yet report a false result; that case gets the same error
				// handling as a server exception.
				boolean ok = result.getSimpleResultAsBoolean();
				if (ok) {
					
					//show success visually
					Toast.makeText(getContext(), R.string.message_deleted, Toast.LENGTH_SHORT).show();
					// The owner is told only after the server confirms the deletion, so it can
					// then drop the message from its list.
					if (listener != null) {
						listener.onOutboxMessageDeleted(message);
					}
				}
				else {
					ExceptionController.handleException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED);
				}
			}

			public void onVZServerException(VZServerException e) {
				progressDialog.dismiss();
				ExceptionController.handleException(getContext(), ExceptionController.ERROR_DELETE_MESSAGE_FAILED);
			}});
	}

	protected void forward(final JSONObject message) {
		ProfileController controller = ProfileController.getInstance();
        controller.getMyProfile(getContext(), false, new ProfileController.ProfileControllerCallback(){
        	
        	public void onProfileAvailable(UserProfile myProfile) {
        		
        		Context context = getContext();
        		
        		//get subject
        		String origSubject = message.optString("title");
        		String subject = Utils.getMessageForwardSubject(origSubject);
        		
        		//get body
        		String origRecipientNames = Utils.getRecipientsAsString(message).toString();
        		Date origDate = Utils.toDate(message, "createTime");
        		// The original sender is the current user, so the name comes from the user's own
        		// profile account data, not from the message.
        		String origUserName = Utils.concat(myProfile.getAccountData(), ' ', "firstName", "lastName");
        		String origMessage = message.optString("content");
        		String body = Utils.getMessageForwardBody(origUserName, origDate, origRecipientNames, origMessage);
        		
        		context.startActivity(Utils.getWriteMessageInTabIntent(context, null, null, subject, body, -1));
        	}

        	public void onProfileUnavailable() {
        		//fail silently
        	}
        });

	}
	
	public void display(JSONObject message) {
		this.message = message;

		tvRecipients.setText(Utils.getRecipientsAsString(message));
		tvSubject.setText(message.optString("title"));
		// Carriage returns are stripped so CRLF line breaks show as single newlines, for example
		// "a\r\nb" becomes "a\nb".
		tvContent.setText(message.optString("content").replaceAll("\r", ""));
	}

	
	/**
	 * Sends the omniture tracking request
	 * 
	 * @param subSection
	 */
	private void sendOmnitureTrackRequest(String subSection){
		Omniture.track("Messages", subSection, null);
	}
}
