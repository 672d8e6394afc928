/*
 * Builds a route overlay for a bicycling path in the ride colour, with the path's inner points as
 * its nodes.
 */
package com.privilia.android.chinadriving.routeoverlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;

/**
 * A bicycling path on the map.
 */
public class RideRouteOverlay extends RouteOverlay {
    public RideRouteOverlay(Context context, AMap aMap, RidePath path, LatLonPoint start, LatLonPoint end) {
        super(context, aMap, path, start, end, RIDE_COLOR);
    }
}
