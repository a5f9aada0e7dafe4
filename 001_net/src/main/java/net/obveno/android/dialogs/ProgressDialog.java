/*
 * Shows a fixed "one moment" title above a message chosen by the caller while work is running.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

public class ProgressDialog extends Dialog {

	private int progressMessageResource;

	/**
	 * 
	 * @param progressMessageResource string resource shown as the progress message
	 */
	public ProgressDialog(Context context, int progressMessageResource) {
		
		super(context, StyledResources.getDialogTheme(context));
		// Set in the constructor so the back key and outside touches cannot close it, and the
		// owner has to dismiss it.
		setCancelable(false);

		this.progressMessageResource = progressMessageResource;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		setTitle(R.string.one_moment);

		TextView progressTitle = (TextView) findViewById(android.R.id.text1);
		// The stored id is resolved here as a string resource.
		progressTitle.setText(progressMessageResource);

	}
	
}
