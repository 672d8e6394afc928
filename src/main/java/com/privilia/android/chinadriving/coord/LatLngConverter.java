/*
 * Converts AMap search-service points into map-model LatLng values, one new object per point,
 * keeping the input order.
 */
package com.privilia.android.chinadriving.coord;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 将 {@link LatLonPoint} 转换为 {@link LatLng}.
 * 
 */
public class LatLngConverter {
  /**
   * 将轨迹点转换为{@link LatLng}.
   * 
   * @param trackPoints
   *          轨迹点列表
   * @return 转换后的坐标列表
   */
  public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> trackPoints) {
    // An empty input gives an empty list; a null list throws when iterated.
    ArrayList<LatLng> latLngList = new ArrayList<>();
    for (LatLonPoint point : trackPoints) {
      latLngList.add(toLatLng(point));
    }
    return latLngList;
  }

  public static LatLng toLatLng(LatLonPoint point) {
    return new LatLng(point.getLatitude(), point.getLongitude());
  }
}
