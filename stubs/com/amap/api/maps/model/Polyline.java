// Stand-in for the AMap 3D map SDK's Polyline (not served by the registry): a line kept by its AMap until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final String id;
    private final Consumer<Polyline> onRemove;
    private volatile List<LatLng> points;
    private volatile int color;
    private volatile float width;

    /** Made by AMap.addPolyline, which passes what remove() does on the map. */
    public Polyline(String id, PolylineOptions options, Consumer<Polyline> onRemove) {
        this.id = id;
        this.onRemove = onRemove;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
