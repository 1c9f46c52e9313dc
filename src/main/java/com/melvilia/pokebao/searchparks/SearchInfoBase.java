/*
 * Defines the JSON key names of the parking search response and the accessors that each parsed
 * result, such as SearchInfoJson, provides. CheckParksActivity reads the ERROR_CODE and RESULTS
 * keys from the whole response. It shows items through getLatLong and toBundle.
 */
package com.melvilia.pokebao.searchparks;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public interface SearchInfoBase {

    public static final String ID = "id";
    public static final String REASON = "reason";
    /**
     * Response-level key. CheckParksActivity treats 0 as success and anything else, including a
     * missing key, as failure.
     */
    public static final String ERROR_CODE = "error_code";
    /**
     * Response-level key for the array of lots, read with getJSONArray.
     */
    public static final String RESULTS = "result";

    public static final String NAME = "name";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String TYPE = "park_type";
    public static final String SUPPRT_OPENDOOR = "support_opendoor";
    public static final String LEFT_PARKS = "left_parks";
    public static final String GET_PID = "get_PID";
    public static final String DISTRICT = "district";
    public static final String TELEPHONE = "telephone";

    public static final String CITY_NAME = "cityName";
    public static final String LATITUDE = "latitude";
    public static final String DISTANCE = "distance";
    public static final String PARKINGS_TYPE = "parkings_type";
    public static final String PRICE = "price";

    /**
     * Lists each of the 18 key constants above exactly once, covering both response-level and
     * per-lot keys.
     */
    public static final String[] PROJECTS = {
            ERROR_CODE, REASON, RESULTS, CITY_NAME, NAME,
            LONGITUDE, LATITUDE, ADDRESS,
            DISTRICT, DISTANCE, TELEPHONE,
            PRICE, TYPE, SUPPRT_OPENDOOR,
            LEFT_PARKS, GET_PID, PARKINGS_TYPE, ID
    };

    /**
     * Used for the selection marker's position and for the point the map pans to.
     */
    public LatLng getLatLong();

    public String getName();

    public String[] getKey();

    public String getCityName();

    public String getAddress();

    public String getDistrict();

    public String getDistance();

    public String getPhoneNumber();

    public String getPrice();

    public String getLeftParks();

    public long getId();

    public String getPid();

    public boolean getParkingsType();

    @Override
    public String toString();

    /**
     * The returned Bundle is attached to the map marker as extra info when the item is selected.
     */
    public Bundle toBundle();

    /**
     * Pairs with getParkingsType, so the flag can change after parsing.
     */
    public void setParkingsType(boolean parkingsType);
}
