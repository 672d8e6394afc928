// Stand-in for the AMap map core's MapProjection (not served by the registry): Web-Mercator projection
// onto a square world of WORLD_SIZE units, x growing east and y growing south.
package com.autonavi.amap.mapcore;

public class MapProjection {
    public static final int WORLD_SIZE = 1 << 28;

    public static void lonlat2Geo(double lon, double lat, IPoint point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        double x = (lon + 180.0) / 360.0;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        point.x = (int) Math.round(x * WORLD_SIZE);
        point.y = (int) Math.round(y * WORLD_SIZE);
    }
}
