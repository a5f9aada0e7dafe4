package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

/**
 * Dialog for allowing grapevine actions.
 */
public class GrapevineActionDialog extends FancyDialog{

	/**
	 * Callbacks for the three actions; cancel closes the dialog without calling any of them.
	 */
	public interface GrapevineActionDialogListener{
		void onGrapevineActionDialogProfile();
		void onGrapevineActionDialogComment();
		void onGrapevineActionDialogDelete();
	}
	
	/**
	 * Dialog id the hosting activity uses; it must differ from the other dialog ids.
	 */
	public static final int DIALOG = 543;
	private GrapevineActionDialogListener listener;
	private Button btnProfile;
	private Button btnComment;
	private Button btnDelete;
	
	public GrapevineActionDialog(Context context, GrapevineActionDialogListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		this.listener = listener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.grapevineaction_dialog);
		setTitle(R.string.grapevine_actions);
				
		btnProfile = (Button) findViewById(R.id.btn_toProfile);
		btnProfile.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog closes before the listener is called, so the listener can open other
				// UI.
				dismiss();

				listener.onGrapevineActionDialogProfile();
			}
		});
		btnComment = (Button) findViewById(R.id.btn_commentFeed);
		btnComment.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
				listener.onGrapevineActionDialogComment();
			}
		});
		
		btnDelete = (Button) findViewById(R.id.btn_deleteFeed);
		btnDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
				listener.onGrapevineActionDialogDelete();
			}
		});
		
		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * This method will add the ability to delete the grapevine.
	 * 
	 * @param visibility
	 *            The visibility of the action to be set (VISIBLE, GONE etc).
	 */
	public void setDeleteButtonVisibility(int visibility) {
		// The buttons only exist after onCreate, so both visibility setters throw
		// NullPointerException if called before the dialog is created.
		btnDelete.setVisibility(visibility);
	}

	/**
	 * This method adds the ability to comment the grapevine.
	 * 
	 * @param visibility
	 *            The visibility of the action to be set (VISIBLE, GONE etc).
	 */
	public void setCommentButtonVisibility(int visibility) {
		btnComment.setVisibility(visibility);
	}
	
}
