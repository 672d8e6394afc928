// Stand-in for the AMap search SDK's RegeocodeAddress (not served by the registry): the address of a point; the
// stand-in search has no data, so its fields are empty.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String country = "";
    private final String province = "";
    private final String city = "";

    RegeocodeAddress() {
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
