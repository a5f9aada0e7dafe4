/*
 * Shows a titled dialog that first shows a loading text and progress bar, then a message with an
 * OK button. onCreate hides the message and the button. set_message later hides the loading views
 * and shows both, and OK dismisses the dialog.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

/**
 * Shows an information dialog with a loading indicator until a message is set.
 */
public class InformationDialog extends Dialog {

	TextView msg;
	TextView loading;
	Button ok;
	ProgressBar bar;
	private String title;

	/**
	 * resTitle is a plain String used as the title text, not a resource id.
	 */
	public InformationDialog(Context context, String resTitle) {
		super(context, StyledResources.getDialogTheme(context));
		this.title = resTitle;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_dialog);
		setTitle(title);
		msg = (TextView) this.findViewById(R.id.text1);
		msg.setVisibility(View.INVISIBLE);
		loading = (TextView) this.findViewById(R.id.loading);
		bar = (ProgressBar) this.findViewById(R.id.progress_bar);
		ok = (Button) this.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		// Hidden until set_message, so the dialog cannot be closed with OK while loading.
		ok.setVisibility(View.INVISIBLE);
	}

	/**
	 * Uses views found in onCreate, so it must be called after the dialog has been created.
	 */
	public void set_message(String resMessage) {
		loading.setVisibility(View.INVISIBLE);
		bar.setVisibility(View.INVISIBLE);
		ok.setVisibility(View.VISIBLE);
		msg.setText(resMessage);
		msg.setVisibility(View.VISIBLE);
	}

	public void set_button_text(String text) {
		ok.setText(text);
	}

}
