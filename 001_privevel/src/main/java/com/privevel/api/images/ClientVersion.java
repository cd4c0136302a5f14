/*
 * Version string that the uploader logs at start and sends as a header on each upload request.
 */
package com.privevel.api.images;

public class ClientVersion {

    public static String VERSION = "1.1.4";
}
