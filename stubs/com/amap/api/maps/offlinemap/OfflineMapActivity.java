// Stand-in for the AMap 3D map SDK's OfflineMapActivity (not served by the registry): the offline map download
// screen, which has nothing to download here.
package com.amap.api.maps.offlinemap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfflineMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Offline maps are not available in this build.");
        setContentView(text);
    }
}
