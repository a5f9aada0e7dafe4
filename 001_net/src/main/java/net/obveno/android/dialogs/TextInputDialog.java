/*
 * Prompts for one line of text under a title and prompt given by the caller as resources, with an
 * optional length cap. OK dismisses the dialog and hands the text to the listener. The cancel
 * button and a cancel by back key or outside touch both call onTextInputDialogCancel. The field is
 * emptied each time the dialog is shown.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

public class TextInputDialog extends Dialog {

	public interface TextInputDialogListener {
		public void onTextInputDialogOk(String content);

		public void onTextInputDialogCancel();
	}
	public static final int DIALOG = 1;
	private EditText content;
	/**
	 * Maximum number of characters, or -1 for no limit.
	 */
	private int maxLength;
	private int resTitle;
	private int resText;
	private TextInputDialogListener dialogListener;
	
	public TextInputDialog(Context context, int resTitle, int resText, int maxLength, TextInputDialogListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		
		this.resTitle = resTitle;
		this.resText = resText;
		this.maxLength = maxLength;
		
		dialogListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_input_dialog);
		setTitle(resTitle);
		
		((TextView)findViewById(android.R.id.text1)).setText(resText);
		
		content = (EditText)findViewById(R.id.et_content);
		// -1 means no length limit
		if (maxLength != -1) {
			// LengthFilter drops typed or pasted characters beyond maxLength; with a cap of 140,
			// only the first 140 are kept.
			content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogListener.onTextInputDialogCancel();
			}
		});
		
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				dialogListener.onTextInputDialogOk(content.getText().toString());
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reports the cancel without dismissing the dialog here.
				dialogListener.onTextInputDialogCancel();
			}
		});
	}
	
	@Override
	public void show() {
		// The first show runs onCreate, which assigns content, so the field is only touched after
		// this call; text left from an earlier use is then cleared.
		super.show();
		
		content.setText("");
	}
}
