/*
 * Unit tests for two file-name helpers of ImageUploader in this module: which files in a folder
 * count as JPEG pictures, and what identifier a picture's file name yields.
 */
package com.privevel.api.images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUploaderTest {

    /**
     * All five constructor arguments are null; the tests call only the file-name helpers.
     */
    private final ImageUploader uploader = new ImageUploader(null, null, null, null, null);

    @Test
    void getJPEGImagesTakesJpgAndJpegInAnyCaseButNoDotNames(@TempDir Path dir) throws Exception {
        // Expected in: .jpg and .jpeg in any letter case, even with extra dots in the name.
        // Expected out: a name starting with a dot, a bare "jpg" and other extensions.
        for (String name : new String[] {"a.jpg", "B.JPEG", "c.Jpg", "photo.v2.jpeg", ".hidden.jpg", "notes.txt", "d.png", "jpg"}) {
            Files.createFile(dir.resolve(name));
        }
        // Sorted because listing order is not fixed; "B.JPEG" comes first since upper-case letters
        // sort before lower-case in String order.
        String[] taken = Arrays.stream(uploader.getJPEGImages(dir.toString())).map(File::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[] {"B.JPEG", "a.jpg", "c.Jpg", "photo.v2.jpeg"}, taken);
        // A regular file given in place of a folder must throw.
        assertThrows(Exception.class, () -> uploader.getJPEGImages(dir.resolve("a.jpg").toString()));
    }

    @Test
    void getIdentifierFromImageDropsTheLastExtensionOnly() {
        assertEquals("0101", uploader.getIdentifierFromImage(new File("0101.JPG")));
        assertEquals("a.b", uploader.getIdentifierFromImage(new File("a.b.jpeg")));
        // A name that is only an extension gives an empty identifier, and a name with no dot comes
        // back whole.
        assertEquals("", uploader.getIdentifierFromImage(new File(".jpg")));
        assertEquals("noext", uploader.getIdentifierFromImage(new File("noext")));
    }
}
