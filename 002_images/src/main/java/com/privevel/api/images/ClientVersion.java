/*
 * Holds the client version string sent with each upload request.
 */
package com.privevel.api.images;

public class ClientVersion {
    public static String VERSION = "1.0.12";
}
