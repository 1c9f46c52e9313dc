/*
 * Callbacks for the stages of opening a door: start, success, failure and invalid.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public interface OpenListener {

    public void open_success ();

    public void open_failure (boolean isShowCommand);

    public void open_invalid();
    
    public void open_start();
}
