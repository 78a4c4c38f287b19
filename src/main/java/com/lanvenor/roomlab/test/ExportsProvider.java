/*
 * Serves exported files read-only to other apps through content URIs with exactly two path
 * segments: a folder and a file name under the cache folder shared-exports. Every entry point
 * first resolves the URI through file(), so openFile, query and getType refuse the same URIs. On a
 * refused URI openFile throws and the other two return null. The three writing calls always throw.
 */
package com.lanvenor.roomlab.test;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Read-only access to shared exports: content://&lt;package&gt;.exports/&lt;id&gt;/&lt;name&gt; is the
 * cache file shared-exports/&lt;id&gt;/&lt;name&gt; that FilesBridge.share wrote.
 */
public final class ExportsProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  /** The cache file for uri, or null for another shape, a path leaving shared-exports or no file. */
  private File file(Uri uri) {
    List<String> segments = uri.getPathSegments();
    if (segments.size() != 2) return null;
    try {
      // Both paths are made canonical so that dot-dot segments and symbolic links are resolved
      // before the containment test.
      File root = new File(getContext().getCacheDir(), "shared-exports").getCanonicalFile();
      File file = new File(new File(root, segments.get(0)), segments.get(1)).getCanonicalFile();
      File parent = file.getParentFile();
      // Only a regular file whose folder sits directly under root passes. For example, segments ..
      // and secret.json resolve to cache/secret.json. That file's parent's parent is not root, so
      // it is refused.
      if (parent == null || !root.equals(parent.getParentFile()) || !file.isFile()) return null;
      return file;
    } catch (IOException exception) { return null; }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    // Only the exact mode r is served; w, rw and wt are refused as if the file were missing.
    if (!"r".equals(mode) || file == null) throw new FileNotFoundException("Not readable: " + uri);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = file(uri);
    if (file == null) return null;
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    // One row with name and size is returned, whatever projection, selection or sort order was
    // asked for.
    cursor.addRow(new Object[]{file.getName(), file.length()});
    return cursor;
  }

  @Override public String getType(Uri uri) {
    File file = file(uri);
    if (file == null) return null;
    String name = file.getName();
    if (name.endsWith(".json")) return "application/json";
    return name.endsWith(".dxf") ? "application/dxf" : "application/octet-stream";
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only"); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only"); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only"); }
}
