package com.privevel.api.images;

import java.util.logging.Logger;

/**
 * The one logger both uploaders write to.
 */
public class ImageLogger {

    public static final Logger logger = Logger.getLogger(ImageLogger.class.getName());
}
