// Stand-in for the AMap 3D map SDK's LocationSource (not served by the registry): what feeds the map its own
// position; the map activates it with a listener when my-location is enabled.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
