package net.obveno.api.requests.photos;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Mobile album
 * <p>
 * Load all photos of mobile albums<br />
 * <b>Parameters</b><br />
 * <ul>
 * <li><i>(for POST only)</i> visibility (only values 0,1 and 2 are allowed)</li>
 * </ul>
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 * <p/>
 *
 * <pre>
 * {
 * 	 "type.summary": "created_at;user_id;friendly_name;name;amount_photos;visibility",
 * 	 "type.items": [
 * 	 	{
 * 	 		"created_at" : "TimeStamp",
 * 	 		"user_id" : "user_id",
 * 	 		"friendly_name" : "friendly_name",
 * 	 		"name" : "name",
 * 	 		"amount_photos" : "amount_photos",
 * 	 		"visibility" : "albumVisibility"
 * 	 	}
 *    ]
 * }
 * </pre>
 *
 *
 */
public class PhotosMobileAlbumRequest extends VZApiRequest<VZCommonResponse> {

	/** visibility of an album set to public for everyone */
	public static final int VISIBILITY_PUBLIC = 0;
	/** visibility of an album set to public for friends */
	public static final int VISIBILITY_FRIENDS = 1;
	/** visibility of an album set to private */
	public static final int VISIBILITY_PRIVATE = 2;

	/**
	 * Without arguments this is a GET that lists the mobile albums.
	 */
	public PhotosMobileAlbumRequest() {
		super("GET", "Api/Mobile/V1/Photos", "GetMobile", new VZCommonSerializer());
	}

	/**
	 * The visibility value is sent unchecked, so callers should use one of the constants above.
	 */
	public PhotosMobileAlbumRequest(int visibility) {
		// With a visibility argument the same class becomes a POST that creates a mobile album.
		super("POST", "Api/Mobile/V1/Photos", "CreateMobile", new VZCommonSerializer());
		setParameter("visibility", String.valueOf(visibility));
	}
}
