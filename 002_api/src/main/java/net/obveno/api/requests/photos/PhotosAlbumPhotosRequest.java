/*
 * GET request for the AlbumPhotos action that lists an album's photos; one constructor sends only
 * the album id and limit, the other adds an offset for paging.
 */
package net.obveno.api.requests.photos;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PhotosAlbumPhotosRequest extends VZApiRequest<VZCommonResponse> {

	public PhotosAlbumPhotosRequest(String albumID, int limit) {
		super("GET", "Api/Mobile/V1/Photos", "AlbumPhotos", new VZCommonSerializer());

		setParameter("albumId", albumID);
		// The limit is sent as its decimal text, so 20 becomes "20".
		setParameter("limit", String.valueOf(limit));
	}

	public PhotosAlbumPhotosRequest(String albumID, int limit, int offset) {
		super("GET", "Api/Mobile/V1/Photos", "AlbumPhotos", new VZCommonSerializer());

		setParameter("albumId", albumID);
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}

}
