// Stand-in for the AMap location SDK's AMapLocation (not served by the registry): an Android Location with an
// error code (0 = OK) and its text.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /**
     * There is no setter, so every location in this stub reports 0, unlike the SDK, which reports
     * failure codes.
     */
    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
