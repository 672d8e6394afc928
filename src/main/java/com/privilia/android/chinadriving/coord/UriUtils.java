package com.privilia.android.chinadriving.coord;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * 把Uri转换为可显示的文件路径.
 */
public class UriUtils {
  /**
   * 返回Uri对应的文件路径. 没有路径时返回文件名, 都没有时返回Uri本身的路径.
   */
  public static String getPath(Context context, Uri uri) {
    if ("file".equals(uri.getScheme())) {
      return uri.getPath();
    }
    // A document from a documents provider usually has no _data column, only its display name.
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor != null) {
      String path = null;
      if (cursor.moveToFirst()) {
        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (dataIndex >= 0) {
          path = cursor.getString(dataIndex);
        }
        if (path == null && nameIndex >= 0) {
          path = cursor.getString(nameIndex);
        }
      }
      cursor.close();
      if (path != null) {
        return path;
      }
    }
    return uri.getPath();
  }
}
