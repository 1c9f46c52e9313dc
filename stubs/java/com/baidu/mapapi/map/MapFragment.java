/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map), which no registry serves. The map is a
 * renderer: this keeps what the app adds and calls the app's listeners; it draws nothing.
 */
package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        return mMapView;
    }

    public MapView getMapView() {
        return mMapView;
    }
}
