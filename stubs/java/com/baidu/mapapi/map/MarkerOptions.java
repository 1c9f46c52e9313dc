/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map), which no registry serves. The map is a
 * renderer: this keeps what the app adds and calls the app's listeners; it draws nothing.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (mPosition == null || mIcon == null) {
            throw new IllegalArgumentException("marker's position and icon can not be null");
        }
        return new Marker(mPosition);
    }
}
