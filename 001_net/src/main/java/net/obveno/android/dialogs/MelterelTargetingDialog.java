package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

/**
 * Non-cancellable question whether coupons may be targeted by age and gender. Either button stores
 * the answer in the settings (yes 1, no 0), closes the dialog and reports to the listener, which
 * hands the stored answer on to Melterel.
 */
public class MelterelTargetingDialog extends FancyDialog {

	private View.OnClickListener listener;

	public MelterelTargetingDialog(Context context, View.OnClickListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.melterel_targeting_dialog);
		setTitle(R.string.settings_targeting);
		// Back cannot close it, so an answer is always given.
		setCancelable(false);

		View.OnClickListener answer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before the listener runs, so the listener reads the new answer.
				new Settings(getContext()).setMelterelTargeting(v.getId() == R.id.btn_yes
						? Settings.MELTEREL_TARGETING_ENABLED : Settings.MELTEREL_TARGETING_DISABLED);
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
		findViewById(R.id.btn_yes).setOnClickListener(answer);
		findViewById(R.id.btn_no).setOnClickListener(answer);
	}
}
