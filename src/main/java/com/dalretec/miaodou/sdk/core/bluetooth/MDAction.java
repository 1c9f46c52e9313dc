/*
 * Integer codes that name the open-door and device-scan actions.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public class MDAction {

    public static final int ACTION_OPEN_DOOR   = 1008;
    public static final int ACTION_SCAN_DEVICES = 1009;

}
