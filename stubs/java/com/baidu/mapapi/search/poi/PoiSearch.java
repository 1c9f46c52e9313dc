/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.PoiStore;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {

    private OnGetPoiSearchResultListener mListener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option.mLocation == null || option.mKeyword == null) {
            return false;
        }
        List<PoiInfo> found = PoiStore.near(option.mLocation, option.mRadius, option.mKeyword);
        deliver(page(found, 0, 10));
        return true;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        if (option.mCity == null || option.mKeyword == null || option.mKeyword.isEmpty()) {
            return false;
        }
        List<PoiInfo> inCity = new ArrayList<>();
        Map<String, CityInfo> elsewhere = new LinkedHashMap<>();
        for (PoiInfo poi : PoiStore.all()) {
            if (!poi.name.contains(option.mKeyword) && !poi.address.contains(option.mKeyword)) {
                continue;
            }
            if (option.mCity.isEmpty() || poi.city.startsWith(option.mCity) || option.mCity.startsWith(poi.city)) {
                inCity.add(poi);
            } else if (!elsewhere.containsKey(poi.city)) {
                CityInfo city = new CityInfo();
                city.city = poi.city;
                elsewhere.put(poi.city, city);
            }
        }
        PoiResult result;
        if (!inCity.isEmpty()) {
            result = page(inCity, option.mPageNum, option.mPageCapacity);
        } else {
            result = new PoiResult();
            result.mSuggestCities = elsewhere.isEmpty() ? null : new ArrayList<>(elsewhere.values());
            result.error = elsewhere.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                    : SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
        }
        deliver(result);
        return true;
    }

    private static PoiResult page(List<PoiInfo> found, int pageNum, int capacity) {
        PoiResult result = new PoiResult();
        int from = pageNum * capacity;
        if (found.isEmpty() || from >= found.size()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        result.mPois = new ArrayList<>(found.subList(from, Math.min(found.size(), from + capacity)));
        result.mTotal = found.size();
        result.mPageNum = pageNum;
        return result;
    }

    private void deliver(PoiResult result) {
        PoiStore.answer(() -> {
            if (mListener != null) {
                mListener.onGetPoiResult(result);
            }
        });
    }
}
