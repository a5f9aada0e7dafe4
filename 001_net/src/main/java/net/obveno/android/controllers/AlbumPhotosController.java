/*
 * Pages through the photos of one album. Each call passes the limit and the running item offset
 * kept by the parent class to getPhotos.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.VZCommonResponse;

public class AlbumPhotosController extends CommonIncrementalLoadingController {
	private String albumID;

	public AlbumPhotosController(Context context, String albumID) {
		super(context);
		// Only this constructor rejects a null album ID; the constructor that takes a limit does
		// not perform this check.
		if (albumID == null) {
			throw new IllegalStateException("albumID cannot be null");
		}
		this.albumID = albumID;
	}

	public AlbumPhotosController(Context context, String albumID, int limit) {
		super(context, limit);
		this.albumID = albumID;
	}

	@Override
	public void load(int limit, Integer offset, VZRpcCallback<VZCommonResponse> callback) {
		VZApiClient.getInstance(context).getPhotos(albumID, limit, offset, callback);
	}

	public String getAlbumID() {
		return albumID;
	}

}
