/*
 * Exercises ImageClient against an in-process StubServer through its /images routes: uploads by
 * path and by byte array, downloads by tag or id with optional scaling and ETag revalidation,
 * storing to a folder, and deletes. Each test gets a fresh server, so the picture store starts
 * empty, and one 40x30 JPEG held both in memory and in a temp file. A separate small HttpServer
 * that answers with HTML checks the store methods against a wrong content type.
 */
package com.privevel.image.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privevel.image.client.model.DownloadResponse;
import com.privevel.image.client.model.UploadResponse;
import com.privevel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageClientTest {

	/**
	 * Built once from fixed inputs; every upload here carries this value under UDDATA_IMAGE_TAG.
	 */
	private static final String TAG_VALUE = ImageClient.GenerateUddataTagValue("123", 45);

	private HttpServer server;
	private ImageClient client;
	private byte[] picture;
	private Path picturePath;

	@TempDir
	Path folder;

	@BeforeEach
	void start() throws Exception {
		// No credentials are passed, and the StubServer's /images routes do no token check.
		server = new StubServer().start(0);
		client = new ImageClient("http://localhost:" + server.getAddress().getPort());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		picture = out.toByteArray();
		picturePath = Files.write(folder.resolve("picture.jpg"), picture);
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private String upload() {
		UploadResponse response = client.uploadImageFromPath(picturePath.toString(), ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE);
		assertEquals(201, response.getStatusCode());
		return response.getBody();
	}

	@Test
	void uploadsFromPathAndBytesAndFindsTheNewestByEmployeeTag() throws Exception {
		String fromPath = upload();
		byte[] other = Files.readAllBytes(picturePath);
		// Flipping one bit near the end makes the second upload's bytes differ from the first, so
		// the tag lookup can show which one comes back.
		other[other.length - 3] ^= 1;
		UploadResponse fromBytes = client.uploadImageFromByteArray(other, ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE, "test");

		assertEquals(201, fromBytes.getStatusCode());
		assertNotEquals(fromPath, fromBytes.getBody());
		// By tag the StubServer returns the newest match, the last id in its insertion-ordered
		// map, so the byte-array upload wins.
		assertArrayEquals(other, client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE));
		// By id the first upload still returns its original bytes.
		assertArrayEquals(picture, client.getImageFromImageId(fromPath));
		// No match gives an empty array, not null.
		assertEquals(0, client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, "123-46").length);
	}

	@Test
	void downloadsScaledAndAnswersAnUnchangedPictureWithoutBytes() throws Exception {
		String id = upload();

		// The test expects a picture 20 wide and 15 high, so 15 goes in as height and 20 as width;
		// the StubServer scales only when both are above zero.
		DownloadResponse byTag = client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE, 15, 20, null);
		BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(byTag.image));
		assertEquals(20, scaled.getWidth());
		assertEquals(15, scaled.getHeight());

		DownloadResponse byId = client.getImageFromImageId(id, null);
		assertArrayEquals(picture, byId.image);
		// Sending back the ETag from the last answer gets a 304: the response counts as found but
		// carries no image bytes.
		DownloadResponse unchanged = client.getImageFromImageId(id, byId.etag);
		assertTrue(unchanged.found);
		assertNull(unchanged.image);
	}

	@Test
	void storesThePictureToAFolderByTagAndById() throws Exception {
		String id = upload();
		String into = folder + "/";

		String byId = client.storeImageFromImageIdToPath(into, id);
		// By id the file is named <id>.jpg in the given folder and holds the unscaled bytes.
		assertEquals(folder.resolve(id + ".jpg").toString(), byId);
		assertArrayEquals(picture, Files.readAllBytes(Paths.get(byId)));
		String byTag = client.storeImageWithTagToPath(into, ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE, 3, 4);
		assertTrue(byTag.endsWith("-" + ImageClient.UDDATA_IMAGE_TAG + "@" + TAG_VALUE + ".jpg"), byTag);
		assertEquals(4, ImageIO.read(Paths.get(byTag).toFile()).getWidth());
		// An unknown id stores nothing and returns an empty string.
		assertEquals("", client.storeImageFromImageIdToPath(into, "missing"));
	}

	@Test
	void storesNothingWhenTheServiceAnswersAnotherContentType() throws Exception {
		// Answers every request with status 200 and a 2-byte HTML body, so only the content type
		// sets it apart from a picture.
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("<p".getBytes());
			exchange.close();
		});
		page.start();
		try {
			ImageClient pageClient = new ImageClient("http://localhost:" + page.getAddress().getPort());
			// Both store methods must return an empty string when the answer is not a JPEG.
			assertEquals("", pageClient.storeImageWithTagToPath(folder + "/", ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE));
			assertEquals("", pageClient.storeImageFromImageIdToPath(folder + "/", "1"));
		} finally {
			page.stop(0);
		}
	}

	@Test
	void deletesByIdAndByTag() {
		String first = upload();
		String second = upload();

		// Deleting one id must leave the other picture with the same tag in place.
		client.deleteImageByImageId(first);
		assertEquals(0, client.getImageFromImageId(first).length);
		assertArrayEquals(picture, client.getImageFromImageId(second));
		// Deleting by tag then removes every remaining picture with that tag.
		client.deleteAllImagesWithTag(ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE);
		assertEquals(0, client.getImageWithTag(ImageClient.UDDATA_IMAGE_TAG, TAG_VALUE).length);
		assertEquals(0, client.getImageFromImageId(second).length);
	}
}
