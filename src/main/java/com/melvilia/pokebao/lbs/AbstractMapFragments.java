/*
 * Base for Baidu map fragments that also serve as a MapListener. onActivityCreated caches the host
 * activity, the map view and its map so that subclasses and resetMapView can use them afterwards.
 * Being abstract, it leaves the MapListener methods it does not implement to subclasses, while the
 * two POI result handlers here only log.
 */
package com.melvilia.pokebao.lbs;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.melvilia.pokebao.AbstractActivity;
import com.melvilia.pokebao.utils.LogUtils;

public abstract class AbstractMapFragments extends MapFragment implements MapListener {
    private static final String TAG = AbstractMapFragments.class.getSimpleName();

	/**
	 * Null until onActivityCreated runs, which is why resetMapView checks it before clearing.
	 */
	protected BaiduMap mBaiduMap;
	protected AbstractActivity mActivity;
	protected MapView mMapView;

	@Override
	public void resetMapView() {
		if (mBaiduMap != null) {
			mBaiduMap.clear();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onDestroy() {
	    LogUtils.d(TAG, "onDestroy "+getClass().getSimpleName());
		super.onDestroy();
	}

    @Override
    public void requestLocate() {

    }

    @Override
    public void handleGetPoiResult(PoiResult result) {
        // The result is dereferenced in the log call, so a null result throws here.
        LogUtils.d(TAG, getClass().getSimpleName() + " handleGetPoiResult " + result.getCurrentPageNum());
        if(getFragmentManager().isDestroyed()) {
        }
    }

    @Override
    public void handleGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        LogUtils.d(TAG, getClass().getSimpleName() + "handleGetPoiDetailResult " + poiDetailResult.getName());
        if(getFragmentManager().isDestroyed()) {
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host activity to be an AbstractActivity, otherwise it throws
		// ClassCastException.
		mActivity = (AbstractActivity) getActivity();
		mMapView = this.getMapView();
		mBaiduMap = mMapView.getMap();
	}

}
