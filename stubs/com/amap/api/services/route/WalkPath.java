// Stand-in for the AMap search SDK's WalkPath (not served by the registry): a walking path at 5 km/h.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class WalkPath extends Path {
    WalkPath(List<LatLonPoint> polyline) {
        super(polyline, 5);
    }
}
