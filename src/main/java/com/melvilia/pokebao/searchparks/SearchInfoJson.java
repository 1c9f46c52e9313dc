/*
 * Wraps one park search result as a JSON object and exposes it through the SearchInfoBase getters,
 * so it can move between JSON text, another JSONObject and an Android Bundle. The constructors
 * fill the map, and toBundle writes it back out under the same PROJECTS keys. Each getter reads
 * one key and turns a missing or unconvertible value into a fixed default instead of throwing, so
 * callers such as toString never see a JSONException.
 */
package com.melvilia.pokebao.searchparks;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.utils.Configure;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchInfoJson extends JSONObject implements SearchInfoBase {
    /**
     * Default that toBundle writes when parkings_type is absent; nothing in this class changes it,
     * so it stays true.
     */
    private boolean mParkingsType = true;

    public SearchInfoJson(Bundle bundle) {
        super();
        String[] keys = getKey();
        for (String item : keys) {
            // Only keys present in the bundle are copied, so the object may lack some PROJECTS
            // keys; the getters and toBundle supply defaults for those.
            if (bundle.containsKey(item)) {
                try {
                    put(item, bundle.getString(item));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public SearchInfoJson(String json) throws JSONException {
        super(json);
    }

    public SearchInfoJson(JSONObject obj) throws JSONException {
        // Copies only the PROJECTS names the source holds; any other fields of the source are
        // dropped.
        super(obj, PROJECTS);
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
                bundle.putString(key, getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing key is normally left out of the bundle; only left_parks and
                // parkings_type get a substitute value here.
                if (key.equals("left_parks")) {
                    // When fake numbers are enabled, getLeftParks meets the same missing key and
                    // returns a random count instead of null.
                    if (Configure.createFakeParksNumber()) {
                        // set fake left parks
                        bundle.putString(key, getLeftParks());
                    }
                } else if (key.equals("parkings_type")) {
                    bundle.putString("parkings_type", String.valueOf(mParkingsType));
                }
            }
        }
        return bundle;
    }

    @Override
    public String getName() {
        String name;
        try {
            name = getString("name");
        } catch (JSONException e) {
            name = "";
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public String getCityName() {
        String cityname;
        try {
            cityname = getString("cityName");
        } catch (JSONException e) {
            cityname = "";
            e.printStackTrace();
        }
        return cityname;
    }

    @Override
    public LatLng getLatLong() {
        LatLng latlng;
        try {
            latlng = new LatLng(getDouble("latitude"), getDouble("longitude"));
        } catch (JSONException e) {
            // If either coordinate is missing or not numeric, the whole point falls back to (0,
            // 0).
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
        String phone;
        try {
            phone = getString("telephone");
        } catch (JSONException e) {
            phone = "";
            e.printStackTrace();
        }
        return phone;
    }

    @Override
    public String getPrice() {
        String price;
        try {
            price = getString("price");
        } catch (JSONException e) {
            price = "";
            e.printStackTrace();
        }
        return price;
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
        String district;
        try {
            district = getString("district");
        } catch (JSONException e) {
            district = "";
            e.printStackTrace();
        }
        return district;
    }

    @Override
    public String getLeftParks() {
        String ret = null;
        try {
            ret = getString("left_parks");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing left_parks yields null unless fake numbers are enabled.
        if (ret == null && Configure.createFakeParksNumber()) {
            double n = Math.random();
            // Math.random() is in [0, 1), so ceil(n * 15) gives 1 to 15 for any n above zero, e.g.
            // n = 0.42 gives ceil(6.3) = 7; only n = 0 gives 0, which the next step turns into 10.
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
        String ret;
        try {
            ret = getString("get_PID");
        } catch (JSONException e) {
            e.printStackTrace();
            // -1 marks a result with no park id, the same value SearchInfoPoi reports when it is
            // given no pid.
            ret = "-1";
        }
        return ret;
    }

    @Override
    public long getId() {
        return 0;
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
            // Boolean.valueOf is true only for the text "true" in any letter case, so any other
            // stored text reads as false.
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
            // Stored as text so getParkingsType and toBundle read it back through getString.
            put("parkings_type", String.valueOf(isPublicParks));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
