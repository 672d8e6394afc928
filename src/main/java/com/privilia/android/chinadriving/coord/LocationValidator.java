package com.privilia.android.chinadriving.coord;

import android.location.Location;

/**
 * 验证轨迹点是否有效.
 */
public class LocationValidator {
  /**
   * 确定给定的位置是否具有合法的纬度/经度值?
   * 
   * @param location
   *          调查Location对象
   * @return true if location has valid coordinates, otherwise false
   */
  public static boolean isValidLocation(Location location) {
    // Null is invalid. The bounds are inclusive, and NaN coordinates fail both comparisons.
    return location != null && Math.abs(location.getLatitude()) <= 90
        && Math.abs(location.getLongitude()) <= 180;
  }
}
