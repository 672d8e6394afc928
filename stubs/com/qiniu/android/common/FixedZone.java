/*
 * Stands in for the qiniu Android SDK's FixedZone (com.qiniu.android.common): names the storage region an
 * upload goes to. Here every upload goes to the server replacement (system property chinadriving.server).
 */
package com.qiniu.android.common;

public final class FixedZone {
    public static final FixedZone zone0 = new FixedZone("z0");

    public final String region;

    public FixedZone(String region) {
        this.region = region;
    }
}
