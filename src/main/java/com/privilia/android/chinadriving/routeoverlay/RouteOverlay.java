/*
 * Draws one searched route on an AMap and takes it off again. The constructor keeps the path's
 * polyline points and, by default, the inner points as nodes; subclasses only choose the line
 * colour and, for driving, may replace the nodes. addToMap first clears whatever this overlay drew
 * before, then adds the line and the start, end and node markers. It records every object it adds,
 * so removeFromMap removes exactly those and nothing else on the map.
 */
package com.privilia.android.chinadriving.routeoverlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;
import com.privilia.android.chinadriving.coord.LatLngConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a searched path on the map: its line, a start and an end marker, and a marker at each node
 * (the points the path passes between start and end). removeFromMap takes them all off again.
 */
class RouteOverlay {
    private final AMap aMap;
    private final List<LatLonPoint> pathPoints;
    private final LatLonPoint startPoint, endPoint;
    private final int lineColor;
    private final float lineWidth;
    /**
     * Protected so a subclass constructor can swap the nodes after super() has set the default.
     */
    protected List<LatLonPoint> nodePoints;
    private boolean nodeIconVisible = true;
    private Polyline polyline = null;
    /**
     * Holds every marker this overlay put on the map; it is filled only by addPointMarker and
     * emptied only by removeFromMap.
     */
    private final ArrayList<Marker> markers = new ArrayList<>();

    RouteOverlay(Context context, AMap aMap, Path path, LatLonPoint start, LatLonPoint end, int lineColor) {
        this.aMap = aMap;
        this.pathPoints = path.getPolyline();
        this.startPoint = start;
        this.endPoint = end;
        this.lineColor = lineColor;
        // The line is 6 dp wide, turned into pixels by the screen density; at density 2.0 it is 12
        // px.
        this.lineWidth = 6 * context.getResources().getDisplayMetrics().density;
        // By default the nodes are the inner points of the path.
        this.nodePoints = pathPoints.size() > 2 ? pathPoints.subList(1, pathPoints.size() - 1) : new ArrayList<LatLonPoint>();
    }

    /**
     * Each marker is stored as soon as it is added, so removeFromMap can take it off later.
     */
    private void addPointMarker(LatLonPoint point, float hue, String title) {
        markers.add(aMap.addMarker(new MarkerOptions().position(LatLngConverter.toLatLng(point)).title(title)
                .icon(BitmapDescriptorFactory.defaultMarker(hue))));
    }

    /**
     * The flag is read only by addToMap, so a change shows the next time addToMap runs.
     */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    public void addToMap() {
        // Clearing first lets addToMap be called again without leaving a second line and duplicate
        // markers behind.
        removeFromMap();
        PolylineOptions options = new PolylineOptions().color(lineColor).width(lineWidth);
        options.setPoints(LatLngConverter.toLatLngList(pathPoints));
        polyline = aMap.addPolyline(options);
        if (startPoint != null) {
            // The hues are degrees on the default marker's colour wheel: 120 is green for the
            // start, 0 is red for the end and 240 is blue for the nodes.
            addPointMarker(startPoint, 120f, "Start");
        }
        if (endPoint != null) {
            addPointMarker(endPoint, 0f, "End");
        }
        if (nodeIconVisible) {
            // An empty node list, as for a path of two points or fewer, adds no node markers.
            for (LatLonPoint point : nodePoints) {
                addPointMarker(point, 240f, null);
            }
        }
    }

    /**
     * This can be called any number of times; with nothing on the map it does nothing.
     */
    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        // The list is emptied so a later call does not remove these markers twice.
        markers.clear();
    }

    static final int DRIVE_COLOR = Color.rgb(0x1e, 0x88, 0xe5);
    static final int RIDE_COLOR = Color.rgb(0x43, 0xa0, 0x47);
    static final int WALK_COLOR = Color.rgb(0xfb, 0x8c, 0x00);
}
