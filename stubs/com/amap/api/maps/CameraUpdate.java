// Stand-in for the AMap 3D map SDK's CameraUpdate (not served by the registry): a camera move, applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    /** The camera after this move from current, on a map of mapWidth x mapHeight pixels. */
    CameraPosition applyTo(CameraPosition current, int mapWidth, int mapHeight) {
        return move.applyTo(current, mapWidth, mapHeight);
    }

    interface Move {
        CameraPosition applyTo(CameraPosition current, int mapWidth, int mapHeight);
    }
}
