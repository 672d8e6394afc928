/*
 * Static helpers for the route-tracking screens. They read and write two separate preference
 * stores: a named file through the get*Pref and save*Pref methods, and the default store through
 * the getDefault* and saveDefault* methods. They also query MediaStore for photos whose capture
 * time falls in a half-open window, format times, distances, speeds and coordinates for display,
 * map route type codes and speeds to color slots, compute ellipsoidal distance between two
 * coordinates, and derive license and ad-free state from stored timestamps. The photo queries
 * share one switch, MyApplication.dcimInPhotoPath, which limits them to paths containing DCIM. The
 * class also shares its static DecimalFormat instances across all calls.
 */
package com.privilia.android.chinadriving;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.privilia.android.chinadriving.bean.PhotoBean;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Util class for a collection of useful utility functions.
 */
public final class ChinaDrivingUtils {

    /**
     * Computed once when the class loads, through getDateMillis, so it is local midnight in
     * whatever time zone the device had at that moment. A later time-zone change does not move it.
     */
    public final static long startDateMillis = getDateMillis(2021, 5, 20);

    /**
     * Alpha 200 of 255 makes the alert color slightly translucent. Both constants are packed ARGB
     * ints, as Color.argb returns them.
     */
    public static final int alertColor = Color.argb(200, 220, 20, 20);
    /**
     * Fully opaque. It is also the fallback getRouteLineColor returns when no color has been
     * stored.
     */
    public static final int defaultRouteColor = Color.argb(255, 58, 115, 226);
    /**
     * 红/绿/蓝/紫色/青色的色度值 HUE: 0/120/240/300/180
     */
    public static final float[] colorHues = new float[]{0, 120, 240, 300, 180};

    /**
     * None of the patterns has a comma, so no grouping separators appear, and the trailing 0
     * before the point keeps at least one integer digit: 0.5 becomes "0.5", not ".5". The decimal
     * separator comes from the default locale's symbols, and rounding is DecimalFormat's default
     * half-even.
     */
    private static DecimalFormat integerFormat = new DecimalFormat("##0");
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("##0.00");
    private static DecimalFormat sixDecimalFormat = new DecimalFormat("##0.000000");

    /**
     * The value is kept as text in the default store. A missing key yields "300", and an
     * unparsable value such as "abc" also ends at 300. There is no range check, so "0" or "-5" are
     * returned unchanged.
     */
    public static int getRouteDisplayNumber(final Context context) {
        String strNumber = ChinaDrivingUtils.getDefaultString(context, "pref_route_display_number", "300");
        int number = 300;
        try {
            number = Integer.parseInt(strNumber);
        } catch (NumberFormatException e) {
        }
        return number;
    }

    /**
     * Turns a normalized code into a zero-based slot: 1101 gives 0 and 1108 gives 7. Any other
     * code lands on slot 4, the same slot 1105 maps to, so passing normalizeRouteType's output
     * here always yields 0 to 7.
     */
    public static int indexOfRouteType(final int type) {
        return (type >= 1101 && type <= 1108) ? type - 1101 : 4;
    }

    /**
     * 查询指定时间段内的照片. MyApplication.dcimInPhotoPath为true时, 只取路径中含有DCIM的照片.
     */
    public static ArrayList<PhotoBean> queryDcimPhotos(final ContentResolver contentResolver,
                                                       final RouteDatabase db,
                                                       final long startTime,
                                                       final long endTime) {
        // The window is half-open: a photo taken exactly at endTime is excluded, so adjacent
        // windows never share a photo. Rows arrive in ascending capture order. When the provider
        // gives no cursor or no rows the method returns null rather than an empty list, but a list
        // that comes back after filtering can still be empty.
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        String selection = " datetaken>= " + startTime + " and datetaken< " + endTime;
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
                " datetaken ASC");
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int dateTakenIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int orientationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

        // Read once, so the whole scan uses a single filter setting.
        boolean dcimInPhotoPath = MyApplication.dcimInPhotoPath;
        ArrayList<PhotoBean> photos = new ArrayList<>();
        long dateTaken;
        String path;
        while (cursor.moveToNext()) {
            dateTaken = cursor.getLong(dateTakenIndex);

            path = cursor.getString(dataIndex);
            // A plain substring test anywhere in the full path, not just in a folder name.
            if (dcimInPhotoPath && !path.contains("DCIM")) {
                continue;
            }

            // 数据库判定为不显示的照片跳过.
            if (!db.isPhotoShared(path)) {
                continue;
            }

            // Latitude and longitude are set to 0.0. Only id, orientation, path and capture time
            // come from the row.
            PhotoBean photo = new PhotoBean(cursor.getLong(idIndex), cursor.getInt(orientationIndex), 0.0d, 0.0d, path,
                    dateTaken);
            photos.add(photo);
        }
        cursor.close();
        return photos;
    }

    /**
     * This reads the default preference store. That store is separate from the
     * "com.privilia.android.chinadriving.prefs" file used by the get*Pref and save*Pref methods, and
     * a key written to one is not seen by the other.
     */
    public static String getDefaultString(final Context context, final String key, final String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Reads the default store like getDefaultString, so a key saved with saveBooleanPref is not
     * visible here.
     */
    public static boolean getDefaultBoolean(final Context context, final String key, final boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Examples: null or blank gives "", "广东" stays as it is, "广东省" gives "广东", and "黑龙江省" gives
     * "黑龙江". The two names with three-character prefixes are checked before the generic
     * two-character cut, otherwise they would be truncated.
     */
    public static String shortProvinceName(String province) {
        if (province == null || province.trim().equals("")) {
            return "";
        }
        if (province.length() <= 2) {
            return province;
        } else {
            if (province.startsWith("黑龙江")) {
                return "黑龙江";
            } else if (province.startsWith("内蒙古")) {
                return "内蒙古";
            } else {
                return province.substring(0, 2);
            }
        }
    }

    /**
     * The factor is 1.5 below 8 and 1.2 from 8 up, and the cast truncates toward zero. So 4.0
     * gives 6, 7.9 gives 11, 8.0 gives 9, 1.0 gives 1, and anything at or below 0.1 gives 0.
     */
    public static int scaleByFactor(final float value) {
        if (value <= 0.1F) {
            return 0;
        }
        return (int) (value * (value < 8.0F ? 1.5d : 1.2d));
    }

    /**
     * 获取指定公历日期(某年某月某日)的毫秒数.
     */
    public static long getDateMillis(final int year, final int month, final int day) {
        // Calendar.getInstance starts at the current instant in the default time zone. The month
        // argument is 1-based and is shifted to Calendar's 0-based field, so 5 sets index 4.
        // Milliseconds are cleared separately because set(y, m, d, h, min, s) leaves them at their
        // current value. Calendar is lenient by default, so day 32 of a 31-day month rolls to the
        // 1st of the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Only the text after the single dash is incremented, padded to two digits below 10. "W-09"
     * gives "W-10" and "W-3" gives "W-04". Input with zero or several dashes, or a non-numeric
     * tail, is returned unchanged; a non-numeric tail is also logged.
     */
    public static String nextWeekLabel(String weekRange) {
        String[] parts = weekRange.split("-");
        if (parts.length != 2) {
            return weekRange;
        } else {
            int week = 0;
            try {
                week = Integer.parseInt(parts[1]);
            } catch (NumberFormatException nfe) {
                Log.e("ChinaDriving", "getWeekPlus1:NumberFormatException:", nfe);
                return weekRange;
            }
            week += 1;
            return parts[0] + ((week < 10) ? "-0" : "-") + week;
        }
    }

    /**
     * 格式化秒数为指定格式的字符串. 字符串格式为HH:mm:ss
     */
    public static String formatSecondsAsClock(final int timeInSeconds) {
        // Hours are not wrapped at 24 or capped at two digits. 3725 s gives 1 h with 125 s left,
        // then 2 min and 5 s, so "01:02:05"; 90000 s gives "25:00:00".
        int hoursPart = timeInSeconds / 3600;
        int secondsLeft = timeInSeconds - hoursPart * 3600;
        int minutesPart = secondsLeft / 60;
        secondsLeft = secondsLeft - minutesPart * 60;
        int secondsPart = secondsLeft;

        // 两位数的小时.
        String hoursStr = ((hoursPart >= 10) ? "" : "0") + hoursPart + ":";
        String minutesStr = ((minutesPart >= 10) ? "" : "0") + minutesPart + ":";
        String secondsStr = ((secondsPart >= 10) ? "" : "0") + secondsPart;

        return hoursStr + minutesStr + secondsStr;
    }

    /**
     * An ad-free purchase makes the license permanent. Otherwise the check relies on
     * APP_INSTALL_TIME, which this method never writes.
     */
    public static boolean isLicenseExpired(final Context context) {
        // 如果已购买无广告版, 则不过期.
        if (isAdFreePurchased(context)) {
            return false;
        }

        // 1) 取得应用安装时间. 2) 当前时间是否超过安装时间3650天(10年)
        long installTime = getLongPref(context, "APP_INSTALL_TIME", 0L);
        // With no stored install time the default 0 is used, so the comparison is against the
        // epoch plus the span and reports expired.
        boolean expired = System.currentTimeMillis() > installTime + 315360000000L;
        return expired;
    }

    /**
     * 判断手机网络是否连接.
     */
    public static boolean isNetworkConnected(final Context context) {
        // A missing service, or no active network (getActiveNetworkInfo returns null), yields
        // false rather than throwing.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * 判断手机网络是否连接.
     */
    public static boolean hasActiveNetwork(final ConnectivityManager connectivityManager) {
        // The same test as isNetworkConnected, for callers that already hold the manager. A null
        // manager gives false.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * 当前是否已经购买无广告版权限.
     */
    public static boolean isAdFreePurchased(final Context context) {
        // Any stored payment time above 3,600,000 ms counts as paid, and a missing key (default 0)
        // counts as unpaid. The value is never compared with the current time, so a purchase does
        // not lapse here.
        long timePaid = getLongPref(context, "PREF_TIME_PAID_NOADS_SERVICE", 0L);
        boolean paid = timePaid > 3600000L;
        return paid;
    }

    /**
     * 将时间格式化为Timestamp.toString()形式的字符串, 形如"2018-08-21 18:49:28.52". <br/>
     *
     * @param len 若len为0, 就返回完整的格式化结果. <br/>
     *            若len不为0, 就返回格式化结果的前len个字符. <br/>
     *            len为10时得到, 2018-08-21形式的结果.
     *            len为16时得到, 2018-08-21 18:49形式的结果.
     *            len为19时得到, 2018-08-21 18:49:28形式的结果.
     */
    public static String formatTimestamp(final long time, final int len) {
        // Timestamp.toString uses the local time zone and trims trailing zeros from the fraction
        // but keeps at least one digit, so the full string has at least 21 characters. Any len
        // from 1 to 21 is therefore in range. A larger len can throw
        // StringIndexOutOfBoundsException, as can a negative one.
        if (len == 0) {
            return new Timestamp(time).toString();
        } else {
            return new Timestamp(time).toString().substring(0, len);
        }
    }

    public static String formatRelativeTime(final long time, final int len, final boolean isChinese, final String yesterday) {
        // A len below 12 cannot reach the time part that starts at index 11, so short lengths and
        // non-Chinese display both get the plain prefix. Otherwise len must stay within the
        // Timestamp string, as in formatTimestamp.
        if (len < 12 || !isChinese) {
            return new Timestamp(time).toString().substring(0, len);
        } else {
            // 格式化为"今天/昨天/月-日/时:分"的格式.
            long now = System.currentTimeMillis();
            // All three rows are cut to the same len and compared by prefix: characters 0 to 10
            // are the date, and 0 to 5 are the year with its dash.
            String nowRow = new Timestamp(now).toString().substring(0, len);
            // "Yesterday" means the calendar date of exactly 24 hours before now.
            String yesRow = new Timestamp(now - 86400000L).toString().substring(0, len);
            String timeRow = new Timestamp(time).toString().substring(0, len);
            // With len 16 the branches return "hh:mm" for today, yesterday + "hh:mm" for
            // yesterday, "mm-dd hh:mm" for this year, and "yyyy-mm-dd hh:mm" otherwise.
            if (nowRow.substring(0, 10).equals(timeRow.substring(0, 10))) { // 今天
                return timeRow.substring(11, len);
            } else if (yesRow.substring(0, 10).equals(timeRow.substring(0, 10))) { // 昨天
                return yesterday + timeRow.substring(11, len);
            } else if (nowRow.substring(0, 5).equals(timeRow.substring(0, 5))) { // 今年
                return timeRow.substring(5, len);
            } else { // 不是今天/昨天也不是今年
                return timeRow;
            }
        }
    }

    /**
     * 安装时间已满60天, 且当前时间不早于保存的截止时间时, 返回true.
     */
    public static boolean isDeadlineReached(final Context context) {
        // With nothing stored, both defaults are 0: the 60-day test passes against the epoch and
        // now >= 0 holds, so the result is true.
        long installTime = getLongPref(context, "APP_INSTALL_TIME", 0L);
        // 使用时间(从安装算起)是否超过了60天.
        long now = System.currentTimeMillis();
        boolean passedThirdMonth = now >= (installTime + 5184000000L);
        if (!passedThirdMonth) {
            return false;
        } else {
            // 再与保存的截止时间比较.
            long deadline = getLongPref(context, "PREFS_DEADLINE", 0L);
            // Reached only after the 60-day test, so PREFS_DEADLINE has no effect during the first
            // 60 days.
            boolean afterDeadline = now >= deadline;
            return afterDeadline;
        }
    }

    /**
     * 按照顺时针旋转角度旋转图片.
     */
    public static Bitmap rotateBitmap(final Bitmap bm, final int orientation) {
        // An orientation of 0 returns the input untouched. Other values rotate about the bitmap's
        // center with filtering. If createBitmap returns a new bitmap, the source is recycled and
        // the caller must stop using it. If it returns the same instance, or throws anything,
        // including OutOfMemoryError, the original comes back unrotated.
        if (orientation != 0) {
            Matrix m = new Matrix();
            m.setRotate(orientation, bm.getWidth() * 0.5f, bm.getHeight() * 0.5f);
            try {
                Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                if (rotated != bm) {
                    bm.recycle();
                    return rotated;
                }
            } catch (Throwable t) {
                Log.d("ChinaDriving", "Failed to rotate thumbnail");
            }
        }
        return bm;
    }

    /**
     * 把用户当前位置保存到App SharedPreference中.
     */
    public static void saveLocation(Context context, Location location) {
        // apply() updates memory at once and writes to disk in the
        // background, reporting no result.
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE);
        // The fix time is stored under ROUTE_REVIEW_DAYS. Both coordinates are narrowed to float,
        // which keeps about seven significant digits.
        SharedPreferences.Editor editor = p.edit();
        editor.putLong("ROUTE_REVIEW_DAYS", location.getTime());
        editor.putFloat("CURRENT_POSITION_LATITUDE", (float) location.getLatitude());
        editor.putFloat("CURRENT_POSITION_LONGITUDE", (float) location.getLongitude());
        editor.apply();
    }

    /**
     * 保存一个float型的属性.
     */
    public static void saveFloatPref(final Context context, final String key, final float value) {
        // Every save*Pref opens the same named file and writes one key. apply() returns before the
        // disk write, yet a get*Pref in the same process already sees the new value.
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * 保存一个int型的属性.
     */
    public static void saveIntPref(final Context context, final String key, final int value) {
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 保存一个long型的属性.
     */
    public static void saveLongPref(final Context context, final String key, final long value) {
        // Mode 0 is the numeric value of MODE_PRIVATE, so this writes the same file as the other
        // save*Pref methods.
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", 0);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 保存一个string型的属性.
     */
    public static void saveStringPref(final Context context, final String key, final String value) {
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 保存一个boolean型的属性.
     */
    public static void saveBooleanPref(final Context context, final String key, final boolean value) {
        SharedPreferences p = context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Writes the default store, which is where getDefaultString, getRouteDisplayNumber and
     * getRouteLineWidth read their values.
     */
    public static void saveDefaultStringPref(final Context context, final String key, final String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Pairs with getDefaultBoolean; getBooleanPref does not see this value.
     */
    public static void saveDefaultBooleanPref(final Context context, final String key, final boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 格式化为 小时:分钟. 小于1秒的话, 返回空字符串.
     * @param timeInMilliseconds 单位为毫秒.
     */
    public static String formatHoursMinutes(final long timeInMilliseconds) {
        // Seconds are dropped by truncation, not rounded. 5,400,000 ms gives 5400 s, 90 min and 1
        // h, so "01:30"; 59,999 ms gives "00:00". Hours can exceed two digits.
        if (timeInMilliseconds < 1000) {
            return "";
        } else {
            long secondsTotal = timeInMilliseconds / 1000;
            long minutesTotal = secondsTotal / 60;
            long hoursTotal = minutesTotal / 60;
            minutesTotal = minutesTotal - hoursTotal * 60;
            String secondsStr = Long.toString(secondsTotal - minutesTotal * 60);
            secondsStr = secondsStr.length() < 2 ? "0" + secondsStr : secondsStr;
            String minutesStr = Long.toString(minutesTotal);
            minutesStr = minutesStr.length() < 2 ? "0" + minutesStr : minutesStr;
            String hoursStr = Long.toString(hoursTotal);
            hoursStr = hoursStr.length() < 2 ? "0" + hoursStr : hoursStr;
            return hoursStr + ":" + minutesStr;
        }
    }

    /**
     * 添加info window appearance的定制代码.
     */
    public static void installInfoWindowAdapter(final Context context, final AMap aMap, boolean debugFlag) {
        // A null map makes this a no-op. Otherwise it replaces any adapter already set on the map.
        // Each view is built with the given context.
        if (aMap == null) {
            return;
        }
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // No full custom window is supplied; the customization is done through
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // 标记点文字标题 以及 描述
                String title = marker.getTitle();
                String snippet = marker.getSnippet();
                // A marker with neither a title nor a snippet gets no custom content.
                if ((title == null || "".equals(title)) && (snippet == null || "".equals(snippet))) {
                    return null;
                }

                // A new layout is built on every call and holds only the non-empty parts, with the
                // title stacked above the snippet.
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                // 添加标题文字. 黑色粗体
                if (title != null && !"".equals(title)) {
                    TextView titleText = new TextView(context);
                    titleText.setTextColor(Color.BLACK);
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleText.setText(title);
                    info.addView(titleText);
                }

                // 添加描述文字. 灰色字体
                if (snippet != null && !"".equals(snippet)) {
                    TextView snippetText = new TextView(context);
                    snippetText.setTextColor(Color.GRAY);
                    snippetText.setText(snippet);
                    info.addView(snippetText);
                }

                return info;
            }
        });
    }

    /**
     * 格式化计时时钟的小时:分钟:秒的字符串. 字符串内容为hh:mm:ss.
     */
    public static String formatHoursMinutesSeconds(final long timeInMilliseconds) {
        // Unlike formatSecondsAsClock, this takes milliseconds and returns "" below one second.
        // 3,725,000 ms gives 3725 s, 62 min and 1 h; minutes become 2 and seconds 3725 - (2 + 60)
        // * 60 = 5, so "01:02:05".
        if (timeInMilliseconds < 1000) {
            return "";
        } else {
            long secondsTotal = timeInMilliseconds / 1000;
            long minutesTotal = secondsTotal / 60;
            long hoursTotal = minutesTotal / 60;
            minutesTotal = minutesTotal - hoursTotal * 60;
            String secondsStr = Long.toString(secondsTotal - (minutesTotal + hoursTotal * 60) * 60);
            secondsStr = secondsStr.length() < 2 ? "0" + secondsStr : secondsStr;
            String minutesStr = Long.toString(minutesTotal);
            minutesStr = minutesStr.length() < 2 ? "0" + minutesStr : minutesStr;
            String hoursStr = Long.toString(hoursTotal);
            hoursStr = hoursStr.length() < 2 ? "0" + hoursStr : hoursStr;
            return hoursStr + ":" + minutesStr + ":" + secondsStr;
        }
    }

    /**
     * 过滤字符串. 去掉首尾空白, 把单引号和双引号替换为`, 把换行和回车替换为空格.
     */
    public static String sanitizeText(String src) {
        // A null src throws NullPointerException. Trimming happens first, so leading or trailing
        // line breaks disappear while inner ones become spaces: " it's\nok\n" gives "it`s ok".
        src = src.trim();
        src = src.replace('\'', '`');
        src = src.replace('"', '`');
        src = src.replace('\n', ' ');
        src = src.replace('\r', ' ');
        return src;
    }

    /**
     * 根据两个位置的经纬度，来计算两地的实际地面距离. 单位为米.
     *
     * @param lat1 第一个点的纬度.
     * @param lng1 第一个点的经度.
     * @param lat2 第二个点的纬度.
     * @param lng2 第二个点的经度.
     * @return 返回单位为米的两点之间的距离.
     */
    public static float calculateDistance(final double lat1, final double lng1, final double lat2, final double lng2) {
        // WGS84椭球扁率
        final double f = 0.0033528106718309896;

        // 归化纬度
        final double tU1 = Math.atan(Math.tan(lat1 * (Math.PI / 180)) * 0.996647189328169);
        // Inputs are in degrees. 0.996647189328169 equals 1 - f, so both lines give the reduced
        // latitude atan((1 - f) * tan(lat)).
        final double tU2 = Math.atan(0.996647189328169 * Math.tan(lat2 * (Math.PI / 180)));

        final double cosTU1 = Math.cos(tU1);
        final double cosTU2 = Math.cos(tU2);
        final double sinTU1 = Math.sin(tU1);
        final double sinTU2 = Math.sin(tU2);

        final double cosTU1cosTU2 = cosTU1 * cosTU2;
        final double sinTU1sinTU2 = sinTU1 * sinTU2;

        // The starting longitude difference in radians. The loop below refines it in the manner of
        // Vincenty's inverse formula, recomputing lambda from the fixed difference each pass.
        double lambda = lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180);
        double lambdaP;

        // Determine the Iteration limit for Lambda
        int iterationLimit = 20;
        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM, C;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosTU2 * sinLambda) * (cosTU2 * sinLambda)
                    + (cosTU1 * sinTU2 - sinTU1 * cosTU2 * cosLambda) * (cosTU1 * sinTU2 - sinTU1 * cosTU2 * cosLambda));

            cosSigma = (sinTU1sinTU2 + cosTU1cosTU2 * cosLambda);

            sigma = Math.atan2(sinSigma, cosSigma);

            // When sinSigma is 0 (coincident points) the division would fail, so sinAlpha is
            // forced to 0.
            sinAlpha = (sinSigma == 0) ? 0.0d : cosTU1cosTU2 * sinLambda / sinSigma;

            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 when both points lie on the equator, so cos2SigmaM is set to 0
            // instead of dividing by zero.
            cos2SigmaM = (cosSqAlpha != 0) ? (cosSigma - 2 * sinTU1sinTU2 / cosSqAlpha) : 0.0d;

            C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            lambdaP = lambda;
            // The loop ends once the relative change in lambda is at most 1e-12, or after 20
            // passes, in which case the last iterate is used. If lambda is 0 (same point or same
            // meridian) the ratio is NaN, the comparison is false, and the loop stops after one
            // pass.
            lambda = (lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180)) + (1 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs((lambda - lambdaP) / lambda) > 1e-12 && --iterationLimit > 0);

        // For an equatorial pair cosSqAlpha is 0, so uSq is 0, A is 1, and B and deltaSigma are 0,
        // leaving the distance proportional to sigma.
        double uSq = cosSqAlpha * 0.006739496756586903;
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4
                        * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));

        // For identical points sigma and deltaSigma are both 0, so the result is 0. The narrowing
        // to float keeps about seven significant digits.
        return (float) (6356752.3142 * A * (sigma - deltaSigma));
    }

    /**
     * The int is widened to float before multiplying: 3 and 1.5f give 4.5f.
     */
    public static float multiplyFloat(final float value, final int multiply) {
        return multiply * value;
    }

    /**
     * Caches MyApplication.readAid's result in MyApplication.stringM. While that result is null,
     * every call reads again.
     */
    public static String getAppChannel(final Context context) {
        // Cleared after a restore, so it is read again from the restored database.
        if (MyApplication.stringM == null) {
            MyApplication.stringM = MyApplication.readAid(context);
        }
        return MyApplication.stringM;
    }

    /**
     * ANDROID_ID is padded with sixteen zeros, then cut to 16 characters and uppercased, so a
     * short id "abc" gives "ABC0000000000000". A null id becomes the text "null", giving
     * "NULL000000000000".
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "0000000000000000";
        deviceId = deviceId.substring(0, 16).toUpperCase(Locale.US);
        return deviceId;
    }

    /**
     * Codes already in 1101 to 1108 pass through. Older codes map as listed, for example 16 gives
     * 1103 (slot 2 in indexOfRouteType). Anything else, including negatives, gives 1105. The
     * switch never produces 1107.
     */
    public static int normalizeRouteType(int type) {
        if (type >= 1101 && type <= 1108) {
            return type;
        }
        switch (type) {
            case 0:
            case 10:
            case 501:
            case 1001:
                return 1101;
            case 11:
            case 1002:
                return 1102;
            case 1:
            case 16:
            case 1007:
                return 1103;
            case 17:
            case 1008:
                return 1104;
            case 2:
            case 18:
            case 1009:
                return 1106;
            case 5:
            case 21:
            case 1012:
                return 1108;
            default:
                return 1105;
        }
    }

    /**
     * Unlike the line width, the color is an int in the named prefs file, not text in the default
     * store. Without a stored value it is defaultRouteColor.
     */
    public static int getRouteLineColor(final Context context) {
        return getIntPref(context, "pref_route_line_color", defaultRouteColor);
    }

    /**
     * The width is text in the default store. A missing or unparsable value gives 18, and the
     * value has no range check.
     */
    public static int getRouteLineWidth(final Context context) {
        String strLineWidth = ChinaDrivingUtils.getDefaultString(context, "pref_route_line_width", "18");
        int lineWidth = 18;
        try {
            lineWidth = Integer.parseInt(strLineWidth);
        } catch (NumberFormatException e) {
        }
        return lineWidth;
    }

    /**
     * 格式化距离
     */
    public static String formatDistance(final float distance) {
        // Below 0.1 m the result is empty. Otherwise 42.3 gives "42.3m", 512 gives "512m", 2340
        // gives "2.34km" and 15000 gives "15.0km". The unit switches to km at exactly 1000.
        if (distance < 0.1f) {
            return "";
        } else if (distance < 100) {
            return oneDecimalFormat.format(distance) + "m";
        } else if (distance < 1000) {
            return integerFormat.format(distance) + "m";
        } else if (distance < 10000) {
            return twoDecimalFormat.format(distance / 1000) + "km";
        } else {
            return oneDecimalFormat.format(distance / 1000) + "km";
        }
    }

    /**
     * 格式化经纬度
     */
    public static String describeLatLng(final double latitude, final double longitude, final boolean debug) {
        // The leading newline lets the text be appended under other marker text. With debug false
        // the result is "", so callers can append it unconditionally.
        return debug ? ("\nlat/lng: " + sixDecimalFormat.format(latitude) + ", " + sixDecimalFormat.format(longitude)) : "";
    }

    public static String describeLatLngWithFormat(final DecimalFormat decimalFormat, final double latitude,
                                                  final double longitude, final boolean debug) {
        // The same output, but the caller picks the number of decimals through its own format.
        return debug ? ("\nlat/lng: " + decimalFormat.format(latitude) + ", " + decimalFormat.format(longitude)) : "";
    }

    public static String describeLatLngOf(final DecimalFormat decimalFormat, final LatLng latlng, final boolean debug) {
        // The LatLng is dereferenced only when debug is true, so a null latlng is tolerated when
        // debug is false.
        return debug
                ? ("\nlat/lng: " + decimalFormat.format(latlng.latitude) + ", " + decimalFormat.format(latlng.longitude))
                : "";
    }

    /**
     * Non-positive times give "". The check digit is the sum of the decimal digits of the low 32
     * bits of the time, plus 9, modulo 16. For 1234 the loop adds 4, 3 and 2, leaving 1, so 9 + 1
     * + 9 = 19, and 19 % 16 = 3. The d parameter is then "4d2" followed by "3".
     */
    public static String buildShareUrl(final long dateMillis) {
        if (dateMillis <= 0) {
            return "";
        }
        int crc = 0;
        int remains = (int) dateMillis;
        while (remains >= 10) {
            int r = remains % 10;
            crc += r;
            remains /= 10;
        }
        crc += remains + 9;
        crc = crc % 16;
        StringBuilder builder = new StringBuilder(50);
        builder.append("http://route.example/")
                .append("?d=").append(Long.toHexString(dateMillis))
                .append(Integer.toHexString(crc));
        return builder.toString();
    }

    /**
     * 返回当前的语言版本代码: cn tw en ja es pt ko ru de, 其他语言返回en.
     */
    public static String getLanguageCode() {
        // Only the exact zh_CN locale gives "cn". Every other Chinese locale, including plain zh
        // and zh_HK, gives "tw". Unlisted languages give "en".
        Locale l = Locale.getDefault();
        String lang = l.getLanguage();
        if ("zh".equals(lang)) {
            return Locale.CHINA.equals(l) ? "cn" : "tw";
        } else if ("en".equals(lang)) {
            return "en";
        } else if ("ja".equals(lang)) {
            return "ja";
        } else if ("es".equals(lang)) {
            return "es";
        } else if ("pt".equals(lang)) {
            return "pt";
        } else if ("ko".equals(lang)) {
            return "ko";
        } else if ("ja".equals(lang)) {
            return "ja";
        } else if ("ru".equals(lang)) {
            return "ru";
        } else if ("de".equals(lang)) {
            return "de";
        } else {
            return "en";
        }
    }

    public static String describeSpeedAndAccuracy(final float speed, final int accuracy, final LatLng latlng,
                                                  final boolean debug) {
        // Speed is multiplied by 3.6, so 10 m/s is shown as "36.0km/h". Below 0.01 the speed part
        // is omitted. As in describeLatLngOf, latlng is only read when debug is true.
        if (speed < 0.01f) {
            return debug
                    ? ("精确度" + accuracy + "米" + "\nlat/lng: " + sixDecimalFormat.format(latlng.latitude) + "/"
                    + sixDecimalFormat.format(latlng.longitude))
                    : ("精确度" + accuracy + "米");
        } else {
            return debug
                    ? (oneDecimalFormat.format(speed * 3.6d) + "km/h, " + " 精确度" + accuracy + "米"
                    + "\nlat/lng: " + sixDecimalFormat.format(latlng.latitude) + "/"
                    + sixDecimalFormat.format(latlng.longitude))
                    : (oneDecimalFormat.format(speed * 3.6d) + "km/h,  精确度" + accuracy + "米");
        }
    }

    public static Bundle createMarkerBundle(final long timeMillis, final String address) {
        // Readers must use these same two keys; the address is stored under PREF_MARKER_TYPE.
        Bundle bundle = new Bundle();
        bundle.putLong("PREF_MARKER_TIME", timeMillis);
        bundle.putString("PREF_MARKER_TYPE", address);
        return bundle;
    }

    /**
     * 统计指定时间段内的照片数量. MyApplication.dcimInPhotoPath为true时, 只统计路径中含有DCIM的照片.
     *
     * @param contentResolver Android DAL
     * @param dateTimeFrom 开始时间
     * @param dateTimeTo 结束时间
     * @return 照片数量
     */
    public static int countPhotos(final ContentResolver contentResolver, final long dateTimeFrom, final long dateTimeTo) {
        // startTime is used only to time the query for the debug log lines below.
        long startTime = System.currentTimeMillis();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String selection = " datetaken>= " + dateTimeFrom + " and datetaken< " + dateTimeTo;
        // No sort order is needed for a count. The window is half-open like the other photo
        // queries, and the database filter is not applied here, unlike countPhotoStats.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);
        // A null cursor counts as no photos.
        if (cursor == null) {
            return 0;
        }

        // 如果不过滤照片目录的话, 直接取总数.
        if (!MyApplication.dcimInPhotoPath) {
            int count = cursor.getCount();
            cursor.close();
            Log.d("ChinaDriving", "getPhotoNumbers-1:" + (System.currentTimeMillis() - startTime) + "ms");
            return count;
        } else {
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String path;
            int count = 0;
            while (cursor.moveToNext()) {
                path = cursor.getString(dataColumnIndex);
                if (path.contains("DCIM")) {
                    count++;
                }
            }
            cursor.close();
            Log.d("ChinaDriving", "getPhotoNumbers-2:" + (System.currentTimeMillis() - startTime) + "ms");
            return count;
        }
    }

    /**
     * 返回针对指定时间段内的照片统计
     *
     * @param cr       Android DAL
     * @param db       用于判断照片是否显示.
     * @param fromTime 照片拍摄时间开始DatetimeMillis
     * @param toTime   照片拍摄时间结束DatetimeMillis
     * @return int[2], int[0]为总的照片个数, int[1]为其中数据库判定为显示的照片数量.
     */
    public static int[] countPhotoStats(final ContentResolver cr, RouteDatabase db, final long fromTime,
                                        final long toTime) {
        // nums[0] counts rows that pass the DCIM filter, and nums[1] is the subset that
        // isPhotoShared accepts, so nums[1] <= nums[0]. A null cursor leaves both at 0.
        int[] nums = new int[]{0, 0};
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String selection = " datetaken>= " + fromTime + " and datetaken< " + toTime;
        Cursor cursor = cr
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null, " datetaken ASC");
        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String path;
            boolean dcimInPhotoPath = MyApplication.dcimInPhotoPath;
            while (cursor.moveToNext()) {
                path = cursor.getString(dataColumnIndex);
                if (!dcimInPhotoPath || path.contains("DCIM")) {
                    nums[0]++;
                    if (db.isPhotoShared(path)) {
                        nums[1]++;
                    }
                }
            }
            cursor.close();
        }
        return nums;
    }

    /**
     * 获取指定时间段内Camera文件夹中的照片信息.
     *
     * @param cr          ContentResolver
     * @param fromTime    开始时间, 毫秒数
     * @param toTime      结束时间, 毫秒数
     * @return PhotoBean列表
     */
    public static ArrayList<PhotoBean> queryCameraPhotos(final ContentResolver cr, final long fromTime,
                                                         final long toTime) {
        // An empty list, never null, is returned when nothing matches, unlike queryDcimPhotos.
        ArrayList<PhotoBean> photos = new ArrayList<>();

        // 查询语句. 查询Camera文件夹出来的照片
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        // Only the bucket name "Camera" restricts the rows. Neither the DCIM switch nor the
        // database filter is used.
        final String selection = " datetaken>= " + fromTime + " and datetaken< " + toTime
                + " and bucket_display_name='Camera' ";
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
                " datetaken ASC");
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return photos;
        }

        int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int datetakenIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int orientationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

        // 设置基本属性.
        PhotoBean photo;
        while (cursor.moveToNext()) {
            photo = new PhotoBean(cursor.getLong(idColumnIndex),
                    cursor.getInt(orientationIndex),
                    0d,
                    0d,
                    cursor.getString(dataColumnIndex),
                    cursor.getLong(datetakenIndex));
            photos.add(photo);
        }
        cursor.close();
        return photos;
    }

    /**
     * 读取一个float型的属性.
     */
    public static float getFloatPref(final Context context, final String key, final float defaultValue) {
        // Each get*Pref reads the named file that the save*Pref methods write. If a key holds a
        // value of another type, SharedPreferences throws ClassCastException.
        return context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE).getFloat(key, defaultValue);
    }

    /**
     * 读取一个int型的属性.
     */
    public static int getIntPref(final Context context, final String key, final int defaultValue) {
        return context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * 读取一个long型的属性.
     */
    public static long getLongPref(final Context context, final String key, final long defaultValue) {
        // Mode 0 is MODE_PRIVATE, so this is the same file the other getters use.
        return context.getSharedPreferences("com.privilia.android.chinadriving.prefs", 0).getLong(key, defaultValue);
    }

    /**
     * 读取一个string型的属性.
     */
    public static String getStringPref(final Context context, final String key, final String defaultValue) {
        return context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * 读取一个boolean型的属性.
     */
    public static boolean getBooleanPref(final Context context, final String key, final boolean defaultValue) {
        return context.getSharedPreferences("com.privilia.android.chinadriving.prefs", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * 根据平均速度返回路径颜色区间index. <br/>
     * <li>小于6: 0</li>
     * <li>小于12: 1</li>
     * <li>小于30: 2</li>
     * <li>小于150: 4</li>
     * <li>其他: 7</li>
     */
    public static int getRouteIndexForSpeed(final float averageSpeed) {
        // Boundaries go to the higher slot: exactly 6.0 gives 1, and exactly 150.0 gives 7. Slots
        // 3, 5 and 6 are never returned, and each call is logged.
        int index = 0;
        if (averageSpeed < 6.0f) {
            index = 0;
            Log.d("ChinaDriving", "Avg:" + averageSpeed + ", routeIndex:" + index);
        } else if (averageSpeed < 12.0f) {
            index = 1;
            Log.d("ChinaDriving", "Avg:" + averageSpeed + ", routeIndex:" + index);
        } else if (averageSpeed < 30.0f) {
            index = 2;
            Log.d("ChinaDriving", "Avg:" + averageSpeed + ", routeIndex:" + index);
        } else if (averageSpeed < 150.0f) {
            index = 4;
            Log.d("ChinaDriving", "Avg:" + averageSpeed + ", routeIndex:" + index);
        } else {
            index = 7;
            Log.d("ChinaDriving", "Avg:" + averageSpeed + ", routeIndex:" + index);
        }
        return index;
    }

}
