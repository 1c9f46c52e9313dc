/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    LatLng mLocation;
    String mAddress;
    List<PoiInfo> mPois;

    public LatLng getLocation() {
        return mLocation;
    }

    public String getAddress() {
        return mAddress;
    }

    public List<PoiInfo> getPoiList() {
        return mPois;
    }
}
