package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.obveno.android.R;

/**
 * Non-cancellable question whose two buttons, btn_ok and btn_cancel, both close it and report the
 * clicked view to the listener.
 */
public class LocationSettingsDialog extends ConfirmationDialog {

	public LocationSettingsDialog(Context context, int resTitle, int resText, View.OnClickListener listener) {
		super(context, resTitle, resText, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back cannot close it, so one of the two buttons must be used.
		setCancelable(false);

		// Replaces the base Cancel handler, so Cancel also reports; the listener tells the buttons
		// apart by view id.
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAndNotify(v);
			}
		});
	}
}
