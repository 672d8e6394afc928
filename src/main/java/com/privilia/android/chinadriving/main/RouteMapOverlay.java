/*
 * Draws the user's selected own and shared routes as polylines and the selected markers on an
 * AMap, then moves the camera to fit them. showRoutesOnMap starts a new bounds builder and point
 * count, adds routes and then markers (both extend the bounds), and adds the current position from
 * the activity's map fragment when it is nonzero. markerIds and markerBeans track the drawn
 * markers so that saveNewMarker, renameMarker and removeMarker keep the map, the in-memory list
 * and the database in step. showRoutesOnMap does not remove earlier objects; clearAll does.
 */
package com.privilia.android.chinadriving.main;

import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Draws the selected routes and markers on a map.
 *
 */
public class RouteMapOverlay {
  private final MainActivity5 activity;

  // maps the shown markers to their ids in the database
  private MarkerIdMap markerIds;
  /**
   * Beans for the markers drawn by addMarkers, with newly saved markers inserted at the front.
   */
  private ArrayList<MarkerBean> markerBeans;
  private final AMap map;
  private ArrayList<Polyline> polylines; //a list of polylines, one for each route
  private final RouteDatabase database;

  /**
   * Recreated by each showRoutesOnMap; addFollowedRoutes and addMarkerOverlay include points in
   * it, so they must run after it exists.
   */
  private LatLngBounds.Builder boundsBuilder;
  /**
   * Counts every route point, marker and the current position included in the bounds;
   * showRoutesOnMap checks it to choose between zooming and fitting.
   */
  private int pointCount; //number of points included in the bounds

  private final int mapWidth;
  private final int mapHeight;
  private final int routeColor;
  private final int routeWidth;
  /**
   * Five decimal places, so a latitude of 31.2 prints as "31.20000".
   */
  private final DecimalFormat coordFormat;

  private final boolean showCoordinates; //展示坐标值或否

  /**
   * Constructor: takes the parent activity, the route database, the map and the size of the map.
   *
   * @param activity the parent activity
   */
  RouteMapOverlay(MainActivity5 activity, RouteDatabase database, AMap aMap, int width, int height) {
    this.activity = activity;
    this.map = aMap;
    this.database = database;
    this.mapHeight = height;
    this.mapWidth = width;

    this.coordFormat = new DecimalFormat("##0.00000");

    showCoordinates = ChinaDrivingUtils.getDefaultBoolean(activity, "pref_latitude_longitude_allowed", false);

    this.routeColor = ChinaDrivingUtils.getRouteLineColor(activity);
    this.routeWidth = ChinaDrivingUtils.getRouteLineWidth(activity);
  }

  /**
   * Remove all markers from the map and reset the marker references.
   *
   */
  private void clearMarkers() {
    if (markerIds != null) {
      for (Marker m: markerIds.getMarkers()) {
        if (null != m) m.remove();
      }
    }
    markerIds = new MarkerIdMap();
    markerBeans = new ArrayList<>();
  }

  /**
   * clear the polyline objects in the overlay for showing tracks:
   */
  private void clearPolylines() {
    if (polylines != null) {
      for (Polyline pl: polylines) {
        if (null != pl) pl.remove();
      }
    }
    polylines = new ArrayList<>();
  }

  private void addMarkerOverlay(MarkerBean one, boolean alongFollowedRoute) {
    LatLng markerGeo = new LatLng(one.getLatitude(), one.getLongitude());
    int markerIndex = one.getColor();
    // The bean's color is used as an index into markerBitmaps; an out-of-range value such as -1 or
    // the array length falls back to 0.
    if (markerIndex < 0 || markerIndex >= activity.markerBitmaps.length) markerIndex = 0;

    // On the followed-route pass, selected markers are skipped because the first pass in
    // addMarkers already drew them.
    if (alongFollowedRoute && one.getSelected()) return; //skip the selected markers, they are already shown

    Marker marker = map.addMarker(new MarkerOptions()
            .position(markerGeo)
            .icon(BitmapDescriptorFactory.fromBitmap(activity.markerBitmaps[markerIndex]))
            .anchor(0.5f, 0.5f)
            .title(one.getTitle())
            .snippet(ChinaDrivingUtils.formatTimestamp(one.getMakeTime(),19)
                + ChinaDrivingUtils.describeLatLngOf(coordFormat, markerGeo, showCoordinates))
    );
    boundsBuilder.include(markerGeo);
    this.pointCount += 1;

    markerIds.put(marker, one.getMid());
    markerBeans.add(one);
  }

  /**
   * Add the selected markers, and optionally the markers along the followed routes
   */
  private void addMarkers() {
    // Resets the tracking maps without removing markers already on the map; that is done by
    // clearMarkers.
    markerIds = new MarkerIdMap();
    markerBeans = new ArrayList<>();

    ArrayList<MarkerBean> markers = database.getSelectedMarkersOnly(); //sqlite-table markers
    Log.d("ChinaDriving", "Markers shown:" + markers.size());

    for (MarkerBean one : markers) {
      addMarkerOverlay(one, false); // for just one marker
    }

    //determine whether show the markers along the followed routes
    if (ChinaDrivingUtils.getDefaultBoolean(activity, "pref_show_markers_on_followed_route", false)) {
      for (MarkerBean one : database.getSelectedMarkers()) {
        addMarkerOverlay(one, true);
      }
    }
  }

  /**
   * Adds the selected own and shared routes as polylines and includes their points in the bounds.
   */
  private void addFollowedRoutes() {
    // Routes with fewer than two points still extend the bounds but draw no line. A stored color
    // or width of 0 falls back to the preference value.
    polylines = new ArrayList<>();

    //添加被选定的路线
    for (MyRouteBean rb: database.getSelectedRoutes()) {
      ArrayList<LatLng> points = database.getRoutePoints(rb.getLid());
      Log.d("ChinaDriving", "Follow myRoute:" + rb.getRouteName() + "," + points.size());

      for (int i = 0; i < points.size(); i++) {
        boundsBuilder.include(points.get(i));
        this.pointCount += 1;
      }

      int color = rb.getColor();
      if (color == 0) color = this.routeColor;
      int width = rb.getWidth();
      if (width == 0) width = this.routeWidth;

      if (points.size() >= 2) {
        PolylineOptions options = new PolylineOptions().color(color)
            .width(width).geodesic(true);
        Polyline polyline = map.addPolyline(options);
        polyline.setPoints(points);
        polylines.add(polyline);
      }
    }

    //添加被选定的分享路线
    for (SharedRouteBean rb: database.getSelectedSharedRoutes()) {
      String points = database.getShareRoutePoints(rb.getSrid());
      // Shared points are stored as comma-separated latitude,longitude pairs:
      // "31.2,121.5,31.3,121.6" gives two points, and a trailing odd value is dropped by the
      // integer division.
      String coords[] = points.split(",");
      ArrayList<LatLng> list = new ArrayList<>(coords.length / 2);
      Log.d("ChinaDriving", "Follow sharedRoute:" + rb.getRouteName() + "," + list.size());
      for (int i = 0; i < coords.length/2; i++) {
        double latitude = Double.parseDouble(coords[i*2]);
        double longitude = Double.parseDouble(coords[i*2+1]);
        LatLng gp = new LatLng(latitude, longitude);
        list.add(gp);
        boundsBuilder.include(gp);
        this.pointCount += 1;
      }

      int color = rb.getColor();
      if (color == 0) color = this.routeColor;
      int width = rb.getWidth();
      if (width == 0) width = this.routeWidth;

      if (list.size() >= 2) {
        PolylineOptions options = new PolylineOptions().geodesic(true)
            .color(color).width(width);
        Polyline polyline = map.addPolyline(options);
        polyline.setPoints(list);
        polylines.add(polyline);
      }
    }
  }

  /**
   * Save the given marker with its description and icon as a new marker in the database.
   * @param userMarker  the marker to be saved
   * @return markerId or -1
   */
  public long saveNewMarker(Marker userMarker, String desc, int markerIndex) {
    // The marker is already on the map; its title, icon and snippet are set before saving. On
    // success it is tracked and its bean is put first; on -1 it stays on the map untracked and a
    // snackbar reports the failure.
    LatLng geoPoint = userMarker.getPosition();
    long now = System.currentTimeMillis();

    userMarker.setTitle(desc.trim());
    userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(this.activity.markerBitmaps[markerIndex]));
    String timeText = ChinaDrivingUtils.formatRelativeTime(now, 16, true, activity.yesterdayText);
    userMarker.setSnippet(timeText + ChinaDrivingUtils.describeLatLngOf(activity.latLngFormat, geoPoint,
        activity.latLngAllowed));

    long markerId = database.saveMarker(now, geoPoint.latitude, geoPoint.longitude, desc, markerIndex);
    if (markerId != -1) {
      markerIds.put(userMarker, markerId);
      MarkerBean one = new MarkerBean(markerId, geoPoint.latitude, geoPoint.longitude,
                          desc.trim(), "", markerIndex, now, true);
      markerBeans.add(0, one);
      Log.d("ChinaDriving", "one marker saved:" + desc);
    } else {
      activity.showSnackbar(R.string.message_cannot_save_marker);
      Log.e("ChinaDriving", "ERROR in saving marker.");
    }

    return markerId;
  }

  /**
   * Clear all the polylines and markers drawn on this overlay.
   */
  public void clearAll() {
    clearPolylines();
    clearMarkers();
  }

  /**
   * With no route or marker points and a nonzero current position, the map just zooms to level 16
   * at that position. A position with both coordinates within 0.00001 of zero is ignored. For a
   * 1080x1920 map the padding is 108, and the bounds are fitted into 1080 by 1812 over 600 ms.
   */
  public void showRoutesOnMap() {
    boundsBuilder = new LatLngBounds.Builder();
    pointCount = 0;

    addFollowedRoutes();
    addMarkers(); //final mark the markers, determine the bounds

    if (activity.mapFragment != null
        && (Math.abs(activity.mapFragment.latitude) > 0.00001
          || Math.abs(activity.mapFragment.longitude) > 0.00001)) {
      LatLng gp = new LatLng(activity.mapFragment.latitude, activity.mapFragment.longitude);
      if (pointCount == 0) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(gp, 16));
        return;
      }

      boundsBuilder.include(gp);
      pointCount += 1;
    }

    LatLngBounds bounds = boundsBuilder.build();
    if (bounds != null) {
      int padding = Math.min(mapWidth, mapHeight) / 10;
      try {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight - padding, padding),
            600, null);
      } catch (Exception e) {
        Log.e("ChinaDriving", "Exception at newLatLngBounds-2", e);
        activity.logEvent("Exception-LLBounds-1");
      }
    }

  }

  public void renameMarker(Marker marker, String desc, int markerIndex) {
    if (markerIds == null) return;
    // Markers that are not tracked (id -1) are ignored.
    long markerId = this.markerIds.getId(marker);
    if (markerId == -1) return;


    // The info window is hidden and shown again so that it picks up the new title.
    marker.hideInfoWindow();
    marker.setTitle(desc);
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(activity.markerBitmaps[markerIndex]));
    marker.showInfoWindow();
    for (MarkerBean one : markerBeans) {
      if (one.getMid() == markerId) {
        one.setTitle(desc);
        one.setColor(markerIndex);
      }
    }

    Log.d("ChinaDriving", "The marker is renamed:" + desc + ", result:"
        + database.updateMarkerDesc(markerId, desc, markerIndex));
  }

  /**
   *
   * @param marker 被选定的marker
   * @return id in 数据库, or -1
   */
  public long getMarkerId(Marker marker) {
    // Returns -1 before any markers have been added, or for a marker that is not tracked.
    if (markerIds == null) return -1;
    return this.markerIds.getId(marker);
  }

  public int getPointCount() {
    return pointCount;
  }

  /**
   * Returns the live list; clearMarkers and addMarkers replace it, so a reference held earlier
   * keeps the old list.
   */
  public ArrayList<MarkerBean> getMarkerBeans() {
    return this.markerBeans;
  }

  public void removeMarker(Marker marker) {
    if (markerIds == null) return;
    long markerId = this.markerIds.getId(marker);
    if (markerId == -1) return;

    marker.hideInfoWindow();
    marker.remove();
    markerIds.remove(marker, markerId);

    //remove from markerBeans
    for (int i = 0; i < markerBeans.size(); i++) {
      if (markerBeans.get(i).getMid() == markerId) {
        markerBeans.remove(i);
        break;
      }
    }

    Log.d("ChinaDriving", "marker deleted:" + database.deleteMarker(markerId));
  }
}
