// Stand-in for the AMap 3D map SDK's CameraUpdate (not served by the registry): a camera move, applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final int TILE_SIZE = 256;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height,
            int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move from current, on a map of mapWidth x mapHeight pixels. */
    CameraPosition applyTo(CameraPosition current, int mapWidth, int mapHeight) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.bearing);
        }
        IPoint sw = new IPoint();
        IPoint ne = new IPoint();
        MapProjection.lonlat2Geo(bounds.southwest.longitude, bounds.southwest.latitude, sw);
        MapProjection.lonlat2Geo(bounds.northeast.longitude, bounds.northeast.latitude, ne);
        LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int w = (width > 0 ? width : mapWidth) - 2 * padding;
        int h = (height > 0 ? height : mapHeight) - 2 * padding;
        if (w <= 0 || h <= 0) {
            return new CameraPosition(centre, current.zoom, current.bearing);
        }
        // World units per pixel at zoom z are WORLD_SIZE / (TILE_SIZE * 2^z).
        double spanX = Math.max(ne.x - sw.x, 1);
        double spanY = Math.max(sw.y - ne.y, 1);
        double scale = Math.min(w / spanX, h / spanY) * MapProjection.WORLD_SIZE / TILE_SIZE;
        float fit = (float) Math.floor(Math.log(scale) / Math.log(2) * 100) / 100;
        return new CameraPosition(centre, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit)), current.bearing);
    }
}
