// Stand-in for the AMap location SDK's AMapLocationClient (not served by the registry): takes its fixes from
// Android's LocationManager (GPS provider, at the option's interval, on the main looper) and hands each on as
// an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(location));
            }
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        // Once-location is ignored here, and updates go on until stopLocation; with that option
        // set, the SDK stops after one fix.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f, fixListener,
                Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(fixListener);
    }
}
