/*
 * Stand-in for the Baidu location SDK (com.baidu.location). Location is a device: LocationClient
 * reports the position, city and address that the system property baidu.location gives
 * ("latitude,longitude,city,address", BD-09), on the main looper.
 */
package com.baidu.location;

public class BDLocation {

    private final double mLatitude;
    private final double mLongitude;
    private final String mCity;
    private final String mAddress;

    BDLocation(double latitude, double longitude, String city, String address) {
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
        mAddress = address;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return 30f;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddrStr() {
        return mAddress;
    }
}
