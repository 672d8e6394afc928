// Stand-in for the AMap search SDK's GeocodeSearch (not served by the registry): its servers can't be had and there
// is no data to answer from, so every lookup succeeds (code 1000) with nothing found, answered on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;

public class GeocodeSearch {
    private static final int CODE_OK = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        GeocodeResult result = new GeocodeResult(query, new ArrayList<>());
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onGeocodeSearched(result, CODE_OK);
            }
        });
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress());
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, CODE_OK);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int resultCode);

        void onGeocodeSearched(GeocodeResult result, int resultCode);
    }
}
