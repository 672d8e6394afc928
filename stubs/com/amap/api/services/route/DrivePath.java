// Stand-in for the AMap search SDK's DrivePath (not served by the registry): a driving path at 50 km/h.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class DrivePath extends Path {
    DrivePath(List<LatLonPoint> polyline) {
        super(polyline, 50);
    }
}
