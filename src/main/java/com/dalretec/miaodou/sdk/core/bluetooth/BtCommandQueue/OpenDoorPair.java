/*
 * Bundles a device address and an MDVirtualKey with a string id and a growing list of Comment
 * entries, one appended per initComment call, so getLastComment returns the entry from the latest
 * call.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装了 开门所需信息
 * 
 */
public class OpenDoorPair {
    // 唯一识别 开门动作的id
    private String opendoorid;
    // 蓝牙设备 物理地址
    private String address;
    // 钥匙信息
    private MDVirtualKey virtualKey;
    // 每个设备对应 一个注释,注释包含了此设备 从开门开始到结束
    // 各个阶段 的信息
    private List<Comment> comments;

    public OpenDoorPair(String device, MDVirtualKey k) {
        super();
        this.address = device;
        this.virtualKey = k;
        this.comments = new ArrayList<Comment>();

        // The id is the current epoch time in milliseconds as decimal text, so two pairs built in
        // the same millisecond share one id.
        this.opendoorid = "" + System.currentTimeMillis();
    }

    public String getAddress() {
        return address;
    }

    public MDVirtualKey getVirtualKey() {
        return virtualKey;
    }

    public List<Comment> getComments() {
        return comments;
    }

    @Override
    public String toString() {
        // Reads server_ssid from the key, so this needs a non-null key.
        return "OpenDoorPair [device=" + address + ", k=" + virtualKey.server_ssid + "]";
    }

    /**
     * Returns the same list object as getComments.
     */
    public List<Comment> getComment() {
        return comments;
    }

    public String getOpendoorid() {
        return opendoorid;
    }

    public void initComment() {
        final Comment item = new Comment();
        comments.add(item);
    }

    /**
     * 得到最近最新的Comment
     * 
     * @return
     */
    public Comment getLastComment() {
        // Returns null until initComment has run at least once.
        if (comments != null && comments.size() >= 1) {
            return comments.get(comments.size() - 1);
        } else {
            return null;
        }
    }
}
