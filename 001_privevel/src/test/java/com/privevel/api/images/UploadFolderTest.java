/*
 * Each test starts a StubServer on a free port and puts two JPEGs and a text file into a temporary
 * folder. It then runs the uploader's main in a separate JVM with that folder as its working
 * directory, with both service URLs pointed at the server through system properties. Assertions
 * combine the child's exit code and merged output with the request lines the StubServer records in
 * its requests list. Token lifetime is set through stub.token.seconds, which the server reads in
 * this JVM each time it issues a token.
 */
package com.privevel.api.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privevel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Image Uploader 1.1.4 through its main in a child java, started in a folder of pictures,
 * against the stub server.
 */
class UploadFolderTest {

    /**
     * Two accepted client id/secret pairs: an ordinary school client and the SUPPORT_CLIENT_ID one
     * that the support-client test uses.
     */
    private final StubServer stub = new StubServer("school:secret", "SUPPORT_CLIENT_ID:help");
    private HttpServer server;
    private String url;

    @TempDir
    Path folder;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, and the URL is built from the port actually bound.
        server = stub.start(0);
        url = "http://localhost:" + server.getAddress().getPort();
        // Real JPEG data written by ImageIO; each file's length is later compared with the byte
        // count the server logged for its upload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", folder.resolve("0101011234.jpg").toFile());
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "jpg", folder.resolve("anna.JPEG").toFile());
        // Must be reported as invalid and never uploaded.
        Files.writeString(folder.resolve("notes.txt"), "not a picture");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Cleared so a short token lifetime set by one test does not carry into the next; without
        // it the StubServer issues 3600-second tokens.
        System.clearProperty("stub.token.seconds");
    }

    /**
     * Runs main in a new JVM on the same classpath and reads all merged output before waitFor, so
     * a full pipe cannot block the child; a wrong exit code fails the test and shows that output.
     */
    private String upload(int exitCode, String... args) throws Exception {
        // The two %s are left for the uploader to fill; with arguments 123 and v1 the tests expect
        // the path /uddataplus/institutions/123/v1/billeder.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dimageuploader.url=" + url + "/uddataplus/institutions/%s/%s", "-Deducloud.token.url=" + url + "/token",
                "-cp", System.getProperty("java.class.path"), ImageUploader.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    private List<String> uploads() {
        // Only PUT lines are uploads; token POSTs are recorded as well.
        return stub.requests.stream().filter(line -> line.startsWith("PUT")).toList();
    }

    @Test
    void uploadsEachJpegOfTheFolderAndLogsItsId() throws Exception {
        // Arguments in order: institution number, API version, client id, secret, identifier type.
        // The upper-case "CPR" is expected as lower-case "cpr:" in each identifier.
        String output = upload(0, "123", "v1", "school", "secret", "CPR");

        assertTrue(output.contains("'notes.txt' is not a valid image"), output);
        List<String> uploads = uploads();
        assertEquals(2, uploads.size(), stub.requests.toString());
        for (String name : new String[] {"0101011234.jpg", "anna.JPEG"}) {
            File picture = folder.resolve(name).toFile();
            // The identifier is the name up to its first dot, so "0101011234.jpg" gives 0101011234
            // and the .JPEG file gives its base name too.
            String identifier = name.substring(0, name.indexOf('.'));
            // The StubServer writes method, path, type:value identifier, picture size and status,
            // then the logged headers in fixed order; instnr must carry the institution number.
            assertTrue(uploads.contains("PUT /uddataplus/institutions/123/v1/billeder identifier=cpr:" + identifier + " bytes="
                    + picture.length() + " status=201 X-ImageUploader-Version=1.1.4 instnr=123"), uploads.toString());
            assertTrue(output.contains("Image: " + picture.getAbsolutePath() + " got uploaded with image ressource id: "), output);
        }
    }

    @Test
    void supportClientSendsItsUserAndReasonAndMustGiveThem() throws Exception {
        // A support client passes two more arguments, a support user and a reason, which must
        // reach the server as the X-Support-Bruger and X-Aarsag headers.
        upload(0, "123", "v1", "SUPPORT_CLIENT_ID", "help", "unilogin", "anna", "new pupil");
        assertEquals(2, uploads().size());
        for (String line : uploads()) {
            assertTrue(line.contains("identifier=unilogin:") && line.endsWith(" X-Support-Bruger=anna X-Aarsag=new pupil"), line);
        }

        // Leaving both out ends the run with exit code 1 and a message in Danish.
        String output = upload(1, "123", "v1", "SUPPORT_CLIENT_ID", "help", "unilogin");
        assertTrue(output.contains("Du mangler at angive supportbruger eller"), output);
    }

    @Test
    void startUpChecksEndTheRunWithExitOne() throws Exception {
        // An unknown identifier type stops the run before any request is sent, token request
        // included.
        assertTrue(upload(1, "123", "v1", "school", "secret", "email").contains("email is not a valid identifier"));
        assertTrue(stub.requests.isEmpty(), stub.requests.toString());
        // With a wrong secret the token request is made but no upload follows.
        assertTrue(upload(1, "123", "v1", "school", "wrong", "cpr").contains("Client credentials are not valid"));
        assertTrue(uploads().isEmpty());
        // With the server stopped, the token request cannot connect, which the uploader reports
        // differently from refused credentials.
        server.stop(0);
        assertTrue(upload(1, "123", "v1", "school", "secret", "cpr").contains("Could not login"));
    }

    @Test
    void refusedTokenIsRenewedAndThePictureSentAgain() throws Exception {
        // With one-second tokens the test expects the first PUT to pass and the second to get 401;
        // the uploader then fetches a new token and sends that picture again, so there are three
        // PUT lines.
        System.setProperty("stub.token.seconds", "1");
        String output = upload(0, "123", "v1", "school", "secret", "cpr");

        assertTrue(output.contains("Got status 401 - Fetching new Token for retry"), output);
        List<String> uploads = uploads();
        assertEquals(3, uploads.size(), uploads.toString());
        assertTrue(uploads.get(1).contains("status=401") && uploads.get(2).contains("status=201"), uploads.toString());
    }

    @Test
    void tokenRefusedFourTimesEndsTheRunWithMinusOne() throws Exception {
        // Zero seconds makes each token expire at once, since the StubServer refuses when now >=
        // goodUntil, so all four attempts (one plus three retries) get 401.
        System.setProperty("stub.token.seconds", "0");
        // 255 is how an exit status of -1 reads back on POSIX systems, which keep only the low 8
        // bits.
        String output = upload(255, "123", "v1", "school", "secret", "cpr");

        assertTrue(output.contains("Failed to retry 3 times"), output);
        assertEquals(4, uploads().size());
    }
}
