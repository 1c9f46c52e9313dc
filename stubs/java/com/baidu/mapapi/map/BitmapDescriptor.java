/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map), which no registry serves. The map is a
 * renderer: this keeps what the app adds and calls the app's listeners; it draws nothing.
 */
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor {

    final int mResourceId;
    final View mView;
    private boolean mRecycled;

    BitmapDescriptor(int resourceId, View view) {
        mResourceId = resourceId;
        mView = view;
    }

    public void recycle() {
        mRecycled = true;
    }

    /** The view this bitmap was made from, if any. */
    public View getView() {
        return mView;
    }
}
