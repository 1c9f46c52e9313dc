/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.map), which no registry serves. The map is a
 * renderer: this keeps what the app adds and calls the app's listeners; it draws nothing.
 */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor();
    }
}
