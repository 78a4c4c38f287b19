/*
 * Decodes a Base64 export into a file. A decoded export over the size limit is refused before the
 * file is opened, so a refused export leaves no file behind.
 */
package com.lanvenor.roomlab.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** Turns the page's Base64 export into the file that is saved or shared. */
final class ExportFiles {
  private ExportFiles() { }

  /**
   * Decodes standard Base64 into output. Throws IllegalArgumentException for text that is not
   * Base64, and IOException for more than limit decoded bytes or a failed write.
   */
  static void prepare(String base64, File output, int limit) throws IOException {
    byte[] bytes = Base64.getDecoder().decode(base64);
    // A result exactly equal to limit is written; one byte more is refused.
    if (bytes.length > limit) throw new IOException("Export exceeds " + limit + " bytes");
    try (OutputStream out = new FileOutputStream(output)) { out.write(bytes); }
  }
}
