/*
 * Groups shared integer and string constants as public static finals so that other classes can
 * refer to them by name.
 */
package com.melvilia.pokebao.rentmgr;

/**
 * 常用静态变量
 */
public class Constant {
    
    public static final int DOWN = 4;
    
    public static final int RISE = 5;
    
    public static final String DATA = "data";
    
    public static final String ADMIN = "admin";
    
    public static final String PASSWORD = "password";
    
    public static final String DEVICE_NAME = "deviceName";
    
    public static final int CHECK_SIZE = 6;
    
    public static final String UNIQUE_KEY = "unique key";
    
}
