package com.dalretec.miaodou.sdk.common.util;

public class BlzxException extends Exception {
}
