/*
 * Checks the exports provider's path rules against a real cache folder. Each refused URI must fail
 * alike in openFile, query and getType, and a valid export must still open.
 */
package com.lanvenor.roomlab.test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the exports provider refuses to hand to another app. */
@RunWith(RobolectricTestRunner.class)
public class ExportsProviderTest {
  private ExportsProvider provider;

  @Before public void exportAndASecret() throws Exception {
    provider = Robolectric.setupContentProvider(ExportsProvider.class, "com.lanvenor.roomlab.test.exports");
    File cache = provider.getContext().getCacheDir();
    File shared = new File(cache, "shared-exports/s1");
    shared.mkdirs();
    Files.write(new File(shared, "room.json").toPath(), new byte[]{'{', '}'});
    // This file sits directly in the cache folder and is the target of the dot-dot URI below.
    Files.write(new File(cache, "secret.json").toPath(), new byte[]{'{', '}'});
  }

  private static Uri uri(String... segments) {
    Uri.Builder builder = new Uri.Builder().scheme("content").authority("com.lanvenor.roomlab.test.exports");
    // Each argument becomes one encoded path segment, so .. reaches the provider as its own
    // segment.
    for (String segment : segments) builder.appendPath(segment);
    return builder.build();
  }

  private void refused(Uri uri, String mode) {
    // fail runs only if openFile returned, so reaching it means the URI was served.
    try { provider.openFile(uri, mode); fail(uri + " " + mode); } catch (FileNotFoundException expected) { }
    assertNull(provider.query(uri, null, null, null, null));
    assertNull(provider.getType(uri));
  }

  @Test public void refusesOtherShapesEscapesMissingFilesAndWrites() throws Exception {
    refused(uri("s1"), "r");
    refused(uri("s1", "room.json", "x"), "r");
    refused(uri("..", "secret.json"), "r");
    refused(uri("s1", "missing.json"), "r");
    try { provider.openFile(uri("s1", "room.json"), "w"); fail("write"); } catch (FileNotFoundException expected) { }
    // The same file opens in mode r, so the refusals above come from the URI or mode, not from a
    // missing fixture.
    provider.openFile(uri("s1", "room.json"), "r").close();
  }
}
