/*
 * Static text helpers: timestamps are written as ISO-8601 UTC with milliseconds and read back from
 * ISO dateTime text, elapsed milliseconds become clock-style strings, text is wrapped as CDATA,
 * and track names become export file names. The two formatters are shared by the whole class and
 * set to UTC in the static block. parseIsoDate lets the seconds-only formatter read the leading
 * part, then checks the rest against the zone pattern.
 */
package com.privilia.android.chinadriving.coord;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用途：时间格式化、解析与文件名处理.<br/>
 * <p>
 * 时间格式：<br/>
 * UTC时间：yyyy-MM-dd'T'HH:mm:ss.SSS'Z'<br/>
 * 
 */
public class DateTimeUtils {

  private static final SimpleDateFormat isoMillisFormat =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  private static final SimpleDateFormat isoFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
  /**
   * Matches whatever follows the seconds: an optional fraction (group 1), then either Z, nothing,
   * or a sign (group 2) with two-digit hours and minutes (groups 3 and 4).
   */
  private static final Pattern timezonePattern = Pattern
      .compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

  static {
    // Without this the formatters would use the device's default zone, and the literal 'Z' in the
    // output would not match the printed time.
    isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * 包装CDATA部分周围的文本
   * 
   * @param text
   *          文本来包裹
   * @return 封装文本
   */
  public static String wrapCdata(String text) {
    // Any "]]>" inside the text would end the section early, so it is split across two sections:
    // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
    return "<![CDATA[" + text.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
  }

  /**
   * 将指定的时间戳转换为“yyyy-MM-dd 'T' HH:mm:ss.SSS”字符串.
   * 
   * @param timestamp
   *          UTC时间（以毫秒为单位）
   * @return 格式化后的字符串
   */
  public static String formatIsoDate(long timestamp) {
    return isoMillisFormat.format(timestamp);
  }

  /**
   * 将毫秒数格式化为“[时:]分:秒”字符串.
   * 
   * @param duration
   *          以毫秒为单位的经过时间
   * @return 格式化字符串
   */
  public static String formatDuration(long duration) {
    if (duration < 0) {
      return "-";
    }
    long s = duration / 1000;
    long h = 0;
    long m = 0;
    // Example: 3725000 ms gives s=3725, then h=1 leaving 125, then m=2 leaving 5, so "1:02:05";
    // 65000 ms gives "01:05" because hours are shown only when nonzero.
    if (s >= 3600L) {
      h = s / 3600L;
      s -= h * 3600L;
    }
    if (s >= 60) {
      m = s / 60L;
      s -= m * 60L;
    }
    if (h > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
    } else {
      return String.format(Locale.US, "%02d:%02d", m, s);
    }
  }

  /**
   * 制作或者转换文件名.
   * 
   * @param trackName
   *          文件名
   * @return 文件名
   */
  public static String makeFileName(String trackName) {
    if (trackName == null || trackName.length() == 0) {
      return "ChinaDriving";
    } else {
      // Example: " my/track.v1 " becomes "ChinaDriving_my_track_v1"; null or empty input gives
      // just "ChinaDriving".
      return "ChinaDriving_"
          + trackName.trim().replace("/", "_").replace(".", "_").replace("\"", "'").replace(" ", "");
    }
  }

  /**
   * 解析 yyyy-MM-dd'T'HH:mm:ss 格式的时间，可带秒的小数部分和时区（Z 或 ±HH:mm）.
   * 
   * @param value
   *          解析的文本值
   * @return 标准0时区时间
   * 
   * @throws IllegalArgumentException
   *           格式或时区不合法时
   */
  public static long parseIsoDate(String value) {
    ParsePosition pos = new ParsePosition(0);
    Date date = isoFormat.parse(value, pos);
    // parse returns null and records the error index when the leading yyyy-MM-dd'T'HH:mm:ss part
    // does not match.
    if (date == null) {
      throw new IllegalArgumentException("Invalid XML dateTime value: "
          + value + " (at position " + pos.getErrorIndex() + ")");
    }

    // pos now points just past the seconds, so only the suffix is checked, and the whole suffix
    // must match or the value is rejected.
    Matcher m = timezonePattern
        .matcher(value.substring(pos.getIndex()));
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid XML dateTime value: "
          + value);
    }

    long time = date.getTime();

    // 可选的秒小数部分，换算为毫秒.
    String s = m.group(1);
    if (s != null) {
      // Example: ".250" parses as 0.25 and adds 250 ms.
      time += (long) (Float.parseFloat(s) * 1000.0f);
    }

    // 匹配一个可选时区偏移量
    s = m.group(2);
    String hoursText = m.group(3);
    String minutesText = m.group(4);
    if (s != null && hoursText != null && minutesText != null) {
      boolean plus = s.equals("+");
      int h = Integer.parseInt(hoursText);
      int mi = Integer.parseInt(minutesText);

      // Hours above 14 or minutes above 59 are rejected even though the pattern accepts any two
      // digits.
      if (h > 14 || mi > 59) {
        throw new IllegalArgumentException("Bad timezone: " + value);
      }

      // Example: "+02:00" gives 120 minutes, or 7200000 ms, which is subtracted because the parsed
      // clock time was read as UTC; a "-" sign adds it, and Z or no zone leaves the time as UTC.
      long offset = (h * 60L + mi) * 60000L;
      // Subtract to normalize time to UTC
      time += plus ? -offset : offset;
    }

    return time;
  }
}
