/*
 * Keeps a two-way lookup between map markers and record ids in static maps, so every instance
 * reads and writes the same entries. The constructor creates each map only if it does not exist
 * yet. put writes both directions, and remove deletes both.
 */
package com.privilia.android.chinadriving.main;

import com.amap.api.maps.model.Marker;

import java.util.HashMap;
import java.util.Set;

public class MarkerIdMap {
    private static HashMap<Marker, Long> markerToId;
    private static HashMap<Long, Marker> idToMarker;

    public MarkerIdMap() {
        if (null == markerToId)
            markerToId = new HashMap<>();

        if (null == idToMarker)
            idToMarker = new HashMap<>();
    }

    /**
     * Returns -1 when the marker has no entry.
     */
    public long getId(Marker marker) {
        if (null == markerToId.get(marker))
            return -1;
        return markerToId.get(marker).longValue();
    }

    /**
     * The key set is the map's live view, so later puts and removes show in it.
     */
    public Set<Marker> getMarkers() {
        if (null == markerToId)
            return null;
        return markerToId.keySet();
    }

    public void put(Marker marker, long recordId) {
        markerToId.put(marker, recordId);
        idToMarker.put(recordId, marker);
    }

    public void remove(Marker marker, long recordId) {
        if (null != markerToId)
            markerToId.remove(marker);
        if (null != idToMarker)
            idToMarker.remove(recordId);
    }
}
