/*
 * Checks the four static HTTP calls of UddataHttpKlient. Each takes a URL, headers and callbacks,
 * and reports any answer to an IResponseHandler and an IOException to an IErrorHandler. The
 * handlers here collect status codes and exceptions into lists that each test inspects afterwards.
 */
package com.privevel.uddata.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privevel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

class UddataHttpKlientTest {

	private final List<Integer> statuses = new ArrayList<>();
	private final List<IOException> errors = new ArrayList<>();
	/**
	 * Records every status, so 401 and 404 answers land here too, not in errors.
	 */
	private final IResponseHandler responseHandler = response -> statuses.add(response.getStatusLine().getStatusCode());
	private final IErrorHandler errorHandler = errors::add;

	@Test
	void eachVerbHandsTheAnswerToTheResponseHandler() throws Exception {
		HttpServer server = new StubServer("school:secret").start(0);
		String url = "http://localhost:" + server.getAddress().getPort();
		Header[] headers = {new BasicHeader("X-ImageUploader-Version", "test")};
		// Supplies the request body when called; this form is a credential pair the server
		// accepts, so the POST answers 200.
		IRequestHandler login = () -> new UrlEncodedFormEntity(List.of(new BasicNameValuePair("grant_type", "client_credentials"),
				new BasicNameValuePair("client_id", "school"), new BasicNameValuePair("client_secret", "secret")), StandardCharsets.UTF_8);
		IRequestHandler picture = () -> new ByteArrayEntity(new byte[] {1, 2, 3});
		try {
			UddataHttpKlient.callServicePOST(url + "/token", headers, login, responseHandler, errorHandler);
			// Nothing is stored, so GET of an unknown id is 404, while the StubServer answers any
			// DELETE with 204.
			UddataHttpKlient.callServiceGET(url + "/images/missing", headers, responseHandler, errorHandler);
			UddataHttpKlient.callServiceDELETE(url + "/images/missing", headers, responseHandler, errorHandler);
			// The path matches the StubServer's image API pattern but sends no bearer token, so
			// the answer is 401.
			UddataHttpKlient.callServicePUT(url + "/x/uddataplus/institutions/1/v1/billeder", headers, picture, responseHandler, errorHandler);
		} finally {
			server.stop(0);
		}
		// Statuses are checked in call order, so each call must have reported its status before
		// returning.
		assertEquals(List.of(200, 404, 204, 401), statuses);
		assertTrue(errors.isEmpty());
	}

	@Test
	void aRefusedConnectionGoesToTheErrorHandler() throws Exception {
		HttpServer server = new StubServer().start(0);
		// Stopping at once frees the port, so the next connect is refused.
		server.stop(0);
		UddataHttpKlient.callServiceGET("http://localhost:" + server.getAddress().getPort() + "/images/1", new Header[0], responseHandler, errorHandler);

		assertTrue(statuses.isEmpty());
		assertEquals(1, errors.size());
		// The refusal must reach the error handler as the ConnectException itself, not wrapped.
		assertTrue(errors.get(0) instanceof ConnectException, errors.toString());
	}

	@Test
	void postAndPutLogTheirHeadersButNotTheBearerToken() throws Exception {
		HttpServer server = new StubServer().start(0);
		server.stop(0);
		String url = "http://localhost:" + server.getAddress().getPort() + "/images";
		Header[] headers = {new BasicHeader("Authorization", "Bearer secret-token")};
		IRequestHandler picture = () -> new ByteArrayEntity(new byte[] {1});
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			UddataHttpKlient.callServicePOST(url, headers, picture, responseHandler, errorHandler);
			UddataHttpKlient.callServicePUT(url, headers, picture, responseHandler, errorHandler);
		} finally {
			// Restored in finally so a failing call cannot leave System.err redirected for later
			// tests.
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Authorization"), log.toString());
		assertFalse(log.toString().contains("secret-token"), log.toString());
	}
}
