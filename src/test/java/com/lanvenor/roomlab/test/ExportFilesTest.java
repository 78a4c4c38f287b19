/*
 * Checks that prepare refuses decoded output over the limit and text outside the Base64 alphabet.
 */
package com.lanvenor.roomlab.test;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two refusals of ExportFiles.prepare that save and share report as errors. */
public class ExportFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test(expected = IOException.class)
  public void refusesMoreThanTheLimit() throws Exception {
    // Eleven zero bytes decode to one more than the limit of 10.
    ExportFiles.prepare(Base64.getEncoder().encodeToString(new byte[11]), new File(folder.getRoot(), "big.bin"), 10);
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesTextThatIsNotBase64() throws Exception {
    // The asterisk is not a Base64 character, so decoding fails before any file is opened.
    ExportFiles.prepare("room*json", new File(folder.getRoot(), "bad.bin"), 10);
  }
}
