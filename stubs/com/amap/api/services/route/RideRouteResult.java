// Stand-in for the AMap search SDK's RideRouteResult (not served by the registry): the riding paths found.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class RideRouteResult extends RouteResult {
    private final List<RidePath> paths;

    RideRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<RidePath> paths) {
        super(startPos, targetPos);
        this.paths = paths;
    }

    public List<RidePath> getPaths() {
        return paths;
    }
}
