/*
 * Wraps a float latitude and longitude pair in a privately held LatLng.
 */
package com.melvilia.pokebao.common;

import com.baidu.mapapi.model.LatLng;

public class Position {

    private LatLng mLatLng;

    public Position(float lat, float lng) {
        mLatLng = new LatLng(lat, lng);
    }
}
