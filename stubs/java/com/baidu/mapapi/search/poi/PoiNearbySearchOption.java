/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiNearbySearchOption {

    String mKeyword;
    LatLng mLocation;
    int mRadius = 1000;

    public PoiNearbySearchOption keyword(String keyword) {
        mKeyword = keyword;
        return this;
    }

    public PoiNearbySearchOption location(LatLng location) {
        mLocation = location;
        return this;
    }

    public PoiNearbySearchOption radius(int radius) {
        mRadius = radius;
        return this;
    }
}
