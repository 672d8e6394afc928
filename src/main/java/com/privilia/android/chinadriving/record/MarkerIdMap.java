/*
 * Keeps a marker-to-id map and an id-to-marker map in step, so either value can be found from the
 * other. put writes both sides and remove deletes from both. The maps are static, so every
 * instance reads and writes the same entries.
 */
package com.privilia.android.chinadriving.record;

import com.amap.api.maps.model.Marker;

import java.util.HashMap;
import java.util.Set;

/**
 * Class for 2-directional mapping of markers to their location ids.
 */
public class MarkerIdMap {

    private static HashMap<Marker, Long> markerToId;
    private static HashMap<Long, Marker> idToMarker;

    /**
     * The constructor only initializes the internal maps.
     */
    MarkerIdMap() {
        // All maps start out empty, only instantiate them if necessary
        if (markerToId == null) {
            // A new instance leaves existing entries in place, because the shared maps are created
            // only while they are still null.
            markerToId = new HashMap<Marker, Long>();
        }
        if (idToMarker == null) {
            idToMarker = new HashMap<Long, Marker>();
        }
    }

    public void clear() {
        if (markerToId != null) {
            markerToId.clear();
        }
        if (idToMarker != null) {
            idToMarker.clear();
        }
    }

    public long getId(Marker m) {
        if (markerToId.get(m) == null) {
            // A marker with no entry gives -1 instead of failing when a null Long is unboxed.
            return -1;
        }
        return markerToId.get(m).longValue();
    }

    public Marker getMarker(long id) {
        return idToMarker.get(id);
    }

    public Set<Marker> getMarkers() {
        if (markerToId == null) {
            return null;
        }
        return markerToId.keySet();
    }

    public void put(Marker m, long id) {
        markerToId.put(m, id);
        idToMarker.put(id, m);
    }

    public void remove(Marker m, long id) {
        if (markerToId != null) {
            markerToId.remove(m);
        }
        if (idToMarker != null) {
            idToMarker.remove(id);
        }
    }

}
