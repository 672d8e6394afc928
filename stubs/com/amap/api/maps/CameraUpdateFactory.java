// Stand-in for the AMap 3D map SDK's CameraUpdateFactory (not served by the registry): builds camera moves.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, Float.NaN, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(null, target, Float.NaN, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom, null, 0, 0, 0);
    }

    /** Centres the bounds and picks the largest zoom that fits them, padding pixels in from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, Float.NaN, bounds, 0, 0, padding);
    }

    /** As newLatLngBounds(bounds, padding), fitted into width x height pixels instead of the map's size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, Float.NaN, bounds, width, height, padding);
    }
}
