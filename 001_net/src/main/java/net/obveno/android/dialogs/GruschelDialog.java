/*
 * Asks the user to confirm a gruschel with one named person and runs it through a
 * GruschelController. onCreate fills the question and confirm-button texts with the stored full
 * name. Confirming starts the controller call, and its completion reports back through an optional
 * listener. Cancelling goes straight to that listener. The dialog does not dismiss itself here, so
 * closing is up to the listener's onClose. Showing the dialog also sends a tracking event.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.controllers.GruschelController;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledResources;

/**
 * Dialog to let user decide if he really wants to Gruschel this user.
 */
public class GruschelDialog extends Dialog {
	
	/**
	 * Gets this dialog as the argument, so the receiver can dismiss it.
	 */
	public interface GruschelDialogListener {
		void onClose(Dialog dialog);
	}
	
	private GruschelDialogListener listener;
	private String userID;
	private String fullname;
	/**
	 * Created once per dialog from the constructor's context and reused for every confirm tap.
	 */
	private GruschelController controller;
	
	/**
	 * Constructs a {@link GruschelDialog}
	 * 
	 * @param context
	 *            context of calling activity.
	 * @param userID
	 *            the user id of the gruschel partner.
	 * @param fullname
	 *            the full name of the user to be shown in the dialog texts.
	 */
	public GruschelDialog(Context context, String userID, String fullname){
		super(context, StyledResources.getDialogTheme(context));
		this.userID = userID;
		this.fullname = fullname;
		controller = new GruschelController(context);		
	}
	
	/**
	 * Optional; fireOnClose skips the call when no listener is set.
	 */
	public void setListener(GruschelDialogListener listener) {
		this.listener = listener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gruschel_dialog);
		setTitle(R.string.gruschel);
		updateTextsWithFullname();

		findViewById(R.id.btn_gruscheln).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isCanceled flag is ignored: a finished and a cancelled gruschel both end in
				// fireOnClose.
				controller.gruschel(userID, fullname, new GruschelController.GruschelControllerListener() {
					@Override
					public void onGruschelnFinished(boolean isCanceled) {
						fireOnClose();
					}
				});
			}
		});
		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				fireOnClose();
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// The event is sent after super.show(), once for every show call.
		Omniture.track("Gruscheln", "DialogGruscheln", null);
	}
	
	/**
	 * Needs the views from onCreate's layout, so it can only run once the content view is set.
	 * Otherwise findViewById cannot find the views and the setText calls fail.
	 */
	private void updateTextsWithFullname() {
		TextView tvQuestion = (TextView) findViewById(R.id.gruschel_question);
		// The string resource is a format pattern: a pattern such as "Gruschel %s?" with fullname
		// "Sam" gives "Gruschel Sam?".
		tvQuestion.setText(String.format(getContext().getResources().getString(R.string.gruscheln_confirm), fullname));
		Button btnGruschel = (Button) findViewById(R.id.btn_gruscheln);
		btnGruschel.setText(String.format(getContext().getResources().getString(R.string.gruscheln_yes), fullname));
	}

	private void fireOnClose() {
		if (listener != null) {
			listener.onClose(this);
		}
	}

	/**
	 * Only changes the id used by later confirm taps; no visible text depends on it.
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * Unlike setUserID, this rewrites the visible texts at once, so it must not be called before
	 * onCreate.
	 */
	public void setFullName(String fullName) {
		fullname = fullName;
		updateTextsWithFullname();
	}
}
