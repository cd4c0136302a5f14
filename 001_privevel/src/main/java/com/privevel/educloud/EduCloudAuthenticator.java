/*
 * Builds a form-encoded client-credentials request from the id and secret given at construction,
 * posts it to a token URL that is fixed for the life of the JVM, and maps a 200 answer's JSON to
 * an EduCloudToken. Nothing is cached, so each fetch is a full round trip with its own HTTP
 * client.
 */
package com.privevel.educloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevel.educloud.model.EduCloudToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets an OAuth2 token from the EduCloud gateway by the client-credentials grant.
 */
public class EduCloudAuthenticator {

    /**
     * Read once when the class loads; setting educloud.token.url after that has no effect, so the
     * tests pass it as -D on a child JVM's command line.
     */
    private static final String TOKEN_URL = System.getProperty("educloud.token.url", "https://gateway.educloud.example/token");

    /**
     * The id and secret are sent as plain form fields in the body, not as an HTTP Basic header.
     */
    private final String clientId;
    private final String clientSecret;

    public EduCloudAuthenticator(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Asks for a new token on every call. Empty when the gateway answers anything but 200; an
     * IOException is rethrown unchecked.
     */
    public Optional<EduCloudToken> fetchEduCloudToken() {
        HttpPost post = new HttpPost(TOKEN_URL);
        // The charset is given explicitly because UrlEncodedFormEntity without one encodes as
        // ISO-8859-1, which cannot carry characters outside Latin-1 in the id or secret.
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "client_credentials"),
                new BasicNameValuePair("client_id", clientId),
                new BasicNameValuePair("client_secret", clientSecret)), StandardCharsets.UTF_8));
        // A new client per call, closed by try-with-resources, so the body must be read inside
        // this block before the connection goes away.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpResponse response = httpClient.execute(post);
            // Any other status, such as 401 for a wrong secret, returns empty without reading the
            // body.
            if (response.getStatusLine().getStatusCode() != 200) {
                return Optional.empty();
            }
            // Jackson's parse errors are IOExceptions too, so a 200 answer that is not JSON ends
            // up unchecked below, not as an empty result.
            return Optional.of(new ObjectMapper().readValue(response.getEntity().getContent(), EduCloudToken.class));
        } catch (IOException e) {
            // A refused connection also lands here, so callers can tell an unreachable server
            // (exception) from refused credentials (empty).
            throw new UncheckedIOException(e);
        }
    }
}
