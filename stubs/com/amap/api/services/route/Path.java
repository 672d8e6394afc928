// Stand-in for the AMap search SDK's route path (not served by the registry): the points of one route, its length
// (sum of the great-circle legs, metres) and its duration (seconds at the mode's speed).
package com.amap.api.services.route;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class Path {
    private final List<LatLonPoint> polyline;
    private final float distance;
    private final long duration;

    Path(List<LatLonPoint> polyline, double speedKmh) {
        this.polyline = polyline;
        float metres = 0;
        for (int i = 1; i < polyline.size(); i++) {
            LatLonPoint a = polyline.get(i - 1);
            LatLonPoint b = polyline.get(i);
            metres += AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                    new LatLng(b.getLatitude(), b.getLongitude()));
        }
        distance = metres;
        duration = Math.round(metres / (speedKmh / 3.6));
    }

    /** The points of the path, start first, target last. */
    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
