/*
 * Shows photo thumbnails built from each item's "imageSmall" field in a grid, with a footer for
 * the loading and empty states. Taps report the position and photo to the listener. Once setPhotos
 * has run, scrolling to the end of the grid asks the listener for more photos, which arrive
 * through addPhotos. setLoading decides whether the grid or the footer's empty message is shown.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import net.obveno.android.R;
import net.obveno.android.adapters.PhotoThumbnailsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoThumbnails extends LinearLayout {

	private PhotoThumbnailsListener listener;
	private LoadingEmptyFooter footer;
	private PhotoThumbnailsAdapter thumbnailsAdapter;
	private GridView thumbnailsGrid;

	public PhotoThumbnails(Context context) {
		super(context);
		init();
	}

	public PhotoThumbnails(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Guards the one-time install of the scroll listener in setupScrolling, so later setPhotos
	 * calls do not replace it.
	 */
	private boolean scrollingAlreadySetUp = false;
	private void init() {
		setOrientation(LinearLayout.VERTICAL);

		Context context = getContext();
		LayoutInflater.from(context).inflate(R.layout.photo_thumbnails, this, true);
		thumbnailsGrid = (GridView) findViewById(R.id.thumbnails_grid);
		thumbnailsAdapter = new PhotoThumbnailsAdapter(context, "imageSmall");
		thumbnailsGrid.setAdapter(thumbnailsAdapter);
		thumbnailsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
				if (listener != null) {
					// The item is read from the adapter at the tapped position, so the index
					// matches the adapter's current order.
					listener.onThumbnailClick(position, thumbnailsAdapter.getItem(position));
				}
			}
		});
		footer = (LoadingEmptyFooter) findViewById(R.id.footer);
		footer.setEmptyText(R.string.photos_empty);
	}

	public void setListener(PhotoThumbnailsListener listener) {
		this.listener = listener;
	}

	public void setPhotos(JSONArray photos) {
		thumbnailsAdapter.setItems(photos);
		// The scroll listener is attached only after the first full data set, so scrolling before
		// any setPhotos never requests more.
		setupScrolling();
	}

	public void addPhotos(JSONArray photos) {
		thumbnailsAdapter.addItems(photos);
	}

	private void setupScrolling() {
		if (!scrollingAlreadySetUp) {
			scrollingAlreadySetUp = true;
			thumbnailsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Position one past the last visible item. For example, first 10 with 6
					// visible and 16 in total gives 16 > 15, so the end is visible and more are
					// requested; this repeats on every scroll callback while the end stays in
					// view.
					int lastVisibleItem = firstVisibleItem + visibleItemCount;
					if (lastVisibleItem > totalItemCount - 1) {
						if (listener != null) {
							listener.onRequestMorePhotos();
						}
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Scroll state changes are passed on to the adapter as they arrive.
					thumbnailsAdapter.onScrollStateChanged(view, scrollState);
				}
			});
		}
	}

	/**
	 * While empty and loading, the footer shows its loading state and the grid is gone. Once
	 * loading stops with no items, the footer shows the empty text, and with any items the grid is
	 * visible.
	 */
	public void setLoading(boolean isLoading) {
		boolean isEmpty = (thumbnailsAdapter.getCount() == 0);
		boolean isEmptyAndNotLoading = isEmpty && !isLoading;
		footer.setLoading(isLoading);
		footer.setEmpty(isEmptyAndNotLoading);
		thumbnailsGrid.setVisibility(isEmpty ? GridView.GONE : GridView.VISIBLE);
	}

	public void clear() {
		thumbnailsAdapter.clear();
	}

	public interface PhotoThumbnailsListener {

		public void onThumbnailClick(int index, JSONObject photo);

		public void onRequestMorePhotos();

	}

}
