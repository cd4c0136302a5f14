/*
 * Unit tests for the file-name helpers of ImageUploader in this module, whose rules are narrower:
 * only lower-case .jpg counts, and the identifier is cut at the first ".jpg" in the name.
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
   * All three constructor arguments are null; only the file-name helpers are called.
   */
  private final ImageUploader uploader = new ImageUploader(null, null, null);

  @Test
  void getJPEGImagesTakesLowerCaseJpgOnly(@TempDir Path dir) throws Exception {
    // Only "a.jpg" may be taken; a bare ".jpg", upper-case .JPG and .jpeg are all left out.
    for (String name : new String[] {"a.jpg", ".jpg", "B.JPG", "c.jpeg", "notes.txt"}) {
      Files.createFile(dir.resolve(name));
    }
    String[] taken = Arrays.stream(uploader.getJPEGImages(dir.toString()))
        .map(File::getName).toArray(String[]::new);
    assertArrayEquals(new String[] {"a.jpg"}, taken);
    // A regular file given in place of a folder must throw a RuntimeException.
    assertThrows(RuntimeException.class,
        () -> uploader.getJPEGImages(dir.resolve("a.jpg").toString()));
  }

  @Test
  void getIdentifierFromImageCutsAtTheFirstDotJpg() {
    assertEquals("0101", uploader.getIdentifierFromImage(new File("0101.jpg")));
    // "jpg" with no dot before it does not cut, so the name stays "xjpg1".
    assertEquals("xjpg1", uploader.getIdentifierFromImage(new File("xjpg1.jpg")));
    assertEquals("a", uploader.getIdentifierFromImage(new File("a.jpg.jpg")));
  }
}
