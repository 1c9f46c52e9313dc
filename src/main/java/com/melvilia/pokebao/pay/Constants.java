/*
 * Holds the WeChat app id that ChargeCenter uses to create and register its API.
 */
package com.melvilia.pokebao.pay;

public class Constants {
    protected static final String WXID = "YOUR_WECHAT_APP_ID";
    protected static final String ALIID = "";
    
    public static String getWXId() {
        return WXID;
    }
}
