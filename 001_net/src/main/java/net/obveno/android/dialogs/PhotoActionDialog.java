/*
 * Offers two choices, taking a new photo or picking an existing one. Each choice dismisses the
 * dialog first and then calls the matching listener method. Cancel only dismisses, so the listener
 * hears nothing in that case.
 */
package net.obveno.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;

public class PhotoActionDialog extends FancyDialog {

	public static final int DIALOG = 321;
	
	public interface PhotoActionDialogListener {
		public void onPhotoActionDialogTake();
		public void onPhotoActionDialogSelect();
	}

	/**
	 * Called without a null check, so callers must supply one.
	 */
	private PhotoActionDialogListener listener;

	public PhotoActionDialog(Context context,
			PhotoActionDialogListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photoaction_dialog);
		setTitle(R.string.photos);

		Button btnTake = (Button) findViewById(R.id.btn_takePhoto);
		btnTake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed first, then the listener is told; the select button keeps the same
				// order.
				dismiss();
				listener.onPhotoActionDialogTake();
			}
		});

		Button btnSelect = (Button) findViewById(R.id.btn_selectPhoto);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onPhotoActionDialogSelect();
			}
		});

		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
