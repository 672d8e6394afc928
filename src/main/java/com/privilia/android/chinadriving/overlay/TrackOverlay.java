/*
 * Draws a recorded track on an AMap as a polyline plus arrow or dot markers spaced in time,
 * per-kilometre markers and stop markers. Callers first hand over data with setLocations,
 * setKmBeans and setStopBeans, then call the draw methods. Arrows are drawn later, through a
 * handler message posted by scheduleArrowMarkers. latLngs is rebuilt from locations so the two
 * lists share indices. Every map object added is kept in a field so it can be removed by the clear
 * methods.
 */
package com.privilia.android.chinadriving.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 运动轨迹.
 * 
 */
public class TrackOverlay {
  private static final String TAG = "ChinaDriving";
  private final Context context;
  private final AMap map;
  /**
   * Five decoded icons; stop markers use the last and km markers the one before it.
   */
  private final Bitmap[] markerIcons;
  private final BitmapDescriptor arrowIcon;
  private final BitmapDescriptor dotIcon;
  private int lineColor;
  private int lineWidth;
  /**
   * Stored here so a delayed message can redraw with the last requested interval.
   */
  private int arrowIntervalSec = 0;
  /**
   * Only arrow snippets use this preference; the km and stop draw methods take their own flag.
   */
  private boolean showLatLng;

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the overlay, so the
   * overlay must be built on such a thread, normally the UI thread, and arrow drawing runs there.
   */
  private final Handler handler = new TrackHandler(this);
  private ArrayList<LatLng> latLngs;
  private ArrayList<Location> locations;
  private ArrayList<Marker> kmMarkers;
  private ArrayList<Marker> stopMarkers;
  private ArrayList<Marker> arrowMarkers;
  private Polyline polyline;
  private PolylineOptions polylineOptions;
  private ArrayList<MarkerBean> stopBeans;
  private ArrayList<MarkerBean> kmBeans;

  /**
   * 静态内部类，避免潜在的内存泄漏.
   */
  private static class TrackHandler extends Handler {
    /**
     * A weak reference lets the overlay be collected while delayed messages are still queued.
     */
    private final WeakReference<TrackOverlay> trackOverlay;

    TrackHandler(TrackOverlay trackOverlay) {
      this.trackOverlay = new WeakReference<>(trackOverlay);
    }

    @Override
    public void handleMessage(Message message) {
      TrackOverlay trackOverlay = this.trackOverlay.get();
      if (trackOverlay != null) {
        trackOverlay.onRefreshMessage(message);
      } else {
        Log.e(TAG, "Compass: WeakReference is GCed: " + message.what);
      }
    }
  }

  /**
   * 创建轨迹图层（TrackOverlay）.
   * 
   * @param context: 活动上下文
   * @param aMap: AMap 结构
   * @param lineColor: 轨迹的颜色，为 0 时使用设置中的颜色
   * @param lineWidth: 轨迹线条的宽度（以像素为单位），为 0 时使用设置中的宽度
   */
  public TrackOverlay(Context context, AMap aMap, int lineColor, int lineWidth) {
    this.context = context;
    Resources resources = context.getResources();
    this.map = aMap;

    // 向前箭头
    arrowIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.arrow_up_16_5));
    dotIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.blue_point_16));
    markerIcons = new Bitmap[] { BitmapFactory.decodeResource(resources, R.drawable.red_marker_86),
        BitmapFactory.decodeResource(resources, R.drawable.green_marker_86),
        BitmapFactory.decodeResource(resources, R.drawable.blue_marker_86),
        BitmapFactory.decodeResource(resources, R.drawable.orange_marker_86),
        BitmapFactory.decodeResource(resources, R.drawable.cyan_marker_86) };
    // Zero means "use the saved setting", both here and in the setters.
    this.lineColor = lineColor == 0 ? ChinaDrivingUtils.getRouteLineColor(context) : lineColor;
    this.lineWidth = lineWidth == 0 ? ChinaDrivingUtils.getRouteLineWidth(context) : lineWidth;
    // Starts empty, not null, so clearAll and getPointCount work before any locations are set.
    this.latLngs = new ArrayList<>();
    // 是否在标记说明中显示经纬度，默认关闭
    showLatLng = ChinaDrivingUtils.getDefaultBoolean(context, "pref_latitude_longitude_allowed", false);
  }

  /**
   * 清除方向箭头的Marker图标. 逐个 remove 已添加的Marker。
   */
  private void clearArrowMarkers() {
    // Leaves the field null afterwards; addArrowMarkers creates a fresh list before adding to it.
    if (arrowMarkers != null) {
      for (int i = 0; i < arrowMarkers.size(); i++) {
        Marker marker = arrowMarkers.get(i);
        marker.remove();
      }
    }
    arrowMarkers = null;
  }

  /**
   * 清除绘制的轨迹（polyline）.
   */
  private void clearTrack() {
    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }
    // Nulling latLngs makes later clearAll calls do nothing until setLocations is called again,
    // and makes getPointCount return -1.
    latLngs = null;
    locations = null;
  }

  /**
   * 添加（绘制）运动箭头（有时是圆形点）、轨迹点的方向、时间、详细坐标、速度、精度.
   * 
   * @param index: 要绘制标记的轨迹点下标
   */
  private void addArrowMarker(int index) {
    // Relies on latLngs and locations having the same order and size, as setLocations builds them,
    // and on arrowMarkers already being created by the caller.
    LatLng latLng = latLngs.get(index);
    Location location = locations.get(index);
    float speed = location.getSpeed();
    // 箭头指向的方向角，为负值时改用圆形点
    int angle = (int) location.getBearing();
    int accuracy = (int) location.getAccuracy();
    // 此位置的 UTC 时间（以毫秒为单位）
    long timestamp = location.getTime();
    Marker marker;
    if (angle < 0) {
      marker = map.addMarker(new MarkerOptions().position(latLng).icon(dotIcon).anchor(0.5f, 0.5f)
          .title(ChinaDrivingUtils.formatTimestamp(timestamp, 19))
          .snippet(ChinaDrivingUtils.describeSpeedAndAccuracy(speed, accuracy, latLng, showLatLng)));
    } else {
      // Example: a bearing of 90 gives a rotation of 270, and a bearing of 0 gives 360.
      marker = map.addMarker(new MarkerOptions().position(latLng).icon(arrowIcon)
          // rotateAngle 与方位角方向相反，故取 360 - 方位角
          .rotateAngle(360 - angle % 360).anchor(0.5f, 0.5f)
          .title(ChinaDrivingUtils.formatTimestamp(timestamp, 19))
          .snippet(ChinaDrivingUtils.describeSpeedAndAccuracy(speed, accuracy, latLng, showLatLng)));
    }
    // 关联数据
    marker.setObject(ChinaDrivingUtils.createMarkerBundle(timestamp, "MARKER_TYPE_ARROW"));
    arrowMarkers.add(marker);
  }

  /**
   * 添加绘制方向箭头的marker。<br/>
   * 
   * 注意：有时是圆形点.
   * 
   * @param intervalSec: 绘制箭头标记的时间间隔（秒）
   */
  private void addArrowMarkers(int intervalSec) {
    // A zero interval also means "no arrows", matching scheduleArrowMarkers.
    if (locations == null || locations.size() < 1 || intervalSec == 0) {
      return;
    }
    arrowIntervalSec = intervalSec;
    int intervalMillis = intervalSec * 1000;
    // ArrayList<Marker> 方向箭头Marker 列表
    clearArrowMarkers();
    arrowMarkers = new ArrayList<>();
    long arrowCount = 0;
    long startTime = locations.get(0).getTime();
    for (int i = 0; i < locations.size(); i++) {
      // 每经过一个时间间隔画一个箭头（有时是圆形点）
      if (locations.get(i).getTime() - startTime >= intervalMillis * arrowCount) {
        addArrowMarker(i);
        arrowCount++;
      }
    }
  }

  /**
   * 计算包含所有坐标点的边界.
   * 
   * @param latLngs
   *          ArrayList<LatLng> 坐标点列表
   * @return 包围所有点的边界，列表为空时返回 null
   */
  private LatLngBounds computeBounds(ArrayList<LatLng> latLngs) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    // Returns null for an empty list, because building bounds from no points is not possible.
    if (latLngs.size() > 0) {
      for (int i = 0; i < latLngs.size(); i++) {
        builder.include(latLngs.get(i));
      }
      bounds = builder.build();
    }
    return bounds;
  }

  /**
   * 处理消息，在地图上绘制方向箭头.
   * 
   * @param msg: 消息
   */
  private void onRefreshMessage(Message msg) {
    switch (msg.what) {
      // 绘制方向箭头
      case 51: {
        addArrowMarkers(arrowIntervalSec);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * 清除轨迹、地图上的marker（箭头、公里、停留）图标.
   */
  public void clearAll() {
    // Does nothing after a previous clearAll, because clearTrack has already set latLngs to null.
    if (latLngs != null) {
      clearTrack();
      clearArrowMarkers();
      clearStopMarkers();
      clearKmMarkers();
    }
  }

  /**
   * 清除地图上的公里marker.
   */
  public void clearKmMarkers() {
    if (kmMarkers != null) {
      for (Marker marker : kmMarkers) {
        if (marker != null) {
          marker.remove();
        }
      }
    }
    // Unlike the arrow list, this is reset to an empty list, which drawKmMarkers needs so it can
    // add without a null check.
    kmMarkers = new ArrayList<>();
  }

  /**
   * 清除地图上的停留图标.
   */
  public void clearStopMarkers() {
    if (stopMarkers != null) {
      for (Marker marker : stopMarkers) {
        if (marker != null) {
          marker.remove();
        }
      }
    }
    stopMarkers = new ArrayList<>();
  }

  /**
   * 延迟 100 毫秒后绘制方向箭头.
   * 
   * @param intervalSec: 绘制箭头标记的时间间隔（秒）
   */
  public void scheduleArrowMarkers(int intervalSec) {
    if (intervalSec == 0) {
      return;
    }
    arrowIntervalSec = intervalSec;
    // Several calls within the delay each post a message, and each message redraws the arrows.
    handler.sendEmptyMessageDelayed(51, 100);
  }

  /**
   * 在地图上绘制每公里标记.
   * 
   * @param showLatLng: 显示每个点的经度和纬度值（如果有）
   */
  public void drawKmMarkers(boolean showLatLng) {
    clearKmMarkers();
    // Precondition: setKmBeans must have been called, since the loop iterates kmBeans directly.
    Bitmap bitmap = markerIcons[markerIcons.length - 2];
    for (MarkerBean marker : kmBeans) {
      double latitude = marker.getLatitude();
      double longitude = marker.getLongitude();
      MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
          .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title(marker.getTitle())
          .snippet(marker.getSnippet() + ChinaDrivingUtils.describeLatLng(latitude, longitude, showLatLng));
      kmMarkers.add(map.addMarker(markerOptions));
    }
  }

  /**
   * 绘制轨迹线.
   * 
   * @param zoomTo: 缩放地图到指定的轨迹
   */
  public void drawPolyline(boolean zoomTo) {
    // The line drawn before goes first, so only the current track's line stays on the map.
    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }
    // The old line is already removed, so with fewer than two points the map is left with no track
    // line.
    if (map == null || latLngs == null || latLngs.size() <= 1) {
      return;
    }
    polylineOptions = new PolylineOptions();
    // Geodesic segments follow the earth's curvature between points.
    polylineOptions.color(lineColor).width(lineWidth).geodesic(true);
    polylineOptions.setPoints(latLngs);
    polyline = map.addPolyline(polylineOptions);
    if (zoomTo) {
      fitCameraToTrack();
    }
  }

  /**
   * 绘制停留标记.
   * 
   * @param showLatLng
   *          显示每个点的经度和纬度值（如果有）
   */
  public void drawStopMarkers(boolean showLatLng) {
    clearStopMarkers();
    // Precondition: setStopBeans must have been called before drawing.
    int bitmapLength = markerIcons.length - 1;
    Bitmap bitmap = markerIcons[bitmapLength];
    for (MarkerBean marker : stopBeans) {
      double latitude = marker.getLatitude();
      double longitude = marker.getLongitude();
      long makeTime = marker.getMakeTime();
      MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
          .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
          .title(ChinaDrivingUtils.formatTimestamp(makeTime, 19)).snippet("Stop: "
              + ChinaDrivingUtils.formatHoursMinutesSeconds(marker.getMid()) + ChinaDrivingUtils.describeLatLng(latitude, longitude, showLatLng));
      stopMarkers.add(map.addMarker(markerOptions));
    }
  }

  /**
   * 获取当前点数.
   * 
   * @return 轨迹点列表中点的个数
   */
  public int getPointCount() {
    // -1 means no list at all, after a clear, as distinct from 0 for an empty track.
    return latLngs != null ? latLngs.size() : -1;
  }

  /**
   * 设置轨道线的颜色,int类型.
   * 
   * @param color
   *          Int，如：0xffff0000（红色），0xff00ff00（绿色），0xff0000ff（蓝色），0xffff00ff（洋红）,0xffffff00（黄色）
   */
  public void setLineColor(int color) {
    // The live polyline is recoloured in place; no redraw is needed.
    this.lineColor = color != 0 ? color : ChinaDrivingUtils.getRouteLineColor(context);
    if (polyline != null) {
      polyline.setColor(lineColor);
    }
  }

  /**
   * 设置每公里标记数据.
   * 
   * @param trackKmMarker
   *          每公里标记
   */
  public void setKmBeans(ArrayList<MarkerBean> trackKmMarker) {
    this.kmBeans = trackKmMarker;
    Log.d(TAG, "EveryKmMarker count:" + this.kmBeans.size());
  }

  /**
   * 设置指定的位置列表.
   */
  public void setLocations(ArrayList<Location> locations) {
    this.locations = locations;
    // Rebuilt index by index from the same list, keeping latLngs aligned with locations for
    // addArrowMarker; the locations list itself is held, not copied.
    this.latLngs = new ArrayList<>();
    for (Location location : locations) {
      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      latLngs.add(latLng);
    }
    Log.d(TAG, "size: " + latLngs.size());
  }

  /**
   * 设置停留标记.
   * 
   * @param arrayList
   *          停留标记列表
   */
  public void setStopBeans(ArrayList<MarkerBean> arrayList) {
    this.stopBeans = arrayList;
    Log.d(TAG, "StopMarker count:" + this.stopBeans.size());
  }

  public void setLineWidth(int lineWidth) {
    // Like the colour, a zero width falls back to the saved setting and is applied to any line
    // already drawn.
    this.lineWidth = lineWidth != 0 ? lineWidth : ChinaDrivingUtils.getRouteLineWidth(context);
    if (polyline != null) {
      polyline.setWidth(this.lineWidth);
    }
  }

  /***
   * 移动镜头，使整条轨迹可见.
   */
  public void fitCameraToTrack() {
    // Needs at least two points; a single point would give bounds with no size.
    if (latLngs != null && latLngs.size() >= 2) {
      LatLngBounds bounds = computeBounds(latLngs);
      if (bounds != null) {
        // 200 is the padding in pixels kept between the track bounds and the map edges.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
      }
    }
  }
}
