/*
 * Draws one saved route on an AMap: a polyline of its track points, one marker per user-made
 * point, and a camera move that frames the track. MyApplication.recordMode, read when the overlay
 * is built, decides whether the data comes from MyApplication.currentRoute or currentSharedRoute.
 * load draws the track and then the markers; clear removes both from the map.
 */
package com.privilia.android.chinadriving.record;

import android.content.Context;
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
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RouteOverlay {
    private AMap map;
    private RouteDatabase dataSource;
    /**
     * Captured once in the constructor, so a later change of MyApplication.recordMode does not
     * affect this overlay.
     */
    private RouteStorageMode routeSource;
    private Polyline polyline;
    private ArrayList<Marker> markers;
    private ArrayList<LatLng> routePoints;

    private int mapHeight;
    private int mapWidth;
    private boolean showCoordinates;
    /**
     * Formats coordinates with five decimals for the marker snippets, e.g. 31.2304162 becomes
     * 31.23042.
     */
    private DecimalFormat coordFormat;

    RouteOverlay(Context context, AMap map, RouteDatabase dataSource, int mapWidth, int mapHeight) {
        this.map = map;
        this.dataSource = dataSource;
        this.routeSource = MyApplication.recordMode;

        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.routePoints = null;
        this.markers = null;
        this.polyline = null;
        this.coordFormat = new DecimalFormat("##0.00000");
        int lineColor = ChinaDrivingUtils.getIntPref(context,
                "pref_route_line_color", ChinaDrivingUtils.defaultRouteColor);
        showCoordinates = ChinaDrivingUtils.getDefaultBoolean(context,
                "pref_latitude_longitude_allowed", false);
        // The preference holds the width as text; if it cannot be parsed the width stays 12, which
        // differs from the preference default of 18.
        String routeLineWidth = ChinaDrivingUtils.getDefaultString(context, "pref_route_line_width",
                "18");
        int lineWidth = 12;
        try {
            lineWidth = Integer.valueOf(routeLineWidth);
            Log.d("ChinaDriving", "RouteLineWidth:" + lineWidth);
        } catch (NumberFormatException e) {
            Log.e("ChinaDriving", "Exception", e);
        }

        // The polyline is added empty with the configured color and width, and loadRoute fills in
        // its points later.
        polyline = this.map.addPolyline(new PolylineOptions()
                .color(lineColor)
                .width(lineWidth)
                .geodesic(true));
    }

    private void removeMarkers() {
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
        }
        // Dropping the list lets loadMarkers start a fresh one; each map marker was already
        // removed one by one above.
        markers = null;
    }

    private void removePolyline() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        routePoints = null;
    }

    private void loadMarkers() {
        ArrayList<MarkerBean> markerList;
        // LOCAL markers are looked up by the route's begin and end times and SHARED ones by the
        // shared route id; any other mode returns without drawing anything.
        switch (routeSource) {
            case LOCAL:
                markerList = dataSource.getMarkers(MyApplication.currentRoute.getBeginTime(),
                        MyApplication.currentRoute.getEndTime());
                break;
            case SHARED:
                long srid = MyApplication.currentSharedRoute.getSrid();
                markerList = dataSource.getShareRouteMarkers(srid);
                break;
            default:
                return;
        }

        if (markerList.size() < 1) {
            Log.e("ChinaDriving", "No markers in FollowedTrack");
            return;
        }
        markers = new ArrayList<Marker>(markerList.size());
        Marker marker;
        for (MarkerBean bean : markerList) {
            double latitude = bean.getLatitude();
            double longitude = bean.getLongitude();
            long timestamp = bean.getMakeTime();
            int markerColor = bean.getColor();
            // An out-of-range color index falls back to 0, so colorHues is never indexed outside
            // its bounds.
            if (markerColor < 0 || markerColor >= ChinaDrivingUtils.colorHues.length) {
                markerColor = 0;
            }
            // The snippet is the formatted make time followed by the coordinate description, which
            // also receives the showCoordinates preference; latitude and longitude are narrowed to
            // float for it.
            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(ChinaDrivingUtils.colorHues[markerColor]))
                    .anchor(0.5f, 0.5f)
                    .title(bean.getTitle())
                    .snippet(ChinaDrivingUtils.formatTimestamp(timestamp, 16) +
                            ChinaDrivingUtils.describeLatLngWithFormat(this.coordFormat, (float)latitude,
                                    (float)longitude, showCoordinates)));

            markers.add(marker);
        }
    }

    private void loadRoute() {
        long routeId;
        switch (routeSource) {
            case LOCAL:
                //Draw the FollowedRoute
                routeId = MyApplication.currentRoute.getLid();
                routePoints = dataSource.getRoutePoints(routeId);
                break;
            case SHARED:
                routeId = MyApplication.currentSharedRoute.getSrid();
                String pointsStr = dataSource.getShareRoutePoints(routeId);
                // Points are stored as "lat,lng,lat,lng,..."
                String oneRoute[] = pointsStr.split(",");
                routePoints = new ArrayList<LatLng>(oneRoute.length / 2);
                for (int i = 0; i < oneRoute.length / 2; i++) {
                    double latitude = Double.valueOf(oneRoute[i * 2]);
                    double longitude = Double.valueOf(oneRoute[i * 2 + 1]);
                    routePoints.add(new LatLng(latitude, longitude));
                }
                break;
            default:
                return;
        }
        Log.d("ChinaDriving", "FollowedTrackType:" + routeSource + ", routeId:" + routeId);
        // A route with fewer than two points leaves the polyline's points as they were and skips
        // the camera move.
        if (routePoints == null || routePoints.size() < 2) {
            Log.e("ChinaDriving", "No Locations in FollowedTrack");
            return;
        }
        polyline.setPoints(routePoints);
        // Move the camera so that the whole route is visible
        LatLngBounds latlngBounds = computeBounds(routePoints);
        if (latlngBounds != null) {
            // The bounds are fitted into the map size less 100 px in width and 200 px in height,
            // with 20 px padding, and the camera animates over 600 ms.
            map.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(latlngBounds, mapWidth - 100,
                            mapHeight - 200, 20),
                    600L, null
                    );
        }
    }

    private LatLngBounds computeBounds(ArrayList<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds bounds = null;
        // An empty list returns null instead of building bounds from nothing, and the caller
        // checks for this.
        if (points.size() > 0) {
            for (int i = 0; i < points.size(); i++) {
                builder.include(points.get(i));
            }
            bounds = builder.build();
        }
        return bounds;
    }

    public void clear() {
        removePolyline();
        removeMarkers();
    }

    public void load() {
        // The route is loaded before the markers, so the camera starts moving to the track while
        // the markers are being added.
        loadRoute();
        loadMarkers();
    }
}
