/*
 * Shows who gruscheled the user and offers three actions: gruschel back, ignore, or open that
 * person's profile. The user's id, name, image URL and uni are held in fields. onCreate copies
 * them into a UserHeader, and each setter also updates the header if it already exists. Because of
 * this, the setters work both before and after onCreate. Gruschel back and ignore both go through
 * one GruschelController and report to the listener passed to the constructor. The dialog never
 * calls dismiss here.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.obveno.android.R;
import net.obveno.android.controllers.GruschelController;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.UserHeader;

/**
 * Dialog to let user decide if he wants to gruschel back or ignore this
 * Gruschel.
 */
public class GruschelResponseDialog extends Dialog {

	/**
	 * Optional hook, called just before the profile activity is started.
	 */
	public interface GruschelBackDialogListener {
		void onViewProfileClicked();
	}

	/**
	 * Passed unchanged to the controller for both the gruschel-back and the ignore button, so the
	 * receiver gets the outcome of either action.
	 */
	private GruschelController.GruschelControllerListener gruschelFinishedListener;
	private GruschelBackDialogListener gruschelBackDialogListener;
	private GruschelController controller;
	/**
	 * Null until onCreate runs; the setters check it before they forward values.
	 */
	private UserHeader userHeader;

	/**
	 * Hold the values set before onCreate, so they can be applied when the header is created.
	 */
	private String userID;
	private String fullname;
	private String imageUrl;
	private String uni;

	/**
	 * Constructs a {@link GruschelResponseDialog}
	 * 
	 * @param context
	 *            context of calling activity.
	 * @param gruschelFinishedListener
	 *            the listener, that will be fired, when the Gruschel is
	 *            accepted or canceled.
	 */
	public GruschelResponseDialog(Context context, GruschelController.GruschelControllerListener gruschelFinishedListener) {
		super(context, StyledResources.getDialogTheme(context));
		this.gruschelFinishedListener = gruschelFinishedListener;
		controller = new GruschelController(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gruschel_back_dialog);
		setTitle(R.string.gruscheled_by);

		userHeader = (UserHeader) findViewById(R.id.user_header);
		// Hides the header's own gruschel and message buttons, leaving this dialog's buttons as
		// the only actions.
		userHeader.setButtonGruschelnVisible(false);
		userHeader.setButtonSendMessageVisible(false);
		userHeader.setUserID(userID);
		userHeader.setFullName(fullname);
		userHeader.setUni(uni);
		// Uses the stored values; any still unset are passed as null.
		userHeader.setImage(imageUrl);

		View btnGruschelBack = findViewById(R.id.btn_grushel_back);
		btnGruschelBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.gruschel(userID, fullname, gruschelFinishedListener);
			}
		});
		View btnGruschelCancel = findViewById(R.id.btn_grushel_cancel);
		btnGruschelCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same id and listener as gruschel back; the true flag is passed as
				// given.
				controller.cancelGruschel(userID, true, gruschelFinishedListener);
			}
		});
		View btnViewProfile = findViewById(R.id.btn_view_profile);
		btnViewProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile listener is optional and runs first; the activity is started whether
				// or not it is set.
				if (gruschelBackDialogListener != null) {
					gruschelBackDialogListener.onViewProfileClicked();
				}
				// Starts the activity from the dialog's context, built from the userID at the time
				// of the click.
				getContext().startActivity(Utils.getViewProfileInTabIntent(userID));
			}
		});
	}

	public void setGruschelBackDialogListener(GruschelBackDialogListener gruschelBackDialogListener) {
		this.gruschelBackDialogListener = gruschelBackDialogListener;
	}

	/**
	 * Every setter follows this pattern: store the value for onCreate, and push it to the header
	 * only once the header exists.
	 */
	public void setUserID(String userID) {
		this.userID = userID;
		if (userHeader != null) {
			this.userHeader.setUserID(userID);
		}
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
		if (userHeader != null) {
			this.userHeader.setFullName(fullname);
		}
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		if (userHeader != null) {
			this.userHeader.setImage(imageUrl);
		}
	}

	public void setUni(String uni) {
		this.uni = uni;
		if (userHeader != null) {
			this.userHeader.setUni(uni);
		}
	}
}
