/*
 * Keeps a title, a text and a listener from its constructor and applies them in onCreate. OK
 * closes the dialog and then calls the listener with the clicked view; Cancel only closes it.
 * dismissAndNotify keeps that close-then-notify order for subclasses too, and
 * LocationSettingsDialog sends its Cancel button through it.
 */
package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

/**
 * Asks to confirm an action; the listener is told only when OK is pressed. Built once and shown
 * again for each confirmation.
 */
public class ConfirmationDialog extends FancyDialog {

	private int resTitle;
	private int resText;
	private View.OnClickListener listener;

	public ConfirmationDialog(Context context, int resTitle, int resText, View.OnClickListener listener) {
		// The dialog theme comes from the context's styled resources.
		super(context, StyledResources.getDialogTheme(context));
		this.resTitle = resTitle;
		this.resText = resText;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirmation_dialog);
		// The title and text are string resource ids, set only when the dialog is first created.
		setTitle(resTitle);
		((TextView) findViewById(android.R.id.text1)).setText(resText);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAndNotify(v);
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Closes the dialog before the listener runs, so the listener may open another dialog; a null
	 * listener just closes.
	 */
	protected void dismissAndNotify(View v) {
		dismiss();
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
