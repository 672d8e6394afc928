/*
 * Builds a route overlay for a walking path in the walk colour, with the path's inner points as
 * its nodes.
 */
package com.privilia.android.chinadriving.routeoverlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

/**
 * A walking path on the map.
 */
public class WalkRouteOverlay extends RouteOverlay {
    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        super(context, aMap, path, start, end, WALK_COLOR);
    }
}
