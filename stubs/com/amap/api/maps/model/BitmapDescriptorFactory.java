// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory (not served by the registry): makes icons from a
// bitmap, or a plain marker image in a hue (degrees on the colour wheel).
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        // A plain 24-pixel square in the hue, not AMap's pin-shaped marker image.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
        return new BitmapDescriptor(bitmap);
    }
}
