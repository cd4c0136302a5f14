/*
 * Uploads every .jpg file in the working directory to an image API, one multipart HTTP PUT per
 * file, using the file name (without ".jpg") as the person identifier. main validates six
 * arguments, parses the identifier type and requires the authenticator to yield a token. It then
 * fills URL_TEMPLATE and calls testConnection; process runs only if that succeeds. process lists
 * the images and calls uploadImage for each one, pausing one second after each upload. Every
 * request asks the shared authenticator for a bearer token instead of storing one.
 */
package com.privevel.api.images;

import com.privevel.educloud.EduCloudAuthenticator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ImageUploader {

  private static final Logger log = ImageLogger.logger;

  /**
   * Filled in order env, institution number, API version. For example, "prod", "123" and "v1" end
   * the URL with "/prod/uddataplus/institutions/123/v1". The system property imageuploader.url
   * replaces it.
   */
  public static String URL_TEMPLATE = System.getProperty("imageuploader.url",
      "https://api.contoso.example/%s/uddataplus/institutions/%s/%s");

  private EduCloudAuthenticator eduCloudAuthenticator;
  private String actualUrl;
  /**
   * Chooses the query parameter name used by uploadImage, either cpr or unilogin.
   */
  private Type type = null;

  public ImageUploader(EduCloudAuthenticator eduCloudAuthenticator,
      String actualUrl, Type type) {
    this.eduCloudAuthenticator = eduCloudAuthenticator;
    this.actualUrl = actualUrl;
    this.type = type;
  }

  /**
   * True when the authenticator currently yields a token.
   */
  public boolean isAuthorized() {
    return eduCloudAuthenticator.fetchEduCloudToken().isPresent();
  }

  /**
   * Resolving the empty path gives the JVM working directory, so process scans the directory the
   * program was started from.
   */
  public String getCurrentDirectory() {
    return Paths.get("").toAbsolutePath().toString();
  }

  public File[] getJPEGImages(String path) {

    // Creating a File object for directory
    File directory = new File(path);
    // filter that only returns .jpg files
    if (directory.isDirectory()) {
      return directory.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          // Matching is case-sensitive, so "a.JPG" and "a.jpeg" are skipped. A file named exactly
          // ".jpg" is skipped because it would give an empty identifier.
          return name.endsWith(".jpg") && !name.equals(".jpg");
        }
      });
    } else {
      // Unchecked, so from process it propagates out of main.
      throw new RuntimeException(path + " is not a directory");
    }
  }

  public boolean testConnection() {

    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      // Only status 200 counts as success; any other status, or an IOException, makes this return
      // false.
      HttpGet httpGet = new HttpGet(actualUrl + "/info");
      // Optional.get needs a present token; main checks for one before building the uploader.
      String bearer = "Bearer " + eduCloudAuthenticator
          .fetchEduCloudToken().get().getAccess_token();
      httpGet.setHeader("Authorization", bearer);
      HttpResponse response = httpClient.execute(httpGet);
      int statuscode = response.getStatusLine().getStatusCode();
      if (statuscode == 200) {
        return true;
      }
    } catch (IOException e) {
      log.severe("Networking error: " + e.getMessage());
    }

    return false;
  }

  public void uploadImage(File image) {
    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpPut put = null;
    // The identifier is URL-encoded into the query parameter named after the type. For example,
    // "0101.jpg" with cpr gives actualUrl + "/billeder?cpr=0101".
    switch (type) {
    case cpr:
      put = new HttpPut(
          actualUrl + "/billeder?cpr="
              + URLEncoder.encode(getIdentifierFromImage(image), StandardCharsets.UTF_8));
      break;
    case unilogin:
      put = new HttpPut(
          actualUrl + "/billeder?unilogin="
              + URLEncoder.encode(getIdentifierFromImage(image), StandardCharsets.UTF_8));
      break;
    default:
      System.exit(-1);
    }
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

    // The part named "billede" carries the raw file bytes under the original file name.
    builder.addBinaryBody("billede", image, ContentType.DEFAULT_BINARY,
        image.getName());

    HttpEntity entity = builder.build();
    String bearer = "Bearer " + eduCloudAuthenticator
        .fetchEduCloudToken().get().getAccess_token();
    put.setHeader("Authorization", bearer);

    // Lets the server see which client version sent the upload.
    put.setHeader("X-ImageUploader-Version", ClientVersion.VERSION);
    put.setEntity(entity);

    try {
      // The status is only logged. A non-2xx response neither stops process nor retries.
      HttpResponse response = httpClient.execute(put);
      int statuscode = response.getStatusLine().getStatusCode();
      String msg = "Uploading: " + image.getAbsolutePath();
      log.info(msg + " - " + statuscode);
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      // Each upload creates and closes its own client, so no connection is reused between images.
      httpClient.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public String getIdentifierFromImage(File image) {
    // parts[0] is the text before the first ".jpg", e.g. "0101.jpg" gives "0101".
    String[] parts = image.getName().split("\\.jpg");

    return parts[0];
  }

  public boolean isValidCPR(String cpr) {
    return true;
  }

  public void process() {
    String currentDirectory = getCurrentDirectory();
    File[] validImages = getJPEGImages(currentDirectory);

    // The estimate counts two seconds per image, so 30 images log "60 seconds". Only one second of
    // that is the explicit sleep.
    log.info("Estimated process time: " + validImages.length * 2 + " seconds");

    for (int i = 0; i < validImages.length; i++) {
      if (isValidCPR(getIdentifierFromImage(validImages[i]))) {
        uploadImage(validImages[i]);
        try {
          // Puts at least one second between consecutive uploads.
          TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ie) {
        }
      } else {
        log.severe(
            "Invalid cpr in file: " + validImages[i].getAbsolutePath());
      }
    }
    log.info("...done uploading images");
  }

  public static void main(String[] args) {

    log.info("########## - CONTOSO Image Uploader - ##########");
    log.info("Client Version: " + ClientVersion.VERSION);
    log.info("###################################################\n");

    // Arguments beyond the sixth are ignored. Missing ones log the usage, wait five seconds and
    // exit with status 1.
    if (args.length < 6) {
      log.warning("You must provide arguments: (1)env, (2)institution_number, "
          + "(3)api_version, (4)client_id, (5)client_secret, "
          + "(6) identifier(cpr,unilogin)");
      try {
        TimeUnit.SECONDS.sleep(5);
      } catch (InterruptedException ie) {
      }
      System.exit(1);
    }

    String env = args[0].trim();
    String instnr = args[1].trim();
    String version = args[2].trim();
    String clientId = args[3].trim();
    String clientSecret = args[4].trim();
    Type type = null;
    try {
      // Lowercasing lets "CPR" or "Unilogin" match the constants cpr and unilogin.
      type = Type.valueOf(args[5].trim().toLowerCase());
    } catch (IllegalArgumentException iae) {
      log.warning(args[5] + " is not a valid identifier");
      try {
        TimeUnit.SECONDS.sleep(5);
        System.exit(1);
      } catch (InterruptedException ie) {
      }
    }

    EduCloudAuthenticator eduCloudAuthenticator = new EduCloudAuthenticator(
        clientId, clientSecret);
    // A missing token here means the credentials were rejected, and the program exits before any
    // network test.
    if (!eduCloudAuthenticator.fetchEduCloudToken().isPresent()) {
      log.warning(
          "Client credentials are not valid - please contact CONTOSO");
      try {
        TimeUnit.SECONDS.sleep(5);
      } catch (InterruptedException ie) {
      }
      System.exit(1);
    }

    // For example, env "prod", institution "123" and version "v1" give
    // ".../prod/uddataplus/institutions/123/v1".
    String url = String.format(URL_TEMPLATE, env, instnr, version);

    ImageUploader imageUploader = new ImageUploader(eduCloudAuthenticator,
        url, type);

    // Images are processed only after the /info request returns 200 with the token.
    if (imageUploader.testConnection()) {
      log.info("Client successfully authenticated - processing images...");
      imageUploader.process();
    } else {
      log.warning(
          "Could not validate connection/authorization - please contact CONTOSO");
    }
  }

}
