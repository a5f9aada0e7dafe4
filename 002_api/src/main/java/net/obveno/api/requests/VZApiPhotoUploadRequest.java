package net.obveno.api.requests;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface has to be implemented if a request has to upload photos.
 */
public interface VZApiPhotoUploadRequest {
	/**
	 * Has to return the title of the photo.
	 * 
	 * @return Title of the photo.
	 */
	public String getPhotoTitle();
	
	/**
	 * Has to write the photo to a given stream.
	 * 
	 * @param outputStream
	 * @throws IOException
	 */
	public void writePhotoToStream(OutputStream outputStream) throws IOException;
}
