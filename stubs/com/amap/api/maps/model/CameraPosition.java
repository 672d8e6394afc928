// Stand-in for the AMap 3D map SDK's CameraPosition (not served by the registry): where the camera looks.
package com.amap.api.maps.model;

/**
 * This stub has no tilt and no zoom setter on its Builder, unlike AMap's CameraPosition, whose
 * constructor also takes a tilt.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float bearing;

        private Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            bearing = camera.bearing;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
