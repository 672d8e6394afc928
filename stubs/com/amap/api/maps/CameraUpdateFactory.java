// Stand-in for the AMap 3D map SDK's CameraUpdateFactory (not served by the registry): builds camera moves.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final int TILE_SIZE = 256;

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, w, h) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target, current.zoom, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target, zoom, current.bearing));
    }

    /** Centres the bounds and picks the largest zoom that fits them, padding pixels in from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h) -> fit(current, bounds, w, h, padding));
    }

    /** As newLatLngBounds(bounds, padding), fitted into width x height pixels instead of the map's size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h) -> fit(current, bounds, width, height, padding));
    }

    private static CameraPosition fit(CameraPosition current, LatLngBounds bounds, int width, int height,
            int padding) {
        LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int w = width - 2 * padding;
        int h = height - 2 * padding;
        if (w <= 0 || h <= 0) {
            // An unmeasured map (or padding past its size) only gets centred.
            return new CameraPosition(centre, current.zoom, current.bearing);
        }
        IPoint sw = new IPoint();
        IPoint ne = new IPoint();
        MapProjection.lonlat2Geo(bounds.southwest.longitude, bounds.southwest.latitude, sw);
        MapProjection.lonlat2Geo(bounds.northeast.longitude, bounds.northeast.latitude, ne);
        // A zoom of z shows TILE_SIZE * 2^z pixels across the world's WORLD_SIZE units.
        double spanX = Math.max(ne.x - sw.x, 1);
        double spanY = Math.max(sw.y - ne.y, 1);
        double scale = Math.min(w / spanX, h / spanY) * MapProjection.WORLD_SIZE / TILE_SIZE;
        float zoom = (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(centre, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), current.bearing);
    }
}
