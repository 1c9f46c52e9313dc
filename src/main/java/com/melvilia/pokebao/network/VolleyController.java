/*
 * Holds one Volley request queue for the whole process and builds the parking search URL.
 * getInstance creates the instance lazily under a lock, and later calls return the same object
 * whatever Context they pass.
 */
package com.melvilia.pokebao.network;

import android.content.Context;

import java.util.Locale;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.model.LatLng;

public class VolleyController {
    
    /**
     * The base URL can be overridden through the pokebao.search system property; otherwise a fixed
     * host is used.
     */
    public static final String PARKS_SEARCH = System.getProperty("pokebao.search", "http://apis.haoservice.com") + "/lifeservice/parking/getparking";
    
    private RequestQueue mQueue;
    private Context mContext;

    private static VolleyController mInstance;
    private static Object syncObj = new Object();
    
    public static VolleyController getInstance(Context context) {
        if(mInstance != null)
            return mInstance;
        
        synchronized (syncObj) {
            if(mInstance == null) {
                mInstance = new VolleyController(context);
            }
        }
        
        return mInstance;
    }
    
    private VolleyController(Context context) {
        // Keeps the application context so the long-lived queue does not hold the first caller's
        // Activity.
        mContext = context.getApplicationContext();
        mQueue = Volley.newRequestQueue(mContext);
    }
    
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
    
    private static final String FORMAT = "location=%f,%f&radius=%d&page=%d&coord_type=bd09ll&out_coord_type=bd09ll&key=%s";
    public String getParksUri(LatLng ll, int radius, int page) {
        // Locale.US keeps a dot as the decimal separator in coordinates; longitude is formatted
        // before latitude in the location value.
        return PARKS_SEARCH + "?" +
                String.format(Locale.US, FORMAT, 
                        ll.longitude, ll.latitude, radius, page, 
                        "YOUR_API_KEY");
    }
}
