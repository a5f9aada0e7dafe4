/*
 * Lets the user choose who may see an uploaded photo: public, friends only or private. Each button
 * dismisses the dialog and then reports one visibility constant from PhotosMobileAlbumRequest to
 * the listener. No cancel listener is set, so closing with the back key reports nothing.
 */
package net.obveno.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;
import net.obveno.api.requests.photos.PhotosMobileAlbumRequest;

public class PhotoVisibilityDialog extends Dialog {
	public interface PhotoVisibilityDialogListener {
		/**
		 * Receives one of the PhotosMobileAlbumRequest visibility constants.
		 */
		public void onVisibilitySelected(int i);
	}

	/**
	 * Must not be null, because every button calls it without a check.
	 */
	private PhotoVisibilityDialogListener listener;

	public PhotoVisibilityDialog(Context context,
			PhotoVisibilityDialogListener listener) {
		super(context, StyledResources.getDialogTheme(context));
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photovisibility_dialog);
		setTitle(R.string.photo_upload);

		Button btnVZPublic = (Button) findViewById(R.id.btn_photo_visibility_public);
		btnVZPublic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onVisibilitySelected(PhotosMobileAlbumRequest.VISIBILITY_PUBLIC);
			}
		});

		Button btnVZFriend = (Button) findViewById(R.id.btn_photo_visibility_friends);
		btnVZFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onVisibilitySelected(PhotosMobileAlbumRequest.VISIBILITY_FRIENDS);
			}
		});

		View btnVZPrivate = findViewById(R.id.btn_photo_visibility_private);
		btnVZPrivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onVisibilitySelected(PhotosMobileAlbumRequest.VISIBILITY_PRIVATE);
			}
		});

	}
}
