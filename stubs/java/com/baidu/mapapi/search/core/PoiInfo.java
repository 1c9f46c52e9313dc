/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public String city;
    public String phoneNum;
    public LatLng location;

    @Override
    public String toString() {
        return name;
    }
}
