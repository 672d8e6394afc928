// Stand-in for the AMap search SDK's GeocodeQuery (not served by the registry): a place name to look up, in a city.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    private final String locationName;
    private final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }
}
