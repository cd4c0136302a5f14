package com.privevel.image.client.model;

/**
 * The json part of an upload: which tag the image gets, and who sent it.
 */
public class ImagePojo {

	public final String tagKey;
	public final String tagValue;
	public final String updaterInfo;

	public ImagePojo(String tagKey, String tagValue, String updaterInfo) {
		this.tagKey = tagKey;
		this.tagValue = tagValue;
		this.updaterInfo = updaterInfo;
	}

}
