/*
 * Wraps a JSON result that identifies a place mainly by id, coordinates and address, and presents
 * it through SearchInfoBase. It can be built from a Bundle, a JSON string, or a copy of another
 * JSONObject limited to id, longitude, latitude and address; toBundle writes every PROJECTS key
 * back, filling gaps with defaults. Name, city, phone, price, district, left parks and pid have no
 * source here and always return empty strings.
 */
package com.melvilia.pokebao.searchparks;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Specific JSON
 *  KEY:id longitude latitude address
 */
public class SearchInfoSpecificJSON extends JSONObject implements SearchInfoBase {
    /**
     * Value toBundle writes for a missing parkings_type; it is never changed, so it stays false.
     */
    private boolean mParkingsType = false;

    public SearchInfoSpecificJSON(Bundle bundle) {
        super();
        String keys[] = getKey();
        for (String key : keys) {
            if (bundle.containsKey(key)) {
                try {
                    put(key, bundle.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public SearchInfoSpecificJSON(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public SearchInfoSpecificJSON(JSONObject object) throws JSONException {
        // Only these four keys are copied, so distance and parkings_type are absent unless set
        // later.
        super(object, new String[]{"id", "longitude", "latitude", "address"});
    }

    @Override
    public String[] getKey() {
        return PROJECTS;
    }

    @Override
    public Bundle toBundle() {
        String[] keys = getKey();
        Bundle bundle = new Bundle();
        for (String key : keys) {
            try {
                // Every key ends up in the bundle: the stored value, the field default for
                // parkings_type, or an empty string for anything else.
                if(has(key)){
                    bundle.putString(key, getString(key));
                }else if(key.equals("parkings_type")){
                    bundle.putString("parkings_type", String.valueOf(mParkingsType));
                }else{
                    bundle.putString(key,"");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getCityName() {
        return "";
    }

    @Override
    public LatLng getLatLong() {
        LatLng latlng;
        try {
            latlng = new LatLng(getDouble("latitude"), getDouble("longitude"));
        } catch (JSONException e) {
            // A missing or non-numeric coordinate makes the whole point (0, 0).
            latlng = new LatLng(0d, 0d);
            e.printStackTrace();
        }
        return latlng;
    }

    @Override
    public String getAddress() {
        String address;
        try {
            address = getString("address");
        } catch (JSONException e) {
            address = "";
            e.printStackTrace();
        }
        return address;
    }

    @Override
    public String getPhoneNumber() {
        return "";
    }

    @Override
    public String getPrice() {
        return "";
    }

    @Override
    public String getDistance() {
        String distance;
        try {
            distance = getString("distance");
        } catch (JSONException e) {
            distance = "";
            e.printStackTrace();
        }
        return distance;
    }

    @Override
    public String getDistrict() {
        return "";
    }

    @Override
    public String getLeftParks() {
        return "";
    }

    @Override
    public String getPid() {
        return "";
    }

    @Override
    public long getId() {
        String id;
        try {
            id = getString("id");
        } catch (JSONException e) {
            id = "";
            e.printStackTrace();
        }
        // A missing or empty id gives 0; for example "1234" gives 1234, while non-numeric text
        // throws NumberFormatException.
        return id.isEmpty() ? 0 : Long.valueOf(id);
    }

    @Override
    public String toString() {
        return getName() + "|" + getCityName() + "|" + getAddress() + "|" +
                getDistrict() + "|" + getDistance() + "|" + getPhoneNumber() + "|" + getPrice();
    }

    @Override
    public boolean getParkingsType() {
        boolean ret;
        try {
            String data = getString("parkings_type");
            // Only the text "true" in any letter case reads as true; any other stored text reads
            // as false.
            ret = Boolean.valueOf(data);
        } catch (JSONException e) {
            ret = true;//default public
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void setParkingsType(boolean isPublicParks) {
        try {
            // Stored as text, so toBundle copies it as is and getParkingsType parses it back.
            put("parkings_type", String.valueOf(isPublicParks));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
