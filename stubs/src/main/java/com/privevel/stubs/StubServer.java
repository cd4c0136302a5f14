/*
 * Serves HTTP on the loopback address through one handler that dispatches by method and path, over
 * three in-memory maps: client secrets from the constructor, issued tokens with their expiry
 * times, and pictures keyed by random ids. POST /token issues a random UUID token to a listed
 * client for stub.token.seconds (3600 by default), and the image API paths accept only a bearer
 * token that has not expired. GET info answers OK, and PUT billeder stores the multipart billede
 * part under a type and identifier taken from the parts or the query. Under /images, POST stores a
 * picture under the tags in its json part, GET returns the newest picture for an id or tag pair as
 * JPEG, scaled when both width and height are positive and answered 304 when the ETag matches, and
 * DELETE removes the matches. An IOException while answering becomes a 400 carrying its message.
 * The handler then logs one line for the request, prints it and adds it to requests.
 */
package com.privevel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

/**
 * Stand-in servers for this machine only, in one program on localhost:
 * - a plain stand-in for the EduCloud gateway's token endpoint (POST /token, client-credentials grant);
 * - a small in-memory replacement for the image API under .../uddataplus/institutions/{instnr}/{version}
 *   (GET info, PUT billeder) and for the image service under /images, over one store of pictures.
 * Prints one line for each request it answers.
 */
public class StubServer {

    private static final Pattern IMAGE_API = Pattern.compile(".*/uddataplus/institutions/[^/]+/[^/]+/(info|billeder)");
    private static final String[] LOGGED_HEADERS = {"X-ImageUploader-Version", "instnr", "X-Support-Bruger", "X-Aarsag"};

    private final Map<String, String> secrets = new HashMap<>();
    /** Token to the time in milliseconds it stops being good. */
    private final Map<String, Long> tokens = new HashMap<>();
    /** Image id to picture, oldest first. */
    private final Map<String, Picture> pictures = new LinkedHashMap<>();
    /** The lines printed, one for each request answered. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private static class Picture {
        final String tagKey;
        final String tagValue;
        final byte[] bytes;

        Picture(String tagKey, String tagValue, byte[] bytes) {
            this.tagKey = tagKey;
            this.tagValue = tagValue;
            this.bytes = bytes;
        }
    }

    /** What one request is answered, and what its line tells. */
    private static class Answer {
        int status = 200;
        String contentType = "text/plain";
        byte[] body = new byte[0];
        String etag;
        String identifier = "-";
        int bytes;
    }

    /**
     * @param credentials CLIENT_ID:CLIENT_SECRET pairs that the token endpoint accepts
     */
    public StubServer(String... credentials) {
        for (String credential : credentials) {
            String[] pair = credential.split(":", 2);
            secrets.put(pair[0], pair[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar stubs.jar PORT CLIENT_ID:CLIENT_SECRET [CLIENT_ID:CLIENT_SECRET ...]");
            System.exit(1);
        }
        HttpServer server = new StubServer(Arrays.copyOfRange(args, 1, args.length)).start(Integer.parseInt(args[0]));
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Listens on localhost; port 0 takes a free one. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer = new Answer();
        try {
            answer(exchange, answer);
        } catch (IOException e) {
            answer.status = 400;
            answer.body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " identifier=" + answer.identifier + " bytes=" + answer.bytes + " status=" + answer.status);
        for (String header : LOGGED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) {
                line.append(" ").append(header).append("=").append(value);
            }
        }
        requests.add(line.toString());
        System.out.println(line);

        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        if (answer.etag != null) {
            exchange.getResponseHeaders().set("ETag", answer.etag);
        }
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher api = IMAGE_API.matcher(path);
        if (method.equals("POST") && path.equals("/token")) {
            token(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), answer);
        } else if (api.matches()) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long goodUntil = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (goodUntil == null || System.currentTimeMillis() >= goodUntil) {
                answer.status = 401;
            } else if (method.equals("GET") && api.group(1).equals("info")) {
                answer.body = "OK".getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("PUT") && api.group(1).equals("billeder")) {
                Map<String, byte[]> parts = parts(exchange);
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String type = parts.containsKey("type") ? text(parts.get("type")) : query.containsKey("cpr") ? "cpr" : "unilogin";
                String identifier = parts.containsKey("value") ? text(parts.get("value")) : query.get(type);
                store(parts.get("billede"), type, identifier, answer);
                exchange.getResponseHeaders().set("X-Uddata-Api-Request-Uuid", UUID.randomUUID().toString());
            } else {
                answer.status = 404;
            }
        } else if (path.startsWith("/images")) {
            images(exchange, method, path.substring("/images".length()).split("/"), answer);
        } else {
            answer.status = 404;
        }
    }

    /** segments is "" for /images, else "", id or "", tagKey, tagValue. */
    private void images(HttpExchange exchange, String method, String[] segments, Answer answer) throws IOException {
        if (method.equals("POST") && segments.length <= 1) {
            Map<String, byte[]> parts = parts(exchange);
            JsonNode json = new ObjectMapper().readTree(parts.getOrDefault("json", "{}".getBytes(StandardCharsets.UTF_8)));
            store(parts.get("image"), json.path("tagKey").asText(), json.path("tagValue").asText(), answer);
            return;
        }
        List<String> ids = new ArrayList<>();
        if (segments.length == 2 && pictures.containsKey(segments[1])) {
            ids.add(segments[1]);
        } else if (segments.length == 3) {
            answer.identifier = segments[1] + ":" + segments[2];
            pictures.forEach((id, picture) -> {
                if (picture.tagKey.equals(segments[1]) && picture.tagValue.equals(segments[2])) {
                    ids.add(id);
                }
            });
        }
        if (method.equals("DELETE")) {
            ids.forEach(pictures::remove);
            answer.status = 204;
        } else if (method.equals("GET") && !ids.isEmpty()) {
            String id = ids.get(ids.size() - 1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int height = Integer.parseInt(query.getOrDefault("height", "0"));
            int width = Integer.parseInt(query.getOrDefault("width", "0"));
            answer.etag = "\"" + id + "-" + width + "x" + height + "\"";
            if (answer.etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                answer.status = 304;
                return;
            }
            byte[] bytes = pictures.get(id).bytes;
            answer.body = height > 0 && width > 0 ? scale(bytes, width, height) : bytes;
            answer.bytes = answer.body.length;
            answer.contentType = "image/jpeg";
        } else {
            answer.status = 404;
        }
    }

    private void token(Map<String, String> form, Answer answer) {
        String clientId = form.get("client_id");
        if (!"client_credentials".equals(form.get("grant_type")) || clientId == null
                || !secrets.containsKey(clientId) || !secrets.get(clientId).equals(form.get("client_secret"))) {
            answer.status = 401;
            return;
        }
        long seconds = Long.getLong("stub.token.seconds", 3600);
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + seconds * 1000);
        answer.identifier = clientId;
        answer.contentType = "application/json";
        answer.body = String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}", token, seconds)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps the picture under a new id, answered with 201. */
    private void store(byte[] picture, String tagKey, String tagValue, Answer answer) throws IOException {
        if (picture == null || tagValue == null) {
            throw new IOException(picture == null ? "no picture part" : "no identifier");
        }
        String id = UUID.randomUUID().toString();
        pictures.put(id, new Picture(tagKey, tagValue, picture));
        answer.status = 201;
        answer.identifier = tagKey + ":" + tagValue;
        answer.bytes = picture.length;
        answer.body = id.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] scale(byte[] picture, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(picture));
        if (source == null) {
            throw new IOException("not a picture");
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    /** The multipart body's parts by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        try {
            FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
                @Override
                public String getCharacterEncoding() {
                    return StandardCharsets.UTF_8.name();
                }

                @Override
                public int getContentLength() {
                    return -1;
                }

                @Override
                public String getContentType() {
                    return exchange.getRequestHeaders().getFirst("Content-Type");
                }

                @Override
                public InputStream getInputStream() {
                    return exchange.getRequestBody();
                }
            });
            while (items.hasNext()) {
                FileItemStream item = items.next();
                try (InputStream in = item.openStream()) {
                    parts.put(item.getFieldName(), in.readAllBytes());
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e.getMessage(), e);
        }
        return parts;
    }

    /** Decodes a query string or form body; null gives an empty map. */
    private static Map<String, String> query(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String text(byte[] part) {
        return new String(part, StandardCharsets.UTF_8);
    }
}
