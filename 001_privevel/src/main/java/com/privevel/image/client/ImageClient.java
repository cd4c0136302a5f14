package com.privevel.image.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privevel.image.client.model.DownloadResponse;
import com.privevel.image.client.model.ImagePojo;
import com.privevel.image.client.model.UploadResponse;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.tag.Tags;
import io.opentracing.util.GlobalTracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageClient {

	private static final Logger log = LoggerFactory.getLogger(ImageClient.class);

	// Useful tags
	public static final String UDDATA_IMAGE_TAG = "inst_indi"; // instnr-persnr for employee information
	
	private final String imageServiceEndpoint;
	private final Tracer tracer = GlobalTracer.get();


	public ImageClient(String imageServiceEndpoint) {
		this.imageServiceEndpoint = imageServiceEndpoint;
	}


	/** Generate a Uddata tag value such as when searching for persnr.
	 * 
	 * Uddata images can be found by using UDDATA_IMAGE_TAG as tag key, and the generated value as the corresponding tag value.
	 * 
	 * @param instnr instnr
	 * @param indiId persnr
	 * @return tag value
	 */
	public static String GenerateUddataTagValue(String instnr, int indiId) {
		return instnr + "-" + indiId;
	}


	/** Delete all images with a specific tag.
	 * 
	 * The tag could be a specific persnr (employee) or something else.
	 *
	 * @param tagKey tag key
	 * @param tagValue tag value
	 */
	public void deleteAllImagesWithTag(String tagKey, String tagValue) {
		Span span = tracer.buildSpan("deleteAllImagesWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("tag_value", tagValue);

			// tagKey and tagValue are concatenated into the path without encoding, so they must
			// already be valid URL path segments.
			HttpDelete httpDelete = new HttpDelete(imageServiceEndpoint + "/images/" + tagKey + "/" + tagValue);
			try (CloseableHttpClient client = getHttpClient()) {
				// Only transport failures are recorded. A non-2xx status from the service is
				// ignored and not reported to the caller.
				client.execute(httpDelete);
			} catch (IOException ex) {
				span.setTag(Tags.ERROR, true);
				span.setTag("error_msg", ex.getMessage());
				log.error("Could not contact image-service-api", ex);
			}

		} finally {
			span.finish();
		}
	}


	/** Delete a specific image by referencing the image id.
	 *
	 * @param imageId image id
	 */
	public void deleteImageByImageId(String imageId) {
		Span span = tracer.buildSpan("deleteImageByImageId").start();

		try (Scope scope = tracer.activateSpan(span)) {
			span.setTag("image_id", imageId);

			HttpDelete httpDelete = new HttpDelete(imageServiceEndpoint + "/images/" + imageId);
			try (CloseableHttpClient client = getHttpClient()) {
				client.execute(httpDelete);
			} catch (IOException ex) {
				span.setTag(Tags.ERROR, true);
				span.setTag("error_msg", ex.getMessage());
				log.error("Could not contact image-service-api", ex);
			}

		} finally {
			span.finish();
		}
	}


	/** Upload image to image-service-api. Might create duplicates as there is no check whether the image already exists.
	 * 
	 * The tag could be a specific persnr (employee) or something else.
	 *
	 * @param pathToImage path for image to upload
	 * @param tagKey tag key for label
	 * @param tagValue tag value for label
	 * @return <code>UploadResponse {@link UploadResponse}</code>
	 */
	public UploadResponse uploadImageFromPath(String pathToImage, String tagKey, String tagValue) {

		try (CloseableHttpClient client = getHttpClient()) {
			HttpPost uploadFile = new HttpPost(imageServiceEndpoint + "/images");

			File image = new File(pathToImage);
			ObjectMapper objectMapper = new ObjectMapper();
			String json = objectMapper.writeValueAsString(new ImagePojo(tagKey, tagValue, null));

			// The random UUID prefix gives each upload a distinct file name even for the same tag.
			// For example, key inst_indi and value 123-45 give "<uuid>-inst_indi@123-45". The part
			// is declared as JPEG whatever the file holds.
			HttpEntity multipart = MultipartEntityBuilder.create()
					.addBinaryBody("image", image, ContentType.IMAGE_JPEG, (UUID.randomUUID().toString() + "-" + tagKey + "@" + tagValue))
					.addTextBody("json", json, ContentType.APPLICATION_JSON)
					.build();

			uploadFile.setEntity(multipart);
			HttpResponse response = client.execute(uploadFile);
			// Any status other than 201 is only logged. The body and status are still returned, so
			// callers must check getStatusCode themselves.
			if (response.getStatusLine().getStatusCode() != 201) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				log.warn("Could not create image with reason: " + EntityUtils.toString(response.getEntity()));
			}

			UploadResponse uploadResponse = new UploadResponse();
			uploadResponse.setBody(
					new BasicResponseHandler().handleEntity(response.getEntity()));
			uploadResponse.setStatusCode(response.getStatusLine().getStatusCode());

			return uploadResponse;
		} catch (IOException ex) {
			log.error("Could not contact image-service-api", ex);
			// Returns null instead of a response when the service cannot be reached or the request
			// or file cannot be read.
			return null;
		}
	}


	/** Upload image to image-service-api. Might create duplicates as there is no check whether the image already exists.
	 * 
	 * The tag could be a specific persnr (employee) or something else.
	 *
	 * @param bytes Bytes with image
	 * @param tagKey tag key for label
	 * @param tagValue tag value for label
	 * @param updaterInfo extra information (optional)
	 * @return <code>UploadResponse {@link UploadResponse}</code>
	 */
	public UploadResponse uploadImageFromByteArray(byte[] bytes, String tagKey, String tagValue, String updaterInfo) {
		// bytes must not be null, because its length is tagged before any request is made.
		Span span = tracer.buildSpan("uploadImageFromByteArray").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("tag_value", tagValue);
			span.setTag("image_bytes_size", bytes.length);
			span.setTag("updater_info", updaterInfo);

			try (CloseableHttpClient client = getHttpClient()) {
				HttpPost uploadFile = new HttpPost(imageServiceEndpoint + "/images");

				ObjectMapper objectMapper = new ObjectMapper();
				String json = objectMapper.writeValueAsString(new ImagePojo(tagKey, tagValue, updaterInfo));

				// Unlike the path variant, the bytes are sent as generic binary rather than JPEG.
				HttpEntity multipart = MultipartEntityBuilder.create()
						.addBinaryBody("image", bytes, ContentType.DEFAULT_BINARY, (UUID.randomUUID().toString() + "-" + tagKey + "@" + tagValue))
						.addTextBody("json", json, ContentType.APPLICATION_JSON)
						.build();

				uploadFile.setEntity(multipart);
				HttpResponse response = client.execute(uploadFile);
				if (response.getStatusLine().getStatusCode() != 201) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
					log.warn("Could not create image with reason: " + EntityUtils.toString(response.getEntity()));
				}

				UploadResponse uploadResponse = new UploadResponse();
				uploadResponse.setBody(
						new BasicResponseHandler().handleEntity(response.getEntity()));
				uploadResponse.setStatusCode(response.getStatusLine().getStatusCode());

				return uploadResponse;
			} catch (IOException ex) {
				span.setTag(Tags.ERROR, true);
				span.setTag("error_msg", ex.getMessage());
				log.error("Could not contact image-service-api", ex);
				return null;
			}

		} finally {
			span.finish();
		}
	}


	/**
	 * Client with 30 second timeouts.
	 *
	 * @return HttpClient
	 */
	protected CloseableHttpClient getHttpClient() {
		int timeout = 30;
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout * 1000)
				.setConnectionRequestTimeout(timeout * 1000)
				.setSocketTimeout(timeout * 1000)
				.build();
		return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}


	/**
	 * Uniform download.
	 *
	 * @param httpGet HttpGet
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	protected DownloadResponse getDownloadResponse(HttpGet httpGet) {
		Span span = tracer.buildSpan("getDownloadResponse").start();

		try (Scope scope = tracer.activateSpan(span)) {
			DownloadResponse downloadResponse = new DownloadResponse();

			try (CloseableHttpClient client = getHttpClient()) {
				try (CloseableHttpResponse response = client.execute(httpGet)) {

					// Return eTag, even if status-code 200
					Header eTagHeader = response.getFirstHeader("Etag");
					if (eTagHeader != null) {
						span.setTag("etag_present", true);
						downloadResponse.etag = eTagHeader.getValue();
					}

					int statusCode = response.getStatusLine().getStatusCode();
					switch (statusCode) {
						case 200:
							span.setTag("http_code_image_api", 200);
							downloadResponse.found = true;
							HttpEntity entity = response.getEntity();
							// Only JPEG content is read
							if (entity.getContentType().getValue().equals("image/jpeg")) {
								try (ByteArrayOutputStream outstream = new ByteArrayOutputStream()) {
									entity.writeTo(outstream);
									downloadResponse.image = outstream.toByteArray();
									downloadResponse.found = true;
								} catch (IOException ex) {
									span.setTag(Tags.ERROR, true);
									span.setTag("error_msg", ex.getMessage());
									log.error("Could not read bytes", ex);
								}
							}
							break;
						// With If-None-Match sent, 304 means the caller's cached copy is still
						// current. found is true but image stays null, so the caller must keep its
						// own bytes.
						case 304:
							span.setTag("http_code_image_api", 304);
							downloadResponse.found = true;
							break;
						// Not found leaves found false and image null. The tag and byte-array
						// helpers turn this into an empty array.
						case 404:
							span.setTag("http_code_image_api", 404);
							break;
						// Any other status is logged as an error and returned with found false, so
						// callers cannot tell it apart from 404 except through the trace.
						default:
							String error = String.format("Ukendt status = %s", statusCode);
							span.setTag(Tags.ERROR, true);
							span.setTag("error_msg", error);
							log.error(error);
							break;
					}
				}
			} catch (IOException ex) {
				span.setTag(Tags.ERROR, true);
				span.setTag("error_msg", ex.getMessage());
				log.error("Could not contact image-service-api", ex);
			}

			return downloadResponse;

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific tag key and tag value.
	 *
	 * This method does no transformations on the image, but can be used if a transformation is already done.
	 * Use <code> getImageWithTag(String tagKey, String tagValue, int height, int width, String etag)</code> otherwise.
	 *
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @param etag Etag if cached
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	public DownloadResponse getImageWithTagNoScaling(String tagKey, String tagValue, String etag) {
		Span span = tracer.buildSpan("getImageWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("tag_value", tagValue);

			HttpGet httpget = new HttpGet(imageServiceEndpoint + "/images/" + tagKey + "/" + tagValue);
			// The cache header is added only for a non-null ETag. Without it, the service has no
			// way to reply 304.
			if (etag != null) {
				span.setTag("e_tag", etag);
				httpget.setHeader("If-None-Match", etag);
			}
			return getDownloadResponse(httpget);

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific tag key and tag value.
	 *
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @param height parameter that can apply to image
	 * @param width parameter that can apply to image
	 * @param etag Etag if cached
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	public DownloadResponse getImageWithTag(String tagKey, String tagValue, int height, int width, String etag) {
		Span span = tracer.buildSpan("getImageWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("tag_value", tagValue);

			HttpGet httpget = new HttpGet(imageServiceEndpoint + "/images/" + tagKey + "/" + tagValue + "?height=" + height + "&width=" + width);
			if (etag != null) {
				span.setTag("e_tag", etag);
				httpget.setHeader("If-None-Match", etag);
			}
			return getDownloadResponse(httpget);

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific tag key and tag value.
	 *
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @return image as bytes. If not found return empty byte array.
	 */
	public byte[] getImageWithTag(String tagKey, String tagValue) {
		Span span = tracer.buildSpan("getImageWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("tag_value", tagValue);

			// Height and width of 0 are sent literally in the query string. No ETag is sent, so a
			// 304 reply is not expected here.
			DownloadResponse downloadResponse = getImageWithTag(tagKey, tagValue, 0, 0, null);
			if (downloadResponse.found) {
				// This can still be null when the service answered 200 with a non-JPEG content
				// type.
				return downloadResponse.image;
			} else {
				return new byte[0];
			}

		} finally {
			span.finish();
		}
	}


	/** Get image if cached
	 *
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @param etag ETag (optional)
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	public DownloadResponse getImageWithTag(String tagKey, String tagValue, String etag) {
		Span span = tracer.buildSpan("getImageWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("e_tag", etag);
			span.setTag("tag_value", tagValue);

			// This opens its own span as well, so one call produces three nested spans down to
			// getDownloadResponse.
			return getImageWithTag(tagKey, tagValue, 0, 0, etag);

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific image id
	 *
	 * @param imageId image id
	 * @param height parameter that can apply to image
	 * @param width parameter that can apply to image
	 * @param etag Etag if cached
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	public DownloadResponse getImageFromImageId(String imageId, int height, int width, String etag) {
		Span span = tracer.buildSpan("getImageFromImageId").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("image_id", imageId);

			HttpGet httpget = new HttpGet(imageServiceEndpoint + "/images/" + imageId + "?height=" + height + "&width=" + width);
			if (etag != null) {
				span.setTag("e_tag", etag);
				httpget.setHeader("If-None-Match", etag);
			}
			return getDownloadResponse(httpget);

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific image id if cached
	 *
	 * @param imageId image id
	 * @param etag ETag if exists
	 * @return <code>DownloadResponse {@link DownloadResponse}</code>
	 */
	public DownloadResponse getImageFromImageId(String imageId, String etag) {
		Span span = tracer.buildSpan("getImageFromImageId").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("image_id", imageId);
			span.setTag("e_tag", etag);

			return getImageFromImageId(imageId, 0, 0, etag);

		} finally {
			span.finish();
		}
	}


	/** Download image as bytes with specific image id.
	 *
	 * @param imageId image id
	 * @return image as bytes. If not found return empty byte array.
	 */
	public byte[] getImageFromImageId(String imageId) {
		Span span = tracer.buildSpan("getImageWithTag").start();

		try (Scope scope = tracer.activateSpan(span)) {

			span.setTag("image_id", imageId);

			DownloadResponse downloadResponse = getImageFromImageId(imageId, 0, 0, null);
			if (downloadResponse.found) {
				return downloadResponse.image;
			} else {
				return new byte[0];
			}

		} finally {
			span.finish();
		}
	}


	/** Download image bytes and save to path
	 *
	 * @param pathToStoreImage file path to store image (remember /)
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @return String with absolute path
	 */
	public String storeImageWithTagToPath(String pathToStoreImage, String tagKey, String tagValue) {
		byte[] imageBytes = getImageWithTag(tagKey, tagValue);
		if (imageBytes != null && imageBytes.length > 0) {
			File f = new File(pathToStoreImage + UUID.randomUUID().toString() + "-" + tagKey + "@" + tagValue + ".jpg");
			try {
				Files.write(f.toPath(), imageBytes);
			} catch (IOException ex) {
				log.error("Could not save image bytes to local file", ex);
				return "";
			}
			// An empty string means no image was found or it could not be written.
			return f.getAbsolutePath();
		} else {
			log.warn("Image does not exist on image-service-api");
			return "";
		}
	}


	/** Download image bytes and save to path
	 *
	 * @param pathToStoreImage file path to store image (remember /)
	 * @param tagKey Tag key
	 * @param tagValue Tag value
	 * @param height parameter that can apply to image
	 * @param width parameter that can apply to image
	 * @return String with absolute path
	 */
	public String storeImageWithTagToPath(String pathToStoreImage, String tagKey, String tagValue, int height, int width) {
		byte[] imageBytes = getImageWithTag(tagKey, tagValue, height, width, null).image;
		// The null check is needed because a 304 or a non-JPEG 200 leaves image null.
		if (imageBytes != null && imageBytes.length > 0) {
			File f = new File(pathToStoreImage + UUID.randomUUID().toString() + "-" + tagKey + "@" + tagValue + ".jpg");
			try {
				Files.write(f.toPath(), imageBytes);
			} catch (IOException ex) {
				log.error("Could not save image bytes to local file", ex);
				return "";
			}
			return f.getAbsolutePath();
		} else {
			log.warn("Image does not exist on image-service-api");
			return "";
		}
	}


	/** Download image bytes and save to path
	 *
	 * @param pathToStoreImage file path to store image (remember /)
	 * @param imageId image id
	 * @return String with absolute path
	 */
	public String storeImageFromImageIdToPath(String pathToStoreImage, String imageId) {
		byte[] imageBytes = getImageFromImageId(imageId);
		if (imageBytes != null && imageBytes.length > 0) {
			// The name depends only on imageId, so repeated calls overwrite the same file.
			// Files.write truncates any existing content.
			File f = new File(pathToStoreImage + imageId + ".jpg");
			try {
				Files.write(f.toPath(), imageBytes);
			} catch (IOException ex) {
				log.error("Could not save image bytes to local file", ex);
				return "";
			}
			return f.getAbsolutePath();
		} else {
			log.warn("Image does not exist on image-service-api");
			return "";
		}
	}


	/** Download image bytes and save to path
	 *
	 * @param pathToStoreImage file path to store image (remember /)
	 * @param imageId image id
	 * @param height parameter that can apply to image
	 * @param width parameter that can apply to image
	 * @return String with absolute path
	 */
	public String storeImageFromImageIdToPath(String pathToStoreImage, String imageId, int height, int width) {
		// No ETag is passed, so a 304 reply is not expected. The null check still covers a
		// non-JPEG 200.
		byte[] imageBytes = getImageFromImageId(imageId, height, width, null).image;
		if (imageBytes != null && imageBytes.length > 0) {
			File f = new File(pathToStoreImage + imageId + ".jpg");
			try {
				Files.write(f.toPath(), imageBytes);
			} catch (IOException ex) {
				log.error("Could not save image bytes to local file", ex);
				return "";
			}
			return f.getAbsolutePath();
		} else {
			log.warn("Image does not exist on image-service-api");
			return "";
		}
	}
}
