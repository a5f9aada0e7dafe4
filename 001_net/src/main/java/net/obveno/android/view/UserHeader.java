/*
 * Header for a user's profile showing avatar, full name and university, with buttons to gruscheln,
 * send a message and send an invitation. Each button acts on the ID given to setUserID, so that
 * must be set before a tap. The university text shows only while neither the gruscheln nor the
 * send-message button is visible, and both visibility setters recompute it. The invitation goes
 * through the API client with a progress dialog shown while the request runs.
 */
package net.obveno.android.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.obveno.android.R;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.dialogs.GruschelDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

public class UserHeader extends RelativeLayout {

	private String userID;
	/**
	 * Cached from getContext in init for use inside the invitation callbacks.
	 */
	private Context context;

	private TextView tvFullname;
	private TextView tvUni;
	private View btnGruscheln;
	private View btnSendMessage;
	private View btnInvite;
	private ImageView ivAvatar;

	public UserHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserHeader(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.context = getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_header, this, true);

		ivAvatar = (ImageView) findViewById(R.id.avatar);
		tvFullname = (TextView) findViewById(R.id.fullname);
		tvUni = (TextView) findViewById(R.id.uni);

		btnGruscheln = findViewById(R.id.btn_gruscheln);
		btnGruscheln.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name passed to the dialog is the one currently shown, as read back by
				// getFullName.
				GruschelDialog gruschelDialog = new GruschelDialog(getContext(),
						userID, getFullName());
				gruschelDialog.setListener(new GruschelDialog.GruschelDialogListener() {
					@Override
					public void onClose(Dialog dialog) {
						dialog.dismiss();
					}
				});
				gruschelDialog.show();
			}
		});
		btnSendMessage = findViewById(R.id.btn_send_message);
		btnSendMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				// The recipient is the stored user ID with the currently displayed name, and the
				// tap is then tracked under "Messages" and "WriteMessage".
				context.startActivity(Utils.getWriteMessageInTabIntent(context, userID, 
						tvFullname.getText().toString(), null, null, -1));
				sendOmnitureTrackRequest("Messages","WriteMessage");
			}
		});
		btnInvite = findViewById(R.id.btn_invite);
		btnInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvitation();
			}
		});
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden invite button takes no space, unlike the two
	 * action buttons below.
	 */
	public void setInvitationVisivle(boolean visibility) {
		if (visibility) {
			btnInvite.setVisibility(VISIBLE);
		} else {
			btnInvite.setVisibility(GONE);
		}
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setFullName(String fullName) {
		tvFullname.setText(fullName);
	}

	public void setUni(String uni) {
		tvUni.setText(uni);
	}

	/**
	 * A null URL clears the avatar rather than leaving the previous picture in place.
	 */
	public void setImage(String imageUrl) {
		if (imageUrl != null) {
			Utils.setImage(getContext(), ivAvatar, imageUrl);			
		} else {
			Utils.clearImage(ivAvatar);
		}
	}

	public void setButtonGruschelnVisible(boolean isVisible) {
		btnGruscheln.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		setUniVisibility();
	}

	/**
	 * Replaces the listener set in init, so a tap no longer opens the GruschelDialog.
	 */
	public void setButtonGruschelnListener(OnClickListener listener) {
		btnGruscheln.setOnClickListener(listener);
		setUniVisibility();
	}

	public void setButtonSendMessageVisible(boolean isVisible) {
		btnSendMessage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		setUniVisibility();
	}

	// The university is only shown while neither action button is visible
	private void setUniVisibility() {
		// Reads both buttons' current visibility, so the result follows whichever setter ran last.
		boolean visible = btnGruscheln.getVisibility() != View.VISIBLE
		&& btnSendMessage.getVisibility() != View.VISIBLE;
		tvUni.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Replaces the init listener that opens the message screen and tracks the tap.
	 */
	public void setButtonSendMessageListener(OnClickListener listener) {
		btnSendMessage.setOnClickListener(listener);
	}

	public void setButtonGruschelnEnabled(boolean isEnabled) {
		btnGruscheln.setEnabled(isEnabled);
	}

	public void setButtonSendMessageEnabled(boolean isEnabled) {
		btnSendMessage.setEnabled(isEnabled);
	}

	public String getFullName() {
		return tvFullname.getText().toString();
	}

	/**
	 * Reflects only setButtonGruschelnEnabled, not whether the button is visible.
	 */
	public boolean isGruschelnEnabled() {
		return btnGruscheln.isEnabled();
	}

	private void sendOmnitureTrackRequest(String site, String subSection) {
		Omniture.track(site, subSection, null);
	}

	/**
	 * The progress dialog stays up until a callback arrives, and each of the three callbacks
	 * dismisses it first before reporting.
	 */
	private void sendInvitation() {
		final ProgressDialog progressDialog = new ProgressDialog(context, R.string.sending_invitation);
		progressDialog.show();
		VZApiClient.getInstance(context).SendInvitation(userID, new VZRpcCallback<VZCommonResponse>() {
			@Override
			public void onSuccess(VZCommonResponse result) {
				Utils.safelyDismissProgressDialog(progressDialog);
				// A false simple result counts as a failed invitation and is reported with the
				// same error code as the exception paths. A true result shows a toast with the
				// displayed name followed by the send_invitation string.
				if(!result.getSimpleResultAsBoolean()) {
					ExceptionController.handleException(context, ExceptionController.ERROR_SEND_INVITATION);
				}
				else {
					String msg = tvFullname.getText().toString() + " " + getResources().getString(R.string.send_invitation);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}	
			public void onRpcException(RpcException e) {
				Utils.safelyDismissProgressDialog(progressDialog);
				ExceptionController.handleRpcException(context, ExceptionController.ERROR_SEND_INVITATION, e);
			}
			public void onVZServerException(VZServerException exception) {
				Utils.safelyDismissProgressDialog(progressDialog);
				ExceptionController.handleException(context, ExceptionController.ERROR_SEND_INVITATION);
			}
		});
	}

}
