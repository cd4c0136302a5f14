/*
 * Sends one HTTP request per call with Apache HttpClient, handing the response to an
 * IResponseHandler and any IOException to an IErrorHandler. POST and PUT take their body from an
 * IRequestHandler and log each header first. Every call opens and closes its own default client,
 * so calls share no connection state.
 */
package com.privevel.uddata.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UddataHttpKlient {

	private static final Logger log = LoggerFactory.getLogger(UddataHttpKlient.class);
		
	/**
	 * setHeaders replaces the request's headers with the given array; GET and DELETE send no body.
	 */
	public static void callServiceGET(String url,Header[] headers, IResponseHandler responseHandler, IErrorHandler errorHandler) {
		log.info("GET "+url);
		// The client closes when the try block ends, so the handler must read the entity before
		// handleResponse returns.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeaders(headers);
			responseHandler.handleResponse(httpClient.execute(httpGet));
		} catch (IOException e) {
			// IOExceptions from execute or from closing the client land here; unchecked exceptions
			// from the handlers reach the caller.
			errorHandler.handleError(e);
		}
		
	}
	
	public static void callServiceDELETE(String url,Header[] headers, IResponseHandler responseHandler, IErrorHandler errorHandler) {
		log.info("DELETE "+url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpDelete httpDelete = new HttpDelete(url);
			httpDelete.setHeaders(headers);
			responseHandler.handleResponse(httpClient.execute(httpDelete));
		} catch (IOException e) {
			errorHandler.handleError(e);
		}
	}
	
	public static void callServicePOST(String url,Header[] headers, IRequestHandler requestHandler, IResponseHandler responseHandler, IErrorHandler errorHandler) {
		log.info("POST "+url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(url);
			// headers must not be null, since its length is read directly.
			for (int i=0; i < headers.length; i++) {
				httpPost.addHeader(headers[i].getName(), headers[i].getValue());
			}
			httpPost.setEntity(requestHandler.buildRequest());
			log.info(httpPost.toString());
			Header[] allHeaders = httpPost.getAllHeaders();
			log.info("Headers:");
			for (int i=0; i < allHeaders.length; i++) {
				// Headers named Authorization in any letter case are logged with the value masked,
				// so "authorization: Bearer x" shows as "authorization: ***".
				log.info(allHeaders[i].getName().equalsIgnoreCase("Authorization") ? allHeaders[i].getName() + ": ***" : allHeaders[i].toString());
			}
			responseHandler.handleResponse(httpClient.execute(httpPost));
		} catch (IOException e) {
			errorHandler.handleError(e);
		}
	}	
	
	/**
	 * Same steps as callServicePOST, sent as PUT; a null header array fails the same way.
	 */
	public static void callServicePUT(String url,Header[] headers, IRequestHandler requestHandler, IResponseHandler responseHandler, IErrorHandler errorHandler) {
		log.info("PUT "+url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPut httpPut = new HttpPut(url);
			for (int i=0; i < headers.length; i++) {
				httpPut.addHeader(headers[i].getName(), headers[i].getValue());
			}
			httpPut.setEntity(requestHandler.buildRequest());
			log.info(httpPut.toString());
			Header[] allHeaders = httpPut.getAllHeaders();
			log.info("Headers:");
			for (int i=0; i < allHeaders.length; i++) {
				log.info(allHeaders[i].getName().equalsIgnoreCase("Authorization") ? allHeaders[i].getName() + ": ***" : allHeaders[i].toString());
			}
			responseHandler.handleResponse(httpClient.execute(httpPut));
		} catch (IOException e) {
			errorHandler.handleError(e);
		}
	}

}
