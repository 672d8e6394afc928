/*
 * Builds a route overlay in the driving colour from a driving path. When a pass-by list is given,
 * its points become the nodes, so node markers go on them instead of on the path's inner points.
 */
package com.privilia.android.chinadriving.routeoverlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.List;

/**
 * A driving path on the map; the pass-by points, when given, are its nodes.
 */
public class DriveRouteOverlay extends RouteOverlay {
    public DriveRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end,
                             List<LatLonPoint> passBy) {
        super(context, aMap, path, start, end, DRIVE_COLOR);
        // A null list keeps the default nodes set by the base constructor.
        if (passBy != null) {
            nodePoints = passBy;
        }
    }
}
