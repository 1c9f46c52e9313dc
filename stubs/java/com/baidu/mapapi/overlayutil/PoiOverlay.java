/*
 * Stand-in for Baidu's demo overlay PoiOverlay (com.baidu.mapapi.overlayutil), which apps copy in:
 * one marker per POI of a result; a tap on one calls onPoiClick(index).
 */
package com.baidu.mapapi.overlayutil;

import android.R;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay implements BaiduMap.OnMarkerClickListener {

    private final BaiduMap mMap;
    private final List<Overlay> mMarkers = new ArrayList<>();
    private PoiResult mResult;

    public PoiOverlay(BaiduMap map) {
        mMap = map;
    }

    public void setData(PoiResult result) {
        mResult = result;
    }

    public PoiResult getPoiResult() {
        return mResult;
    }

    public void addToMap() {
        if (mResult == null || mResult.getAllPoi() == null) {
            return;
        }
        List<PoiInfo> pois = mResult.getAllPoi();
        for (int i = 0; i < pois.size(); i++) {
            Bundle index = new Bundle();
            index.putInt("index", i);
            Overlay marker = mMap.addOverlay(new MarkerOptions().position(pois.get(i).location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.star_on)));
            marker.setExtraInfo(index);
            mMarkers.add(marker);
        }
    }

    /** Centres the map on the middle of the POIs. */
    public void zoomToSpan() {
        if (mMarkers.isEmpty()) {
            return;
        }
        double lat = 0, lng = 0;
        for (Overlay marker : mMarkers) {
            lat += ((Marker) marker).getPosition().latitude;
            lng += ((Marker) marker).getPosition().longitude;
        }
        mMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(lat / mMarkers.size(), lng / mMarkers.size())));
    }

    public boolean onPoiClick(int index) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return mMarkers.contains(marker) && onPoiClick(marker.getExtraInfo().getInt("index"));
    }
}
