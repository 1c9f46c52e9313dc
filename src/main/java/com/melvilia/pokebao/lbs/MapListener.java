/*
 * Callbacks a map or search fragment exposes to its host: locate requests, map reset, POI search
 * and detail results, city and search key updates, and received location fixes.
 * AbstractMapFragments and PoiResultsFragment both implement it.
 */
package com.melvilia.pokebao.lbs;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;

public interface MapListener {

    public void requestLocate();
    public void requestLocation();

    public void resetMapView();

    public void handleGetPoiResult(PoiResult poiResult);
    public void handleGetPoiDetailResult(PoiDetailResult poiDetailResult);
    public void onCityUpdated(String city);
    public void updateSearchKey(String query);

    public void onReceivePoi(BDLocation poiLocation);
    public void onReceiveLocation(BDLocation location);

}
