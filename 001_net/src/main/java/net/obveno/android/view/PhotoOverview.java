/*
 * Combines a photo-links teaser and a photo-albums teaser for one user and turns taps on them into
 * intents that switch to the "photo_thumbnails" tab. load stores the user ID and starts both
 * teasers loading. That stored ID is put into every intent, so load must run before a tap or the
 * "userID" extra carries null.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import net.obveno.android.R;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.teasers.PhotoAlbumsTeaser;
import net.obveno.android.view.teasers.PhotoLinksTeaser;

import org.json.JSONObject;

public class PhotoOverview extends LinearLayout {

	private PhotoLinksTeaser photoLinksTeaser;
	private PhotoAlbumsTeaser photoAlbumsTeaser;

	private String userID;

	public PhotoOverview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoOverview(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.photo_overview, this, true);

		photoAlbumsTeaser = setupPhotoAlbumsTeaser();
		photoLinksTeaser = setupPhotoLinksTeaser();
	}

	public void load(String userID) {
		this.userID = userID;
		photoLinksTeaser.load(userID);
		photoAlbumsTeaser.load(userID);
	}

	private PhotoAlbumsTeaser setupPhotoAlbumsTeaser() {
		PhotoAlbumsTeaser photoAlbumsTeaser = (PhotoAlbumsTeaser) findViewById(R.id.photo_albums);
		photoAlbumsTeaser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// A null item makes the tap do nothing. Otherwise the item's "albumId" and "name"
				// fields become the album ID and the header text.
				JSONObject item = (JSONObject) list.getItemAtPosition(position);
				if (item != null) {
					String albumID = item.optString("albumId");
					String albumName = item.optString("name");
					displayAlbum(albumID, albumName);
				}
			}
		});
		return photoAlbumsTeaser;
	}

	private PhotoLinksTeaser setupPhotoLinksTeaser() {
		PhotoLinksTeaser photoLinksTeaser = (PhotoLinksTeaser) findViewById(R.id.photo_links);
		photoLinksTeaser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayLinkedPhotos();
			}
		});
		return photoLinksTeaser;
	}

	protected void displayLinkedPhotos() {
		Context context = getContext();
		// Targets the same tab as an album tap but adds no album ID, and takes the header text
		// from a string resource instead of an item field.
		Intent linkedPhotosIntent = Utils.getTabSwitchIntent("photo_thumbnails");
		linkedPhotosIntent.putExtra("userID", userID);
		linkedPhotosIntent.putExtra("headerText", context.getResources().getString(R.string.photo_links));
		context.startActivity(linkedPhotosIntent);
	}

	protected void displayAlbum(String albumID, String albumName) {
		Intent albumPhotosIntent = Utils.getTabSwitchIntent("photo_thumbnails");
		albumPhotosIntent.putExtra("userID", userID);
		albumPhotosIntent.putExtra("albumID", albumID);
		// The album name is passed as the headerText extra, the same key the linked-photos intent
		// fills from a resource.
		albumPhotosIntent.putExtra("headerText", albumName);
		getContext().startActivity(albumPhotosIntent);
	}

	/**
	 * Both teasers receive the same indicator instance.
	 */
	public void setLoadingIndicator(LoadingActivity loadingActivity) {
		photoLinksTeaser.setLoadingIndicator(loadingActivity);
		photoAlbumsTeaser.setLoadingIndicator(loadingActivity);
	}

}
