/*
 * Receives the response of a UddataHttpKlient call before its client closes.
 */
package com.privevel.uddata.http;

import org.apache.http.HttpResponse;

public interface IResponseHandler {
	void handleResponse(HttpResponse response);
}
