/*
 * Each test starts a StubServer with one accepted client, writes three 8x8 JPEGs and a text file
 * into a temp folder, and runs the uploader's main in a child JVM there. The child gets an image
 * URL pattern with three placeholders, the first a leading path segment taken from the first
 * argument, plus the token URL. Results are read from the exit code, the merged output and the
 * StubServer's request lines.
 */
package com.privevel.api.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privevel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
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
 * Runs Image Uploader 1.0.12 through its main in a child java, started in a folder of pictures,
 * against the stub server.
 */
class UploadFolderTest {

  private final StubServer stub = new StubServer("school:secret");
  private HttpServer server;
  private String url;

  @TempDir
  Path folder;

  @BeforeEach
  void start() throws Exception {
    server = stub.start(0);
    url = "http://localhost:" + server.getAddress().getPort();
    // B.JPG falls outside the lower-case .jpg match, so only two uploads are expected.
    for (String name : new String[] {"anna.jpg", "xjpg1.jpg", "B.JPG"}) {
      ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
          folder.resolve(name).toFile());
    }
    Files.writeString(folder.resolve("notes.txt"), "not a picture");
  }

  @AfterEach
  void stop() {
    server.stop(0);
    // Resets the token lifetime that the last test shortens.
    System.clearProperty("stub.token.seconds");
  }

  private String upload(int exitCode, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dimageuploader.url=" + url + "/%s/uddataplus/institutions/%s/%s",
        "-Deducloud.token.url=" + url + "/token",
        "-cp", System.getProperty("java.class.path"), ImageUploader.class.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).directory(folder.toFile())
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(),
        StandardCharsets.UTF_8);
    assertEquals(exitCode, process.waitFor(), output);
    return output;
  }

  @Test
  void checksTheConnectionThenUploadsEachJpg() throws Exception {
    // Arguments: path segment, institution number, API version, client id, secret, identifier
    // type; "Unilogin" is expected in lower case in the identifier.
    String output = upload(0, "prod", "123", "v1", "school", "secret", "Unilogin");

    assertTrue(output.contains("CONTOSO Image Uploader") && output.contains("1.0.12"), output);
    // Token POSTs are left out, so what remains is the info check followed by the two PUTs.
    List<String> answered = stub.requests.stream()
        .filter(line -> !line.startsWith("POST /token")).toList();
    assertEquals(3, answered.size(), answered.toString());
    // The first request after the token must be a GET of .../info, the connection check made
    // before any upload.
    assertTrue(answered.get(0).startsWith(
        "GET /prod/uddataplus/institutions/123/v1/info identifier=- bytes=0 status=200"));
    for (String identifier : new String[] {"anna", "xjpg1"}) {
      long bytes = Files.size(folder.resolve(identifier + ".jpg"));
      assertTrue(answered.contains("PUT /prod/uddataplus/institutions/123/v1/billeder identifier=unilogin:"
          + identifier + " bytes=" + bytes + " status=201 X-ImageUploader-Version=1.0.12"),
          answered.toString());
      // The output must list each file's path with the status it got.
      assertTrue(output.contains(folder.resolve(identifier + ".jpg") + " - 201"), output);
    }
  }

  @Test
  void startUpChecksStopTheRun() throws Exception {
    // A wrong secret and an unknown identifier type both end the run with exit code 1.
    assertTrue(upload(1, "prod", "123", "v1", "school", "wrong", "cpr")
        .contains("Client credentials are not valid"));
    assertTrue(upload(1, "prod", "123", "v1", "school", "secret", "email")
        .contains("email is not a valid identifier"));

    // With tokens that expire at once the info check gets 401; the run must report it, still exit
    // with 0, and upload nothing.
    System.setProperty("stub.token.seconds", "0");
    assertTrue(upload(0, "prod", "123", "v1", "school", "secret", "cpr")
        .contains("Could not validate connection/authorization"));
    assertTrue(stub.requests.stream().noneMatch(line -> line.startsWith("PUT")));
  }
}
