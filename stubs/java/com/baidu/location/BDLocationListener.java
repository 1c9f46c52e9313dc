/*
 * Stand-in for the Baidu location SDK (com.baidu.location): see BDLocation.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
