// Stand-in for the AMap 3D map SDK's Marker (not served by the registry): a marker kept by its AMap until removed.
package com.amap.api.maps.model;

import java.util.function.Consumer;

public final class Marker extends BasePointOverlay {
    private final String id;
    private final Consumer<Marker> onRemove;
    private final Consumer<Marker> onShowInfoWindow;
    private volatile String title;
    private volatile String snippet;
    private volatile BitmapDescriptor icon;
    private volatile Object object;
    private volatile boolean infoWindowShown;

    /** Made by AMap.addMarker, which passes what remove() and showInfoWindow() do on the map. */
    public Marker(String id, MarkerOptions options, Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
        super(options.position, options.rotateAngle);
        this.id = id;
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onShowInfoWindow.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    @Override
    public void remove() {
        infoWindowShown = false;
        onRemove.accept(this);
    }
}
