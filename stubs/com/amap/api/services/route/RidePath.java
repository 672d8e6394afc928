// Stand-in for the AMap search SDK's RidePath (not served by the registry): a riding path at 15 km/h.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class RidePath extends Path {
    RidePath(List<LatLonPoint> polyline) {
        super(polyline, 15);
    }
}
