/*
 * Uploads each .jpg or .jpeg image in the working directory to an image service with HTTP PUT, one
 * multipart request per file, skipping names that start with a dot. main checks the command-line
 * arguments, tests the client credentials by fetching a token, builds the endpoint from
 * URL_TEMPLATE and hands off to process. process lists the images and fetches the bearer token
 * that uploadImage then reads from the shared token field. It pauses a second between uploads.
 * uploadImage fetches a new token and calls itself again on a 401 or 403, counting attempts in a
 * static field, and ends the program after three.
 */
package com.privevel.api.images;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevel.educloud.EduCloudAuthenticator;
import com.privevel.educloud.model.EduCloudToken;
import com.privevel.image.client.model.ImagePojo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ImageUploader {
    private static final Logger log = ImageLogger.logger;
    /**
     * First placeholder takes the institution number, second the API version. Both are filled in
     * by main. The system property imageuploader.url replaces it.
     */
    public static String URL_TEMPLATE = System.getProperty("imageuploader.url", "https://api.imageservice.example/uddataplus/institutions/%s/%s");

    private String actualUrl;
    private EduCloudAuthenticator eduCloudAuthenticator;
    private Type type = null;
    /**
     * Bearer token that uploadImage reads. It stays null until process or a retry in uploadImage
     * sets it, so uploadImage cannot run before process has fetched it.
     */
    private EduCloudToken token = null;
    /**
     * Counts the token refetches for the current image. It is static, so every instance shares it,
     * and uploadImage sets it back to 0 when a call finishes.
     */
    private static int retry = 0;
    private final String supportBruger;
    private final String supportAarsag;

    public ImageUploader(EduCloudAuthenticator eduCloudAuthenticator, String actualUrl, Type type, String supportBruger, String supportAarsag) {
        this.eduCloudAuthenticator = eduCloudAuthenticator;
        this.actualUrl = actualUrl;
        this.type = type;
        this.supportAarsag = supportAarsag;
        this.supportBruger = supportBruger;
    }

    public boolean isAuthorized() {
        return eduCloudAuthenticator.fetchEduCloudToken().isPresent();
    }

    /**
     * Paths.get("") resolves to the directory the JVM was started in, so images are read from
     * there.
     */
    public String getCurrentDirectory() {
        return Paths.get("").toAbsolutePath().toString();
    }

    /**
     * Keeps files whose names end in .jpg or .jpeg in any letter case and do not start with a dot,
     * and throws if the path is not a directory. For example, Photo.JPG is kept, while .cache.jpg
     * and notes.txt are each skipped with a warning.
     */
    public File[] getJPEGImages(String path) throws Exception {
        File directory = new File(path);
        if (directory.isDirectory()) {
            return directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (!(name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")) || name.startsWith(".")) {
                        log.warning("'" + name + "' is not a valid image. Valid images are .jpeg or .jpg extensions.");
                        return false;
                    }
                    return true;
                }
            });
        }

        throw new Exception(path + " is not a directory");
    }

    public void uploadImage(File image, String clientId, String instnr) {
        String fileName = image.getName();
        int pos = fileName.lastIndexOf(".");
        // Strips only the last extension, and only when the dot is neither the first nor the last
        // character: 123456.jpg gives 123456, while .jpg and abc. stay as they are. The result is
        // sent as the value field.
        if (pos > 0 && pos < (fileName.length() - 1)) {
            fileName = fileName.substring(0, pos);
        }

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPut put = new HttpPut(actualUrl + "/billeder");

        // Needs token to be set already; process fetches it before the first upload.
        String bearer = "Bearer " + token.getAccess_token();
        put.setHeader("Authorization", bearer);
        put.setHeader("X-ImageUploader-Version", ClientVersion.VERSION);
        put.setHeader("instnr", instnr);

        // The support client ID also sends the support user and reason, which main requires as two
        // extra arguments.
        if (clientId.equals("SUPPORT_CLIENT_ID")) {
            put.setHeader("X-Aarsag", this.supportAarsag);
            put.setHeader("X-Support-Bruger", this.supportBruger);
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValueAsString(new ImagePojo(type == Type.cpr ? "cpr" : "unilogin", getIdentifierFromImage(image), clientId));

            // Multipart
            HttpEntity entity = MultipartEntityBuilder.create()
                    .addBinaryBody("billede", image, ContentType.DEFAULT_BINARY, image.getName())
                    .addTextBody("type", type.name())
                    .addTextBody("value", fileName)
                    .build();

            // The multipart body carries the image file as the billede part, plus the identifier
            // type name and the file name without its extension.
            put.setEntity(entity);
            // send put request
            HttpResponse response = httpClient.execute(put);
            int statuscode = response.getStatusLine().getStatusCode();
            // The response body is read as the image resource ID, which is logged on a 201.
            String imageId = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Placeholder kept when the response has no request UUID header; only the failure log
            // uses it.
            String apiRequestUuid = "X-Uddata-Api-Request-Uuid er tom";

            if (response.getFirstHeader("X-Uddata-Api-Request-Uuid") != null) {
                apiRequestUuid = response.getFirstHeader("X-Uddata-Api-Request-Uuid").getValue();
            }

            String msg = "Uploader: " + image.getAbsolutePath();

            // CREATED
            if (statuscode == 201) {
                log.info("Image: " + image.getAbsolutePath() + " got uploaded with image ressource id: " + imageId);
            } else if (statuscode == 401 || statuscode == 403) {
                // Allows up to three token refetches per image. With retry at 0, 1 and 2, a new
                // token is fetched and the upload repeated; a fourth 401 or 403 ends the program
                // with status -1.
                if (retry < 3) {
                    log.warning("Got status " + statuscode + " - Fetching new Token for retry");
                    token = eduCloudAuthenticator.fetchEduCloudToken().get();
                    retry++;
                    uploadImage(image, clientId, instnr);
                } else {
                    log.severe("Failed to retry 3 times - shutting down");
                    System.exit(-1);
                }
            } else {
                // Any other status is only logged, and the loop in process moves on to the next
                // image.
                log.severe(msg + " - " + statuscode + " API-Request UUID: " + apiRequestUuid);
            }

        } catch (IOException e) {
            // A failed send is logged and the image is skipped; nothing is retried here.
            log.severe("Could not send image: " + e.getMessage());
        }

        try {
            httpClient.close();
        } catch (IOException e) {
            log.severe("Could not close HTTP client: " + e.getMessage());
        }

        // Clearing the counter lets the next image start with three fresh retries.
        if (retry > 0) retry = 0;
    }

    public String getIdentifierFromImage(File image) {
        // Removes the final dot and the non-empty text after it: a.b.jpg gives a.b, while abc.
        // stays unchanged because nothing follows the dot.
        return image.getName().replaceFirst("[.][^.]+$", "");
    }

    public void process(String clientId, String instnr) {
        String currentDirectory = getCurrentDirectory();
        // Empty default, so a missing directory gives a run with zero images instead of a null
        // array.
        File[] validImages = new File[0];
        try {
            validImages = getJPEGImages(currentDirectory);
        } catch (Exception e) {
            log.severe("Could not find valid image files: " + e.getMessage());
        }

        // Assumes about two seconds per image, so 30 images are reported as 60 seconds.
        log.info("Estimated process time: " + validImages.length * 2 + " seconds to upload " + validImages.length + " images...");

        // One token serves the whole batch; uploadImage replaces it only after a 401 or 403.
        token = eduCloudAuthenticator.fetchEduCloudToken().get();
        for (int i = 0; i < validImages.length; i++) {
            uploadImage(validImages[i], clientId, instnr);
            // Avoid flooding EduCloud Gateway
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.severe("Could not await EduCloud Gateway");
            }
        }

        log.info("...done uploading images");
    }

    public static void main(String[] args) {
        log.info("########## - Northwind Schools Image Uploader - ##########");
        log.info("Client Version: " + ClientVersion.VERSION);
        log.info("###################################################\n");

        // Five arguments are required; with fewer, the program waits five seconds and then exits
        // with status 1.
        if (args.length < 5) {
            log.warning("You must provide arguments: (1)institution_number, (2)api_version, (3)client_id, (4)client_secret, (5) identifier(cpr,unilogin)");

            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ignored) {
            }
            System.exit(1);
        }

        log.info("You can only upload images for users with roles: ELEV or MEDARBEJDER");
        String instnr = args[0].trim();
        String version = args[1].trim();
        String clientId = args[2].trim();
        String clientSecret = args[3].trim();
        Type type = null;

        try {
            // Lowercased, so CPR or Unilogin also match. An unknown value is warned about and ends
            // the run.
            type = Type.valueOf(args[4].trim().toLowerCase());
        } catch (IllegalArgumentException iae) {
            log.warning(args[4] + " is not a valid identifier. Use one of [cpr,unilogin]");
            System.exit(1);
        }

        //Support access
        String supportBruger = null;
        String supportAarsag = null;
        // The support client needs exactly seven arguments: the sixth is the support user and the
        // seventh the reason. Any other count exits with status 1.
        if (clientId.equals("SUPPORT_CLIENT_ID")) {
            if (args.length == 7) {
                supportBruger = args[5] == null ? null : args[5].trim();
                supportAarsag = args[6] == null ? null : args[6].trim();
                if (supportBruger == null || supportAarsag == null) {
                    throw new IllegalArgumentException("Du skal sætte supportbruger og årsag");
                }
            } else {
                log.severe("Du mangler at angive supportbruger eller årsag");
                System.exit(1);
            }
        }

        // Fetching a token here checks the credentials before any upload. An empty result or a
        // runtime exception both exit with status 1.
        EduCloudAuthenticator eduCloudAuthenticator = new EduCloudAuthenticator(clientId, clientSecret);
        try {
            if (!eduCloudAuthenticator.fetchEduCloudToken().isPresent()) {
                log.warning("Client credentials are not valid - please contact Northwind Schools");
                System.exit(1);
            }
        } catch (RuntimeException e) {
            log.severe("Could not login - check credentials again");
            System.exit(1);
        }

        // Fills URL_TEMPLATE with the institution number first and the API version second;
        // uploadImage appends /billeder to the result.
        String url = String.format(URL_TEMPLATE, instnr, version);
        log.info("url: " + url);
        ImageUploader imageUploader = new ImageUploader(eduCloudAuthenticator, url, type, supportBruger, supportAarsag);
        imageUploader.process(clientId, instnr);
    }
}
