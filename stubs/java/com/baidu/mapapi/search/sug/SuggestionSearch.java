/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.PoiStore;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

public class SuggestionSearch {

    private static final int MAX_SUGGESTIONS = 10;

    private OnGetSuggestionResultListener mListener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (option.mKeyword == null || option.mKeyword.isEmpty()) {
            return false;
        }
        SuggestionResult result = new SuggestionResult();
        result.mSuggestions = new ArrayList<>();
        for (PoiInfo poi : PoiStore.all()) {
            boolean inCity = option.mCity == null || option.mCity.isEmpty() || poi.city.startsWith(option.mCity);
            if (inCity && poi.name.contains(option.mKeyword) && result.mSuggestions.size() < MAX_SUGGESTIONS) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = poi.name;
                info.city = poi.city;
                result.mSuggestions.add(info);
            }
        }
        if (result.mSuggestions.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        PoiStore.answer(() -> {
            if (mListener != null) {
                mListener.onGetSuggestionResult(result);
            }
        });
        return true;
    }
}
