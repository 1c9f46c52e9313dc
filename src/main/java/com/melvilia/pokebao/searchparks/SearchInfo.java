/*
 * Holds one parking-lot record as a JSON object keyed by the projection names. Its getters log a
 * missing key and fall back to an empty string, or to 0,0 for the position. A record can be parsed
 * from a string, copied from another object by key list, or rebuilt from a Bundle. toBundle and
 * the Bundle constructor share one key list, so a record round-trips as string values.
 */
package com.melvilia.pokebao.searchparks;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.utils.Configure;

import org.json.JSONException;
import org.json.JSONObject;

import static com.melvilia.pokebao.searchparks.SearchInfo.SearchInfoProjection.*;

public class SearchInfo extends JSONObject{

    public SearchInfo(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public SearchInfo(JSONObject dataItem) throws JSONException {
        // Copies only the listed keys that exist in dataItem, so unknown fields from the response
        // are dropped.
        super(dataItem,new String[]{ERROR_CODE,REASON,RESULTS,CITY_NAME,NAME,
                LONGITUDE,LATITUDE,ADDRESS,DISTRICT,DISTANCE,TELEPHONE,PRICE,TYPE,
                SUPPRT_OPENDOOR,LEFT_PARKS});
    }

    public SearchInfo(Bundle dataItem) {
        // Keys absent from the Bundle stay absent here, so the getters fall back to their defaults
        // for them.
        String projects[] = getKey();
        for(String project:projects) {
            if(dataItem.containsKey(project)) {
                try {
                    // Every value is stored as a string; getDouble still parses numeric strings,
                    // so getLatLong works on rebuilt records.
                    this.put(project,dataItem.getString(project));
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String[] getKey() {
        // The same fifteen keys as the JSONObject constructor, so toBundle and the Bundle
        // constructor carry exactly the copied fields.
        String projects[] = new String[]{ERROR_CODE,REASON,RESULTS,CITY_NAME,NAME,
                LONGITUDE,LATITUDE,ADDRESS,DISTRICT,DISTANCE,TELEPHONE,PRICE,TYPE,
                SUPPRT_OPENDOOR,LEFT_PARKS};
        return projects;
    }

    public Bundle toBundle() {
        String projects[] = getKey();
        Bundle bundle = new Bundle();
        for(String project:projects) {
            try {
                // getString throws for a missing key, so that key is left out of the Bundle unless
                // the fallback below adds it.
                bundle.putString(project,this.getString(project));
            } catch (JSONException e) {
                e.printStackTrace();
                // Only the left-parks count gets a substitute, and only when Configure allows fake
                // numbers.
                if(project.equals(LEFT_PARKS) && Configure.createFakeParksNumber()) {
                    bundle.putString(project,getLeftParks());
                }
            }
        }
        return bundle;
    }

    public String getName() {
        String name;
        try {
            name = this.getString(NAME);
        } catch (JSONException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    public String getCityName() {
        String cityName;
        try {
            cityName = this.getString(CITY_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
            cityName = "";
        }
        return cityName;
    }

    public LatLng getLatLong() {
        LatLng latLng;
        try {
            // LatLng takes latitude first, the reverse of the lng/lat order in the projection.
            latLng = new LatLng(this.getDouble(LATITUDE),this.getDouble(LONGITUDE));
        } catch (JSONException e) {
            e.printStackTrace();
            latLng = new LatLng(0,0);
        }
        return latLng;
    }

    public String getAddress() {
        String address;
        try {
            address = this.getString(ADDRESS);
        } catch (JSONException e) {
            e.printStackTrace();
            address = "";
        }
        return address;
    }

    public String getPhoneNumber() {
        String telephone;
        try {
            telephone = this.getString(TELEPHONE);
        } catch (JSONException e) {
            e.printStackTrace();
            telephone = "";
        }
        return telephone;
    }

    public String getPrice() {
        String price;
        try {
            price = this.getString(PRICE);
        } catch (JSONException e) {
            e.printStackTrace();
            price = "";
        }
        return price;
    }

    public String getDistance() {
        String distance;
        try {
            distance = this.getString(DISTANCE);
        } catch (JSONException e) {
            e.printStackTrace();
            distance = "";
        }
        return distance;
    }

    public String getDistrict() {
        String district;
        try {
            district = this.getString(DISTRICT);
        } catch (JSONException e) {
            e.printStackTrace();
            district = "";
        }
        return district;
    }

    /**
     * Returns null when the key is missing and fake numbers are off, unlike the other getters,
     * which return an empty string.
     */
    public String getLeftParks() {
        String ret = null;
        try {
            ret = this.getString(LEFT_PARKS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(ret == null && Configure.createFakeParksNumber()) {
            double random = Math.random();
            // Math.random is in [0,1), so this gives 0 to 15; for example 0.42 gives 6.3, which
            // rounds up to 7.
            int value = (int) Math.ceil(15 * random);
            // Zero occurs only when random is exactly 0, and it becomes 10 so the count is never
            // zero.
            if(value == 0) {
                value += 10;
            }
            ret = "" + value;
        }
        return ret;
    }

    @Override
    public String toString() {
        // Coordinates and left parks are omitted, and a missing field shows as an empty slot
        // between the pipes.
        return "" + getName() + "|" + getCityName() + "|" + getAddress()
                + "|" + getDistrict() + "|" + getDistance() + "|" + getPhoneNumber() + "|"
                + getPrice();
    }

    /**
     * The JSON field names of the parking response; the constants are statically imported above.
     */
    public interface SearchInfoProjection {
        public static final String ERROR_CODE = "error_code";
        public static final String REASON = "reason";
        public static final String RESULTS = "result";
        public static final String CITY_NAME = "cityName";
        public static final String NAME = "name";
        public static final String LONGITUDE = "lng";
        public static final String LATITUDE = "lat";
        public static final String ADDRESS = "address";
        public static final String DISTRICT = "district";
        public static final String DISTANCE = "distance";
        public static final String TELEPHONE = "telephone";
        public static final String PRICE = "price";
        public static final String TYPE = "park_type";
        public static final String SUPPRT_OPENDOOR = "support_opendoor";
        public static final String LEFT_PARKS = "left_parks";
    }
}
