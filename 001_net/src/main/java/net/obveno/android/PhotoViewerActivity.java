/*
 * Picks a paging controller from the intent's extras, then feeds every page it returns into two
 * views at once: the thumbnail grid and the full-screen viewer. Because both views get the same
 * pages in the same order, a thumbnail's index is also that photo's full-screen index. Every path
 * into a first load goes through loadFirstPhotos, which clears both views before asking for the
 * page. The full-screen view's visibility is the only record of which mode is showing. Every
 * switch between modes also sends an intent asking the main screen to enter or leave full-screen
 * mode.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.obveno.android.controllers.AlbumPhotosController;
import net.obveno.android.controllers.CommonIncrementalLoadingController;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.LinkedPhotosController;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.PhotoFullscreen;
import net.obveno.android.view.PhotoThumbnails;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONObject;

/**
 * Thumbnails of an album (EXTRA_ALBUMID) or, without an album, of the photos EXTRA_USERID is
 * linked in, loaded page by page; a thumbnail opens the photo full screen with the tab bar
 * hidden, and Back returns to the thumbnails.
 */
public class PhotoViewerActivity extends LoadingActivity implements Activatable,
		PhotoThumbnails.PhotoThumbnailsListener, PhotoFullscreen.PhotoFullscreenListener {

	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_ALBUMID = "albumID";
	public static final String EXTRA_HEADER_TEXT = "headerText";

	/**
	 * Used only to pick the tracking subsection in onActivate; null means the linked-photos mode.
	 */
	private String albumID;

	/**
	 * Null until an intent with an album or user arrives; loadFirstPhotos does nothing while it is
	 * null.
	 */
	private CommonIncrementalLoadingController photosController;

	private RefreshButton refreshButton;
	private View thumbnailsContainer;
	private PhotoThumbnails photoThumbnails;
	private PhotoFullscreen photoFullscreen;

	/**
	 * Both views hold the same photos: the first page replaces them, further pages are appended.
	 */
	private PhotosLoadCallback loadFirstCallback = new PhotosLoadCallback() {

		public void onSuccess(VZCommonResponse result) {
			photoThumbnails.setPhotos(result.getValues());
			photoFullscreen.setPhotos(result.getValues());
			setLoading(false);
		}
	};

	private PhotosLoadCallback loadAdditionalCallback = new PhotosLoadCallback() {

		public void onSuccess(VZCommonResponse result) {
			// An empty page adds nothing to either view but still ends the loading state.
			if (result.getCount() > 0) {
				photoThumbnails.addPhotos(result.getValues());
				photoFullscreen.addPhotos(result.getValues());
			}
			setLoading(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadFirstPhotos();
			}
		});

		thumbnailsContainer = findViewById(R.id.photo_thumbnails_container);
		photoThumbnails = (PhotoThumbnails) findViewById(R.id.photo_thumbnails);
		photoThumbnails.setListener(this);
		photoFullscreen = (PhotoFullscreen) findViewById(R.id.photo_fullscreen);
		photoFullscreen.setListener(this);

		// Runs after all views are found and listeners set, since load fills those views.
		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent keeps getIntent() in step with the extras just loaded.
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		String userID = intent.getStringExtra(EXTRA_USERID);
		albumID = intent.getStringExtra(EXTRA_ALBUMID);
		if (albumID == null && userID == null) {
			// neither album nor user given: switch to the home tab instead
			startActivity(Utils.getTabSwitchIntent("home"));
		} else {
			((TextView) findViewById(R.id.header_text)).setText(intent.getStringExtra(EXTRA_HEADER_TEXT));

			// A new controller per load, so paging starts over for each album or user.
			if (albumID != null) {
				photosController = new AlbumPhotosController(this, albumID);
			} else {
				photosController = new LinkedPhotosController(this, userID);
			}
			// Leaves full-screen mode first, so a new album or user always opens on its
			// thumbnails.
			showThumbnails();
			loadFirstPhotos();
		}
	}

	private void loadFirstPhotos() {
		if (photosController != null) {
			// Both views are emptied before the request, so photos of the last album or user never
			// mix with the new first page.
			photoThumbnails.clear();
			photoFullscreen.clear();
			setLoading(true);
			photosController.load(loadFirstCallback);
		}
	}

	public void onRequestMorePhotos() {
		// The controller reports whether it started (or is running) a request.
		setLoading(photosController.loadAdditional(loadAdditionalCallback));
	}

	public void onThumbnailClick(int index, JSONObject photo) {
		// Shows the photo with this thumbnail's index in the full-screen view.
		photoFullscreen.displayPhoto(index);
		thumbnailsContainer.setVisibility(View.GONE);
		photoFullscreen.setVisibility(View.VISIBLE);
		// Asks the main screen to enter full-screen mode; showThumbnails sends the matching
		// request to leave it.
		startActivity(new Intent("net.obveno.android.action.main").putExtra(
				SplashActivity.EXTRA_ENABLE_FULLSCREEN, true));
		sendOmnitureTrackRequest("Fullscreen");
	}

	private boolean isFullscreen() {
		// Full-screen mode has no flag of its own; this view's visibility decides it.
		return photoFullscreen.getVisibility() == View.VISIBLE;
	}

	private void showThumbnails() {
		// The guard means no disable request is sent when thumbnails already show, as on most
		// loads.
		if (isFullscreen()) {
			photoFullscreen.setVisibility(View.GONE);
			thumbnailsContainer.setVisibility(View.VISIBLE);
			startActivity(new Intent("net.obveno.android.action.main").putExtra(
					SplashActivity.EXTRA_DISABLE_FULLSCREEN, true));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the full-screen photo first, then the tab.
		if (keyCode == KeyEvent.KEYCODE_BACK && isFullscreen()) {
			showThumbnails();
			return true;
		}
		// Back while thumbnails show, and every other key, gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

	public void setLoading(boolean isLoading) {
		// The refresh button and the thumbnail view always show the same loading flag.
		refreshButton.setLoading(isLoading);
		photoThumbnails.setLoading(isLoading);
	}

	public void onActivate(boolean isGoingBack) {
		// An upload elsewhere may have added a photo to the album shown.
		if (ApplicationState.PHOTO_WAS_UPLOADED_THUMBNAILS.checkAndClear()) {
			loadFirstPhotos();
		}
		// Without an album the linked-photos mode is showing, tracked as "Links".
		sendOmnitureTrackRequest(albumID != null ? "Album" : "Links");
	}

	public void onDeactivate() {
	}

	private void sendOmnitureTrackRequest(String subSection) {
		Omniture.track("Photo", subSection, null);
	}

	/**
	 * Shared error handling for both page loads.
	 */
	private abstract class PhotosLoadCallback implements VZRpcCallback<VZCommonResponse> {

		/**
		 * Both error paths end the loading state before the error is reported, so the refresh
		 * button is usable again.
		 */
		public void onRpcException(RpcException e) {
			setLoading(false);
			ExceptionController.handleRpcException(PhotoViewerActivity.this, ExceptionController.ERROR_LOAD_PHOTOS, e);
		}

		public void onVZServerException(VZServerException e) {
			setLoading(false);
			ExceptionController.handleException(PhotoViewerActivity.this, ExceptionController.ERROR_LOAD_PHOTOS);
		}
	}

}
