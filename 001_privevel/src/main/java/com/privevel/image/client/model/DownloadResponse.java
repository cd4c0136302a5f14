package com.privevel.image.client.model;

/**
 * Plain holder: found stays false and image null until a caller sets them.
 */
public class DownloadResponse {

	  // ETag for current image
	  public String etag = null;
	  public boolean found = false;
	  // raw image data
	  public byte[] image = null;

}
