// Stand-in for the AMap 3D map SDK's BasePointOverlay (not served by the registry): a point on the map with a
// rotation, placed by coordinates or by a projected IPoint.
package com.amap.api.maps.model;

import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

public abstract class BasePointOverlay {
    private volatile LatLng position;
    private volatile float rotateAngle;

    BasePointOverlay(LatLng position, float rotateAngle) {
        this.position = position;
        this.rotateAngle = rotateAngle;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The inverse of MapProjection.lonlat2Geo. */
    public void setGeoPoint(IPoint point) {
        double x = (double) point.x / MapProjection.WORLD_SIZE;
        double y = (double) point.y / MapProjection.WORLD_SIZE;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        position = new LatLng(lat, x * 360.0 - 180.0);
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    /** Nothing is animated here; the point stays where it was last put. */
    public void setAnimation(Object animation) {
    }

    public abstract void remove();
}
