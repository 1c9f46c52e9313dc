/*
 * Stand-in for the Baidu location SDK (com.baidu.location): see BDLocation.
 */
package com.baidu.location;

public class LocationClientOption {

    int mScanSpan;

    public void setOpenGps(boolean open) {
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setCoorType(String type) {
    }

    /** Milliseconds between fixes; below 1000 the client reports one fix only. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }
}
