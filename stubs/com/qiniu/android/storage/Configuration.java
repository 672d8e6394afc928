/*
 * Stands in for the qiniu Android SDK's upload Configuration and its Builder (com.qiniu.android.storage).
 */
package com.qiniu.android.storage;

import com.qiniu.android.common.FixedZone;

public final class Configuration {
    public final FixedZone zone;

    private Configuration(Builder builder) {
        zone = builder.zone;
    }

    public static class Builder {
        private FixedZone zone = FixedZone.zone0;

        public Builder zone(FixedZone zone) {
            this.zone = zone;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
