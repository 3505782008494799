package cn.pelredex.dmr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves APK files from the app's private cache (getCacheDir()/upgrade/) through a content:// URI.
 *
 * Only the URI's last path segment is used as the file name, and the resolved canonical path is
 * re-checked against the upgrade directory's canonical path, so nothing outside it is served.
 */
public class ApkProvider extends ContentProvider {

  /**
   * No setup is needed here because the upgrade directory is resolved again on every openFile
   * call.
   */
  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public final String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File base = new File(getContext().getCacheDir(), "upgrade");
    String seg = uri.getLastPathSegment();
    File apk = new File(base, (seg == null) ? "" : seg);
    try {
      // The trailing separator makes a sibling such as "upgrade2" fail the prefix check. It also
      // rejects the directory itself: a null segment becomes "", so apk resolves to base, whose
      // canonical path has no trailing separator.
      String basePath = base.getCanonicalPath() + File.separator;
      if (!apk.getCanonicalPath().startsWith(basePath)) {
        throw new FileNotFoundException("非法路径");
      }
    } catch (IOException e) {
      // A path that cannot be canonicalized is rejected the same way as one outside the directory.
      throw new FileNotFoundException("非法路径");
    }
    if (!apk.exists()) {
      throw new FileNotFoundException(apk.getName());
    }
    // The requested mode is ignored, so the file is always opened read-only.
    return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public final Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    return null;
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
