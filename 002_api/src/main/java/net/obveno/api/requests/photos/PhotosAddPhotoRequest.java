/*
 * Abstract POST request for the AddPhoto action, carrying an album id and an optional title that
 * getPhotoTitle also returns for VZApiPhotoUploadRequest.
 */
package net.obveno.api.requests.photos;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiPhotoUploadRequest;
import net.obveno.api.requests.VZApiRequest;
import net.obveno.api.tools.Tools;

public abstract class PhotosAddPhotoRequest extends VZApiRequest<VZCommonResponse> implements
		VZApiPhotoUploadRequest {

	private String photoTitle;

	public PhotosAddPhotoRequest(String albumId, String title) {
		super("POST", "Api/Mobile/V1/Photos", "AddPhoto", new VZCommonSerializer());

		photoTitle = title;

		setParameter("albumId", albumId);

		// A null or empty title adds no parameter, though getPhotoTitle still returns it
		// unchanged.
		if (!Tools.isEmpty(title))
			setParameter("title", title);
	}

	@Override
	public String getPhotoTitle() {
		return photoTitle;
	}

}
