/*
 * Asks the user a yes/no question about location providers in a dialog that cannot be closed with
 * the back key. Both buttons dismiss the dialog and then pass the clicked view to the caller's
 * click listener, which can tell the two apart by the view id.
 */
package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

public class LocationProviderDialog extends FancyDialog {

	public static final int DIALOG_ID = 5;
	
	private View.OnClickListener listener;
	
	public LocationProviderDialog(Context context, View.OnClickListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		this.listener = listener;
	}

	private TextView message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.melterel_location_provider_dialog);
		setTitle(R.string.melterel_location_provider);
		
		// Not cancelable, so pressing one of the two buttons is the only way to close it.
		setCancelable(false);
		
		message = (TextView)findViewById(R.id.message);
		
		Button btnSettings = (Button)findViewById(R.id.btn_yes);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(v);
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btn_no);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(v);
			}
		});
	}
	/**
	 * The text view is only found in onCreate, so this must be called after the dialog has been
	 * created, for example after show.
	 */
	public void set_message(String txt){
		message.setText(txt);
	}

	private void dismissDialog(View v) {
		dismiss();
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
