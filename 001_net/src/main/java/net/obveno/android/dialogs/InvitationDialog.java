/*
 * Shows an invitation from another user in a dialog with the sender's header and three actions:
 * accept, decline or open the sender's profile. Sender details arrive through the setters and are
 * held in fields, so onCreate can copy them into the UserHeader; setter calls made after that
 * update the header directly. Accept and decline pass the user id to an InvitationController built
 * in the constructor. They also pass the listener the caller supplied, so the controller can
 * report the outcome.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.obveno.android.R;
import net.obveno.android.controllers.InvitationController;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.UserHeader;

public class InvitationDialog extends Dialog {
	
	/**
	 * Sender data is kept here until onCreate builds the header, and each field is null until its
	 * setter runs.
	 */
	private String userID;
	private String fullname;
	private String imageUrl;
	private String uni;
	
	public interface InvitationDialogListener {
		public void onViewProfileClicked();
	}
	
	/**
	 * Optional hook that is told before the profile is opened; it stays null unless assigned.
	 */
	private InvitationDialogListener invitationDialogListener;
	private InvitationController.InvitationControllerListener invitationFinishedListener;
	private InvitationController controller;
	private UserHeader userHeader;
	
	public InvitationDialog(Context context,
			InvitationController.InvitationControllerListener invitationFinishedListener) {
		super(context, StyledResources.getDialogTheme(context));
		this.invitationFinishedListener = invitationFinishedListener;
		controller = new InvitationController(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invitation_dialog);
		setTitle(R.string.invitation_from);
		
		userHeader = (UserHeader) findViewById(R.id.user_header);
		// Both header actions are hidden because this dialog only offers the invitation actions.
		userHeader.setButtonGruschelnVisible(false);
		userHeader.setButtonSendMessageVisible(false);
		userHeader.setUserID(userID);
		userHeader.setFullName(fullname);
		userHeader.setUni(uni);
		userHeader.setImage(imageUrl);
		
		View btnGruschelBack = findViewById(R.id.btn_accept_invitation);
		btnGruschelBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener goes to the controller, not to this dialog, so the
				// controller reports the result of the request there.
				controller.accept_invitation(userID, true, invitationFinishedListener);
			}
		});
		
		View btnGruschelCancel = findViewById(R.id.btn_reject_invitation);
		btnGruschelCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.decline_invitation(userID, true, invitationFinishedListener);
			}
		});
		
		View btnViewProfile = findViewById(R.id.btn_view_profile);
		btnViewProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (invitationDialogListener != null) {
					invitationDialogListener.onViewProfileClicked();
				}
				// Cancel rather than dismiss, so any cancel listener on the dialog also runs after
				// the profile screen is started.
				getContext().startActivity(Utils.getViewProfileInTabIntent(userID));
				cancel();
			}
		});
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
		// Before onCreate the header is null, so only the field is stored and onCreate applies it
		// later.
		if (userHeader != null) {
			userHeader.setUserID(userID);
		}
	}
	
	public void setFullname(String fullname) {
		this.fullname = fullname;
		if (userHeader != null) {
			userHeader.setFullName(fullname);
		}
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		if (userHeader != null) {
			userHeader.setImage(imageUrl);
		}
	}
	
	public void setUni(String uni) {
		this.uni = uni;
		if (userHeader != null) {
			userHeader.setUni(uni);
		}
	}
	
}
