/*
 * Builds one of two requests depending on the constructor: a GET for the GetMobile action with no
 * parameters, or a POST for CreateMobile that sends a visibility value.
 */
package net.obveno.api.requests.photos;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PhotosMobileAlbumRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Values for the visibility argument of the one-argument constructor, matching the codes
	 * listed in its doc comment.
	 */
	public static final int VISIBILITY_PUBLIC = 0;
	public static final int VISIBILITY_FRIENDS = 1;
	public static final int VISIBILITY_PRIVATE = 2;

	public PhotosMobileAlbumRequest() {
		super("GET", "Api/Mobile/V1/Photos", "GetMobile", new VZCommonSerializer());
	}

	/**
	 * 
	 * @param visibility
	 *            Sub-album visibility: 0- public<br/>
	 *            1- for friends only<br/>
	 *            2- private
	 * 
	 */
	public PhotosMobileAlbumRequest(int visibility) {
		super("POST", "Api/Mobile/V1/Photos", "CreateMobile", new VZCommonSerializer());

		setParameter("visibility", String.valueOf(visibility));

	}

}
