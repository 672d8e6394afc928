package com.privilia.android.chinadriving.animation;

import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BasePointOverlay;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Move a marker along a sequence of points
 */
public class RouteMoveAnimator {
    // Different states of animation
    private enum MoveState {
        IDLE, RUNNING, MOVING, PAUSED, FINISHED
    }

    /**
     * Points and segmentLengths are read by the move thread under lock. segmentLengths always
     * holds one entry fewer than points.
     */
    private final LinkedList<LatLng> points = new LinkedList<>(); // Stores the route points
    private final LinkedList<Double> segmentLengths = new LinkedList<>(); // Stores the length of each line segment in the route
    private double totalLength = 0; // Total length of the route in meters
    private double remainingLength = 0; // In meters
    private final Object lock = new Object();
    private long moveDuration = 10000; // Move the marker over this many milliseconds
    private BasePointOverlay marker = null; // The marker to move
    private int currentIndex = 0; // Current location index
    private AMap aMap;

    public AtomicBoolean stopRequested = new AtomicBoolean(false);
    private ExecutorService executor;

    // State of the animation at any given time
    private MoveState state = MoveState.IDLE;

    // Notifies caller of the status in terms of remaining distance to the final destination
    public interface MoveListener {
        void move(double distance);

        void onFinished(boolean isCompleted);
    }

    private MoveListener moveListener;

    private long startTime = System.currentTimeMillis(); // Time when animation starts
    private long pauseStartTime;

    // Data related to trail of GPS coordinates
    private ArrayList<LatLng> trail;
    private PolylineOptions routeLineOptions;
    private Polyline routeLine;

    // Line color and width of the route
    private int lineColor;
    private int lineWidth;

    public RouteMoveAnimator(AMap map, BasePointOverlay marker, int lineColor, int lineWidth) {
        if (map != null && marker != null) {
            aMap = map;
            // One core thread, a second one allowed briefly, and no queue, so a third concurrent
            // execute is rejected.
            executor = new ThreadPoolExecutor(1, 2,
                    5L, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), new MoveThreadFactory());
            this.marker = marker;
        }

        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.trail = new ArrayList<>();
    }

    /**
     * Maps elapsed time to distance, not to point count: with 2,000 m over 10,000 ms, 2,500 ms
     * means 500 m travelled and 1,500 m left.
     */
    private IPoint getPointAtElapsed(long millSecond) {
        if (millSecond > this.moveDuration) {
            // We exceeded the end of the route, return the last point and stop
            this.stopRequested.set(true);
            IPoint nextIP = new IPoint();

            // Uses the last point, then leaves currentIndex on the second-to-last one; with no
            // length remaining, the run counts as completed.
            this.currentIndex = this.points.size() - 1;
            LatLng lastPoint = this.points.get(currentIndex);

            this.currentIndex = Math.max(this.currentIndex - 1, 0);
            this.remainingLength = 0;

            MapProjection.lonlat2Geo(
                    lastPoint.longitude,
                    lastPoint.latitude, nextIP);
            if (this.moveListener != null) {
                this.moveListener.move(this.remainingLength);
            }

            return nextIP;
        }

        // Find out how many meters the marker needs to move by millSeconds
        double meters = millSecond * this.totalLength / this.moveDuration;
        this.remainingLength = this.totalLength - meters;

        double linearPercentage = 1.0;
        int index = 0;

        // Walks the segments and subtracts their lengths: with segments of 300 and 400 m, 500 m
        // lands on index 1 at 200/400 = 0.5.
        for (int i = 0; i < this.segmentLengths.size(); ++i) {
            double segLength = this.segmentLengths.get(i);

            if (!(meters <= segLength)) {
                meters -= segLength;
                continue;
            }

            // We are on a line segment of the route
            if (segLength > 0) {
                // A zero-length segment keeps the fraction at 1.0, its end point.
                linearPercentage = meters / segLength;
            }

            index = i;
            break;
        }

        // Notify the listener when the marker enters another segment
        if (index != this.currentIndex
                && this.moveListener != null) {
            this.moveListener.move(this.remainingLength);
        }

        this.currentIndex = index;

        LatLng startPoint = this.points.get(index);
        // index + 1 must exist, so the route needs at least two points.
        LatLng endPoint = this.points.get(index + 1);

        IPoint startIp = new IPoint();
        MapProjection.lonlat2Geo(
                startPoint.longitude,
                startPoint.latitude, startIp);

        IPoint endIp = new IPoint();
        MapProjection.lonlat2Geo(
                endPoint.longitude,
                endPoint.latitude, endIp);

        int xMove = endIp.x - startIp.x;
        int yMove = endIp.y - startIp.y;

        double segmentDistance = AMapUtils.calculateLineDistance(startPoint, endPoint);
        // Segments of 1 m or less leave the rotation unchanged.
        if (segmentDistance > 1) {
            // Rotate marker to point towards the next point
            float markerRotate = computeBearing(startIp, endIp);
            if (this.aMap != null) {
                CameraPosition camerapos = this.aMap.getCameraPosition();
                if (camerapos != null) {
                    // Offsets the heading by the camera bearing: a heading of 90 with a camera
                    // bearing of 0 gives 270.
                    this.marker.setRotateAngle(360 - markerRotate + camerapos.bearing);
                }
            }
        }

        // Linear interpolation in projected coordinates, truncated to int.
        return new IPoint((int) (startIp.x + xMove * linearPercentage), (int) (startIp.y + yMove * linearPercentage));
    }

    /**
     * Returns degrees clockwise from north in -180..180: east gives 90, south 180, west -90.
     */
    private float computeBearing(IPoint start, IPoint end) {
        if (start == null || end == null) {
            return 0;
        }

        // Invert latitude, because IPoint.y value is the opposite on map
        double xDiff = end.x - start.x;
        double yDiff = start.y - end.y;

        double radian = Math.atan2(xDiff, yDiff);
        return (float) (radian / Math.PI * 180);
    }

    private class MoveRunnable implements Runnable {
        public void run() {
            try {
                // Time starts when the thread starts, not when start() was called.
                startTime = System.currentTimeMillis();
                state = MoveState.RUNNING;
                stopRequested.set(false);

                while (!stopRequested.get() &&
                        currentIndex <= points.size() - 1) {
                    // Each frame runs under the lock, so setPoints and destroy cannot change the
                    // lists mid-frame. The flag is checked again because stopMoving may have set
                    // it while this thread waited for the lock.
                    synchronized (lock) {
                        if (stopRequested.get()) {
                            return;
                        }

                        // While paused, the loop keeps spinning without drawing.
                        if (state != MoveState.PAUSED) {
                            long currentTime = System.currentTimeMillis();
                            long elapsed = currentTime - startTime;

                            IPoint iPoint = getPointAtElapsed(elapsed);
                            marker.setGeoPoint(iPoint);

                            LatLng position = getCurrentPosition();
                            aMap.moveCamera(CameraUpdateFactory.newLatLng(position));

                            trail.add(position);
                            // Remove the previous line, otherwise every frame would stack another
                            // polyline. The whole trail is redrawn.
                            if (routeLine != null) {
                                routeLine.remove();
                            }
                            routeLineOptions = new PolylineOptions()
                                    .color(lineColor)
                                    .width(lineWidth)
                                    .geodesic(true);
                            routeLineOptions.setPoints(trail);
                            routeLine = aMap.addPolyline(routeLineOptions);

                            // State becomes MOVING only after the first frame, so stopMoving and
                            // pause ignore a run that has not drawn yet.
                            state = MoveState.MOVING;
                        }
                    }

                    // Sleep outside the lock so other threads can take it; this gives about 50
                    // frames per second.
                    Thread.sleep(20);
                }

                Log.d("ChinaDriving", "Finished:"+currentIndex+"/"+(points.size()-1));
                // True when the last point was reached, because only the end branch leaves nothing
                // to go; a run stopped by reset or setPoints has some left. The listener must be
                // set before start; without one the run ends in the catch and state never becomes
                // FINISHED.
                moveListener.onFinished(remainingLength == 0);
                state = MoveState.FINISHED;
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }

    private class MoveThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MoveSmoothThread");
        }
    }

    private void stopMoving() {
        try {
            if (this.state == MoveState.MOVING
                    || this.state == MoveState.PAUSED) {

                this.stopRequested.set(true);
                // The executor is not shut down, so this is a bounded wait of up to 40 ms, about
                // two frames, for the loop to see the flag. The executor stays usable afterwards.
                this.executor.awaitTermination(40, TimeUnit.MILLISECONDS);
                this.marker.setAnimation(null);
                this.state = MoveState.IDLE;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void setDuration(int seconds) {
        // int product: above 2,147,483 seconds it overflows before widening to long.
        this.moveDuration = seconds * 1000;
    }

    /**
     * Resumes from PAUSED, or begins a new run from IDLE or FINISHED. Any other state is ignored.
     */
    public void start() {
        if (this.state == MoveState.PAUSED) {
            state = MoveState.MOVING;
            // Shift the start by the paused span so elapsed time excludes the pause: a 3,000 ms
            // pause moves startTime 3,000 ms later.
            long elapsed = System.currentTimeMillis() - pauseStartTime;
            this.startTime += elapsed;
            return;
        }

        if (this.state == MoveState.IDLE || this.state == MoveState.FINISHED) {
            if (points.size() < 1) {
                return;
            }

            this.currentIndex = 0; // Reset index
            this.trail.clear(); // A new run draws its own trail
            try {
                this.executor.execute(new MoveRunnable());
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }

    public void pause() {
        // Under the lock, so a frame being drawn cannot set MOVING over the pause.
        synchronized (lock) {
            if (state == MoveState.MOVING) {
                state = MoveState.PAUSED;
                pauseStartTime = System.currentTimeMillis();
            }
        }
    }

    public void destroy() {
        try {
            reset();
            // shutdownNow interrupts the sleeping move thread, which exits through its catch.
            executor.shutdownNow();

            synchronized (lock) {
                this.points.clear();
                this.segmentLengths.clear();
            }

            if (routeLine != null) {
                routeLine.remove();
                routeLine = null;
            }

            if (trail != null) {
                trail = null;
            }
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    public LatLng getCurrentPosition() {
        if (this.marker != null) {
            return this.marker.getPosition();
        }

        return null;
    }

    public void reset() {
        try {
            stopMoving();

            if (marker != null) {
                marker.remove();
                marker = null;
            }

            this.points.clear();
            this.segmentLengths.clear();
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    public void setMoveListener(MoveListener listener) {
        moveListener = listener;
    }

    /**
     * Fewer than two points leaves the current route untouched. Null points are skipped.
     */
    public void setPoints(List<LatLng> pointList) {
        synchronized (lock) {
            try {
                if (pointList == null || pointList.size() < 2) {
                    return;
                }

                // Turns a MOVING run into PAUSED so that stopMoving below ends it. Holding the
                // lock keeps the move thread from drawing in between.
                this.pause();
                this.points.clear();
                for (LatLng point : pointList) {
                    if (point != null) {
                        this.points.add(point);
                    }
                }

                // Calculate the total route length and the length for each of
                // the route's segment lines
                this.segmentLengths.clear();
                this.totalLength = 0;
                for (int i = 0; i < this.points.size() - 1; ++i) {
                    LatLng pt = this.points.get(i);
                    double length = AMapUtils.calculateLineDistance(pt, this.points.get(i + 1));
                    this.segmentLengths.add(length);
                    this.totalLength += length;
                }

                this.remainingLength = this.totalLength;
                LatLng firstPoint = this.points.get(0);
                // Places the marker on the first point before any run starts.
                this.marker.setPosition(firstPoint);

                stopMoving(); // Stop any running animation
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }
}
