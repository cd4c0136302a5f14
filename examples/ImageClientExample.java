/*
 * Walks one picture through ImageClient against a given endpoint: two uploads under one tag,
 * downloads by tag and by id, a re-download with the returned ETag, storing to a folder, a plain
 * GET through UddataHttpKlient, and deletes by id and then by tag. The arguments are the endpoint,
 * the picture's path and the target folder, and each step prints what it got.
 */
import com.privevel.image.client.ImageClient;
import com.privevel.image.client.model.DownloadResponse;
import com.privevel.image.client.model.UploadResponse;
import com.privevel.uddata.http.UddataHttpKlient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.Header;

/**
 * Uses ImageClient and UddataHttpKlient once each way against an image service:
 * java -cp 001_privevel/target/privevel.jar examples/ImageClientExample.java ENDPOINT PICTURE FOLDER
 */
public class ImageClientExample {

	public static void main(String[] args) throws Exception {
		String endpoint = args[0];
		// The folder is given with a trailing slash, as ImageClientTest also does for the store
		// methods.
		String folder = args[2] + "/";
		ImageClient client = new ImageClient(endpoint);
		String tagValue = ImageClient.GenerateUddataTagValue("123", 4567);

		UploadResponse upload = client.uploadImageFromPath(args[1], ImageClient.UDDATA_IMAGE_TAG, tagValue);
		// On a 201 the body is the new image id; on any other status the id used below is whatever
		// body came back.
		String id = upload.getBody();
		System.out.println("uploaded from path: status " + upload.getStatusCode() + ", id " + id);
		upload = client.uploadImageFromByteArray(Files.readAllBytes(Paths.get(args[1])), ImageClient.UDDATA_IMAGE_TAG, tagValue, "example");
		System.out.println("uploaded from bytes: status " + upload.getStatusCode() + ", id " + upload.getBody());

		DownloadResponse byTag = client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, tagValue, null);
		System.out.println("by tag: found " + byTag.found + ", " + byTag.image.length + " bytes, ETag " + byTag.etag);
		DownloadResponse byId = client.getImageFromImageId(id, null);
		System.out.println("by id: found " + byId.found + ", " + byId.image.length + " bytes, ETag " + byId.etag);
		// Sending back the ETag just received asks for a 304, so found should be true and image
		// null, which prints as "null".
		DownloadResponse cached = client.getImageFromImageId(id, byId.etag);
		System.out.println("by id with that ETag (304): found " + cached.found + ", bytes " + cached.image);

		System.out.println("stored by tag: " + client.storeImageWithTagToPath(folder, ImageClient.UDDATA_IMAGE_TAG, tagValue));
		System.out.println("stored by id: " + client.storeImageFromImageIdToPath(folder, id));

		// The plain call reads the same id under /images; the two lambdas act as the response and
		// error handlers.
		UddataHttpKlient.callServiceGET(endpoint + "/images/" + id, new Header[0],
				response -> System.out.println("UddataHttpKlient GET: status " + response.getStatusLine().getStatusCode()),
				error -> System.out.println("UddataHttpKlient GET failed: " + error.getMessage()));

		client.deleteImageByImageId(id);
		// This getImageFromImageId overload returns a byte array, which is empty once the picture
		// is gone.
		System.out.println("after delete by id: " + client.getImageFromImageId(id).length + " bytes by id");
		// Also removes the byte-array upload and any other picture with this tag.
		client.deleteAllImagesWithTag(ImageClient.UDDATA_IMAGE_TAG, tagValue);
		System.out.println("after delete by tag: " + client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, tagValue).length + " bytes by tag");
	}
}
