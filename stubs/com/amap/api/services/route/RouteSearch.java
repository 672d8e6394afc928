// Stand-in for the AMap search SDK's RouteSearch (not served by the registry): its servers can't be had, so it plans
// one path from the start through the pass-by points to the target and answers on the main looper (code 1000;
// no path when an end is missing).
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    private static final int CODE_OK = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The query's mode, avoid polygons and avoid road are never read here, while the AMap service
     * uses them to choose the driving route; only the pass-by points shape this path.
     */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        List<LatLonPoint> points = pointsOf(query.fromAndTo, query.passedByPoints);
        DriveRouteResult result = new DriveRouteResult(query.fromAndTo.from, query.fromAndTo.to,
                points == null ? Collections.emptyList() : Collections.singletonList(new DrivePath(points)));
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDriveRouteSearched(result, CODE_OK);
            }
        });
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        List<LatLonPoint> points = pointsOf(query.fromAndTo, null);
        WalkRouteResult result = new WalkRouteResult(query.fromAndTo.from, query.fromAndTo.to,
                points == null ? Collections.emptyList() : Collections.singletonList(new WalkPath(points)));
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onWalkRouteSearched(result, CODE_OK);
            }
        });
    }

    public void calculateRideRouteAsyn(RideRouteQuery query) {
        List<LatLonPoint> points = pointsOf(query.fromAndTo, null);
        RideRouteResult result = new RideRouteResult(query.fromAndTo.from, query.fromAndTo.to,
                points == null ? Collections.emptyList() : Collections.singletonList(new RidePath(points)));
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRideRouteSearched(result, CODE_OK);
            }
        });
    }

    /** Start, pass-by points, target; null when an end is missing. */
    private static List<LatLonPoint> pointsOf(FromAndTo fromAndTo, List<LatLonPoint> passedBy) {
        if (fromAndTo.from == null || fromAndTo.to == null) {
            return null;
        }
        List<LatLonPoint> points = new ArrayList<>();
        points.add(fromAndTo.from);
        if (passedBy != null) {
            points.addAll(passedBy);
        }
        points.add(fromAndTo.to);
        return points;
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidPolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class RideRouteQuery {
        private final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }
}
