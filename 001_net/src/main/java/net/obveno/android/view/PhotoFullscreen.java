/*
 * Pages through a list of photo JSON objects one at a time, loading each object's "imageBig" URL
 * into a WebView with a title and previous/next buttons. An index into the list picks the photo,
 * and displayPhoto starts the load and stores the title. When the page finishes, the
 * WebViewClient's onPageFinished hides the progress bar, shows the stored title and restores the
 * navigation buttons. Moving forward near the end of the list asks the listener for more photos,
 * which the caller appends with addPhotos.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.obveno.android.R;
import net.obveno.android.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoFullscreen extends RelativeLayout {

	private static final int NUMBER_OF_PHOTOS_BEFORE_REQUESTING_MORE = 3;

	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleTextView;

	private View btnPrev;
	private View btnNext;

	private ArrayList<JSONObject> photos = new ArrayList<JSONObject>();
	private boolean loading;
	private int index = 0;
	/**
	 * Title of the photo being loaded, held until its page finishes, so the previous title stays
	 * on screen until the new image arrives.
	 */
	private String preparedTitle;

	public PhotoFullscreen(Context context) {
		super(context);
		init();
	}

	public PhotoFullscreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoFullscreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.photo_fullscreen, this, true);

		setupPhotoView();
		setupNavigationButtons();

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		titleTextView = (TextView) findViewById(R.id.photo_title);
	}

	private void setupPhotoView() {
		webView = (WebView) findViewById(R.id.photo);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setDrawingCacheBackgroundColor(android.R.color.black);
		webView.setBackgroundColor(android.R.color.black);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setLoading(false);
				updateTitleTextView();
				updateNavigationButtons();
			}
		});
	}

	private void updateTitleTextView() {
		titleTextView.setText(preparedTitle);
		titleTextView.setVisibility(Utils.isEmpty(preparedTitle) ? View.INVISIBLE : View.VISIBLE);
	}

	private PhotoFullscreenListener listener;

	public void setListener(PhotoFullscreenListener listener) {
		this.listener = listener;
	}

	/**
	 * The loading state also gates navigation, because updateNavigationButtons hides both buttons
	 * while it is true.
	 */
	private void setLoading(boolean isLoading) {
		this.loading = isLoading;
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	private void setupNavigationButtons() {
		btnPrev = findViewById(R.id.photo_prev);
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previous();
			}
		});
		btnNext = findViewById(R.id.photo_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	/**
	 * An out-of-range index clears the view and title at once, since no page load will finish to
	 * do it. Otherwise the load starts first, so the button update that follows sees loading as
	 * true and hides both buttons until onPageFinished.
	 */
	private void displayPhoto() {
		if (!isIndexWithinBounds()) {
			webView.clearView();
			prepareTitle(null);
			updateTitleTextView();
		} else {
			JSONObject photo = photos.get(index);
			String imageUrl = photo.optString("imageBig");
			if (imageUrl instanceof String) {
				setLoading(true);
				webView.loadUrl(imageUrl);
			}
			prepareTitle(photo);
			updateNavigationButtons();
		}
	}

	/**
	 * optString yields an empty string for a missing "title", so null only comes from a null
	 * photo. That null is also turned into "", which makes the title view invisible.
	 */
	private void prepareTitle(JSONObject photo) {
		String title = photo == null ? null : photo.optString("title");
		preparedTitle = title == null ? "" : title;
	}

	private boolean isIndexWithinBounds() {
		return index >= 0 && index < photos.size();
	}

	private void updateNavigationButtons() {
		btnNext.setVisibility(hasNext() && !loading ? View.VISIBLE : View.INVISIBLE);
		btnPrev.setVisibility(hasPrevious() && !loading ? View.VISIBLE : View.INVISIBLE);
	}

	private boolean hasNext() {
		return index < photos.size() - 1;
	}

	private boolean hasPrevious() {
		return index > 0;
	}

	private void next() {
		if (hasNext()) {
			index ++;
			requestMorePhotos();
			displayPhoto();
		}
	}

	/**
	 * Fires when at most three photos remain after the current one. With 10 photos (last index 9),
	 * reaching index 6 gives 9 - 6 = 3 and requests more, while index 5 gives 4 and does not. It
	 * fires again on each further forward step within that range.
	 */
	private void requestMorePhotos() {
		int lastIndex = photos.size() - 1;
		if (lastIndex - index <= NUMBER_OF_PHOTOS_BEFORE_REQUESTING_MORE
				&& listener != null) {
			listener.onRequestMorePhotos();
		}
	}

	private void previous() {
		if (hasPrevious()) {
			index --;
			displayPhoto();
		}
	}

	public void setPhotos(JSONArray photos) {
		this.photos.clear();
		addPhotos(photos);
		webView.clearView();
	}

	/**
	 * If the current index already points at a photo, only the buttons are refreshed and the shown
	 * photo is kept. Otherwise, as after an empty list, the display jumps to the first photo.
	 */
	public void addPhotos(JSONArray photos) {
		this.photos.addAll(Utils.toArrayList(photos));
		if (isIndexWithinBounds()) {
			updateNavigationButtons();
		} else {
			displayPhoto(0);
		}
	}

	/**
	 * There is no bounds check here, so an index outside the list clears the view instead of
	 * loading anything.
	 */
	public void displayPhoto(int index) {
		this.index = index;
		displayPhoto();
	}

	public void clear() {
		photos.clear();
		index = 0;
		displayPhoto();
	}

	public interface PhotoFullscreenListener {

		public void onRequestMorePhotos();

	}

}
