/*
 * Gzip-compresses a string and carries the compressed bytes inside a String by mapping each byte
 * to one ISO-8859-1 character; decompress maps the characters back to bytes and inflates them. The
 * text itself is encoded and decoded with the platform default charset, so both ends rely on the
 * same default.
 */
package com.privilia.android.chinadriving.coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 字符串压缩与解压.
 */
public class GzipUtils {
  /**
   * 压缩给定的字符串.
   * 
   * @param str
   *          字符串数据压缩（压缩）
   * @return 压缩字符串
   * @throws IOException
   *           压缩失败时
   */
  public static String compress(String str) throws IOException {
    // Null and empty input are returned unchanged rather than compressed.
    if (str == null || str.length() == 0) {
      return str;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    gzip.write(str.getBytes());
    // Closing finishes the gzip stream and writes its trailer; reading out before this would give
    // incomplete data.
    gzip.close();
    return out.toString("ISO-8859-1");
  }

  /**
   * 解压给定的字符串.
   * 
   * @param str
   *          压缩的数据字符串（解压缩）
   * @return 解压后的字符串
   * @throws IOException
   *           解压失败时
   */
  public static String decompress(String str) throws IOException {
    if (str == null || str.length() == 0) {
      return str;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(
        str.getBytes("ISO-8859-1"));
    try (GZIPInputStream gunzip = new GZIPInputStream(in)) {
      byte[] buffer = new byte[256];
      int n;
      // read returns -1 at end of stream; 0 bytes are written harmlessly.
      while ((n = gunzip.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
      }
    }
    return out.toString();
  }
}
