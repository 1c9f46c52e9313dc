/*
 * Gives activities empty default handlers for map search results, search requests and
 * loading-state changes, so a subclass overrides only the callbacks it needs. Every subclass must
 * still supply its own current-map update and its action controller.
 */
package com.melvilia.pokebao;

import android.app.Activity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.melvilia.pokebao.lbs.MapListener;
import com.melvilia.pokebao.widget.ActionController;

public abstract class AbstractActivity extends Activity {

    public void handleGetPoiResult(PoiResult poi) {

    }

    public void handleGetPoiDetailResult(PoiDetailResult result) {

    }

    public void handleGetSuggestionResult(SuggestionResult res) {

    }

    public void doSearchPoi(String strKey, String strCity) {

    }

    public void doSearchSuggest(String strKey, String strCity) {

    }

    public void doSearchCloud(LatLng latLng) {

    }

    public abstract void updateCurFragment(MapListener map);

    public void onSearchViewClicked() {

    }

    public abstract ActionController getController();

    /**
     * The meaning of type is left to overriding subclasses; the default ignores it.
     */
    public void cancelLoadingState(int type) {

    }

    public void resetSearchContent() {

    }
}
