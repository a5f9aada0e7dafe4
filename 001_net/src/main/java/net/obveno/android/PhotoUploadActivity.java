package net.obveno.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.dialogs.PhotoVisibilityDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Uploads one photo with a title into the user's mobile album, which is created with the
 * visibility the user picks if there is none yet. The photo comes from the camera
 * (EXTRA_PHOTO_DATA: the camera's EXTRA_CAMERA_DATA bitmap, or on Honeycomb and later the file
 * the camera wrote) or as a stream Uri from the gallery or a share; without one the screen refuses
 * and goes back.
 */
public class PhotoUploadActivity extends StyledActivity implements Activatable,
		PhotoVisibilityDialog.PhotoVisibilityDialogListener {

	public static final String EXTRA_PHOTO_DATA = "photo_data";
	public static final String EXTRA_CAMERA_DATA = "data";

	/** Where GrapevineActivity lets the camera write its photo on Honeycomb and later. */
	private static final String CAMERA_FILE = "/sdcard/tmp";

	private static final int DIALOG_VISIBILITY = 1;

	private Bitmap photo;

	private ImageView photoPreview;
	private EditText photoTitle;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoupload_activity);

		photoPreview = (ImageView) findViewById(R.id.photo_preview);
		photoTitle = (EditText) findViewById(R.id.photo_title);

		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		photo = readPhoto(intent);
		// The preview and title are reset on each intent, so a reused screen keeps nothing from
		// the photo before.
		photoPreview.setImageBitmap(photo);
		photoTitle.setText(null);
		if (photo == null) {
			ExceptionController.handleException(this, ExceptionController.ERROR_PHOTO_NOTFOUND);
			goBack();
		}
	}

	private Bitmap readPhoto(Intent intent) {
		Bitmap bitmap = intent.getParcelableExtra(EXTRA_CAMERA_DATA);
		// Sources are tried in order: the camera's bitmap, then the camera's file, then a stream
		// Uri. The first that gives a bitmap wins.
		if (bitmap == null && intent.getBooleanExtra(EXTRA_PHOTO_DATA, false)) {
			// decodeFile gives null when the file is missing or no image, which lets the stream be
			// tried.
			bitmap = BitmapFactory.decodeFile(CAMERA_FILE);
		}
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (bitmap == null && stream != null) {
			try {
				InputStream in = getContentResolver().openInputStream(stream);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// no photo at this Uri
			}
		}
		return bitmap;
	}

	/**
	 * Asks for the mobile album first; a server error there means there is none yet, so the user
	 * picks its visibility and it is created.
	 */
	private void upload() {
		// The first progress dialog covers only the album lookup; uploadPhoto opens a new one.
		showProgressDialog(R.string.progress_photo_checking);
		VZApiClient.getInstance(this).getPhotosMobileAlbum(new MobileAlbumCallback() {

			// Only a server error leads to the visibility choice. Other failures fall to
			// MobileAlbumCallback's error.
			public void onVZServerException(VZServerException e) {
				progressDialog.dismiss();
				showDialog(DIALOG_VISIBILITY);
			}
		});
	}

	public void onVisibilitySelected(int visibility) {
		showProgressDialog(R.string.progress_photo_checking);
		// The created album's id comes back through the same callback as a found one.
		VZApiClient.getInstance(this).createPhotosMobileAlbum(visibility, new MobileAlbumCallback() {

			public void onVZServerException(VZServerException e) {
				progressDialog.dismiss();
				ExceptionController.handleException(PhotoUploadActivity.this,
						ExceptionController.ERROR_PHOTO_MOBILE_ALBUM_FAILED);
			}
		});
	}

	private void uploadPhoto(String albumID) {
		showProgressDialog(R.string.progress_photo_upload);
		VZApiClient.getInstance(this).uploadPhoto(albumID, photoTitle.getText().toString(), photo,
				new VZRpcCallback<VZCommonResponse>() {

					public void onSuccess(VZCommonResponse result) {
						progressDialog.dismiss();
						// A response with a false result is a failure, just like an error.
						if (result.getSimpleResultAsBoolean()) {
							Toast.makeText(PhotoUploadActivity.this, R.string.photo_uploaded, Toast.LENGTH_SHORT).show();
							// Both flags are set, so the photo overview and the thumbnails reload
							// on their next activation.
							ApplicationState.PHOTO_WAS_UPLOADED_OVERVIEW.set();
							ApplicationState.PHOTO_WAS_UPLOADED_THUMBNAILS.set();
							goBack();
						} else {
							ExceptionController.handleException(PhotoUploadActivity.this,
									ExceptionController.ERROR_PHOTO_UPLOAD_FAILED);
						}
					}

					public void onVZServerException(VZServerException e) {
						progressDialog.dismiss();
						ExceptionController.handleException(PhotoUploadActivity.this,
								ExceptionController.ERROR_PHOTO_UPLOAD_FAILED);
					}

					public void onRpcException(RpcException e) {
						progressDialog.dismiss();
						ExceptionController.handleRpcException(PhotoUploadActivity.this,
								ExceptionController.ERROR_PHOTO_UPLOAD_FAILED, e);
					}
				});
	}

	private void showProgressDialog(int messageResource) {
		// Each call replaces the field; callbacks dismiss whichever dialog was shown last.
		progressDialog = new ProgressDialog(this, messageResource);
		progressDialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_VISIBILITY:
			return new PhotoVisibilityDialog(this, this);
		}
		return super.onCreateDialog(id);
	}

	public void onActivate(boolean isGoingBack) {
		Omniture.track("Photo", "Upload", null);
	}

	public void onDeactivate() {
	}

	/**
	 * A found or created mobile album gets the photo; its id is the simple result.
	 */
	private abstract class MobileAlbumCallback implements VZRpcCallback<VZCommonResponse> {

		public void onSuccess(VZCommonResponse result) {
			progressDialog.dismiss();
			String albumID = result.getSimpleResultAsString();
			// An empty id from either request brings up the visibility dialog again, so an album
			// is created before any upload.
			if (Utils.isEmpty(albumID)) {
				showDialog(DIALOG_VISIBILITY);
			} else {
				uploadPhoto(albumID);
			}
		}

		public void onRpcException(RpcException e) {
			progressDialog.dismiss();
			ExceptionController.handleRpcException(PhotoUploadActivity.this,
					ExceptionController.ERROR_PHOTO_MOBILE_ALBUM_FAILED, e);
		}
	}

}
