// Stand-in for the AMap search SDK's BusRouteResult (not served by the registry): named by the route listener
// only; the stand-in search plans no bus routes.
package com.amap.api.services.route;

public class BusRouteResult {
    private BusRouteResult() {
    }
}
