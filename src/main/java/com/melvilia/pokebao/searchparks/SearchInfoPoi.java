/*
 * Adapts a Baidu PoiInfo map search result to SearchInfoBase, reading name, city, location,
 * address and phone straight from the PoiInfo and computing distance from an optional current
 * position. getString maps each known key to one of these getters or a fixed value, and toBundle
 * uses it to build a Bundle under the same keys the JSON-backed results use. Pid and parkings type
 * live in fields, as nothing in PoiInfo carries them.
 */
package com.melvilia.pokebao.searchparks;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.melvilia.pokebao.utils.Configure;
import com.melvilia.pokebao.utils.PositionUtil;

public class SearchInfoPoi implements SearchInfoBase {
    private PoiInfo mPoi;
    private LatLng mCurPoint;
    /**
     * -1 means no park id; the two-argument constructor leaves it at that.
     */
    private int mPid = -1;
    private boolean mParkingsType = true;

    public SearchInfoPoi(PoiInfo poi, LatLng curPoint) {
        mPoi = poi;
        mCurPoint = curPoint;
    }

    public SearchInfoPoi(PoiInfo poi, LatLng curPoint, int pid) {
        mPoi = poi;
        mCurPoint = curPoint;
        mPid = pid;
    }

    @Override
    public String[] getKey() {
        return PROJECTS;
    }

    public String getString(String key) {
        // Keys not matched below, including error_code, reason and result, return this empty
        // string.
        String ret = "";
        switch (key) {
            case "cityName":
                ret = getCityName();
                break;
            case "name":
                ret = getName();
                break;
            case "longitude":
                ret = "" + getLatLong().longitude;
                break;
            case "latitude":
                ret = "" + getLatLong().latitude;
                break;
            case "address":
                ret = getAddress();
                break;
            case "district":
                ret = getAddress();
                break;
            case "distance":
                ret = getDistance();
                break;
            case "telephone":
                ret = getPhoneNumber();
                break;
            case "price":
                ret = getPrice();
                break;
            case "park_type":
                ret = "";
                break;
            case "support_opendoor":
                ret = "false";
                break;
            case "left_parks":
                ret = getLeftParks();
                break;
            case "get_PID":
                ret = getPid();
                break;
            case "parkings_type":
                ret = String.valueOf(getParkingsType());
                break;
            case "error_code":
            case "reason":
            case "result":
                break;
        }
        return ret;
    }

    @Override
    public Bundle toBundle() {
        String[] keys = getKey();
        Bundle bundle = new Bundle();
        for (String key : keys) {
            // Every key gets an entry, but the value can be null when a PoiInfo field is null or
            // getLeftParks returns null.
            bundle.putString(key, getString(key));
        }
        return bundle;
    }

    @Override
    public String getName() {
        return mPoi.name;
    }

    @Override
    public String getCityName() {
        return mPoi.city;
    }

    @Override
    public LatLng getLatLong() {
        return mPoi.location;
    }

    @Override
    public String getAddress() {
        return mPoi.address;
    }

    @Override
    public String getPhoneNumber() {
        return mPoi.phoneNum;
    }

    @Override
    public String getPrice() {
        return "";
    }

    @Override
    public String getDistance() {
        // With no current point the distance is "-1"; otherwise the double from PositionUtil is
        // cut to an integer so the adapter can read it with Integer.parseInt.
        return mCurPoint != null ? String.valueOf((int) PositionUtil.getBDShortDistance(mPoi.location.longitude,
                mPoi.location.latitude, mCurPoint.longitude, mCurPoint.latitude)) : "-1";
    }

    @Override
    public String getDistrict() {
        return mPoi.address;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getLeftParks() {
        String ret = null;
        // No real count exists for a POI, so the result is null unless fake numbers are enabled;
        // then it is a random 1 to 15, or 10 when Math.random() returns exactly 0.
        if (ret == null && Configure.createFakeParksNumber()) {
            double n = Math.random();
            int x = (int) Math.ceil(n * 15);
            if (x == 0) {
                x += 10;
            }
            ret = "" + x;
        }
        return ret;
    }

    @Override
    public String getPid() {
        return String.valueOf(mPid);
    }

    @Override
    public boolean getParkingsType() {
        return mParkingsType;
    }

    @Override
    public void setParkingsType(boolean isPublicParks) {
        mParkingsType = isPublicParks;
    }


}
