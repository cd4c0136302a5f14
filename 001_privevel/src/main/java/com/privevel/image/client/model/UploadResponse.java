package com.privevel.image.client.model;

/**
 * Status and body of an upload; a 201 body holds the new image id.
 */
public class UploadResponse {

	private String body;
	private int statusCode;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
