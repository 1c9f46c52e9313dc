/*
 * Holds the request code used when asking for Bluetooth to be switched on.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public class MDConstant {

    /**
     * 蓝牙开启请求码
     */
    public static final int BLUE_OPEN_REQUEST = 1028;

}
