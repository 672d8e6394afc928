package com.privilia.android.chinadriving.coord;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 外部存储目录与媒体扫描工具.
 */
public class StorageUtils {
  /**
   * 创建给定的目录.
   */
  public static boolean ensureDir(File directory) {
    // Returns true for an existing directory. mkdirs returns false if creation fails or a plain
    // file already occupies the path.
    return isExistingDir(directory) ? true : directory.mkdirs();
  }

  /**
   * 获取应用在外部存储中的目录路径.
   * 
   * @param path
   *          子目录（可以多个）
   */
  public static String getAppDir(String... path) {
    // getAppDir("a", "b") gives the external storage root followed by "/chinaDriving/a/b".
    return new StringBuilder().append(Environment.getExternalStorageDirectory()).append(buildPath(path)).toString();
  }

  /**
   * 拼接应用目录下的相对路径.
   * 
   * @param path
   *          子目录（可以多个）
   */
  public static String buildPath(String... path) {
    StringBuilder b = new StringBuilder();
    // Leading separator, because this is appended to a root path that has no trailing one.
    b.append(File.separatorChar);
    // Add app directory
    b.append("chinaDriving");

    // Add specified sub-directories
    for (String s : path) {
      // With no arguments the result is just "/chinaDriving".
      b.append(File.separatorChar);
      b.append(s);
    }
    return b.toString();
  }

  /**
   * 获取图片目录.
   */
  public static File getImageDir() {
    return new File(getAppDir("images"));
  }

  /**
   * 文件是一个已存在的目录吗?
   */
  public static boolean isExistingDir(File file) {
    return file.exists() && file.isDirectory();
  }

  /**
   * 将文件通知媒体扫描仪.<br/>
   * Notify the media scanner about the file so that it shows up in image
   * gallery or external USB.
   */
  public static void scanMediaFile(Context context, Uri uri) {
    // Scans a single file given by its URI.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(uri);
    context.sendBroadcast(intent);
  }
}
