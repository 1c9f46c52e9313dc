/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map), which no registry serves. The map is a
 * renderer: this keeps what the app adds and calls the app's listeners; it draws nothing.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private boolean mRecycled;

    public void recycle() {
        mRecycled = true;
    }
}
