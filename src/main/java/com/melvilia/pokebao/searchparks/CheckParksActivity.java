/*
 * Shows a Baidu map centred on a target point and lists parking lots found near it by an HTTP
 * search service. The target comes from the EXTRA_LATLNG intent extra, or from the stored default
 * city if the extra is absent. onCreate marks the target and requests page 1 within 3000 m. Each
 * response is appended to SearchParksAdapter, and the load-more footer stays only after a full
 * page of 10. Tapping a row replaces the single selection marker and pans the map to that lot. The
 * request queue, adapter and overlays are shared across these callbacks.
 */
package com.melvilia.pokebao.searchparks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckParksActivity extends Activity implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    /**
     * Expected to hold a double[] of {latitude, longitude}.
     */
    public static final String EXTRA_LATLNG = "EXTRA_LATLNG";

    private static final String TAG = CheckParksActivity.class.getSimpleName();

    private MapView mMapView;
    private RequestQueue mQueue;
    private ListView mList;
    private SearchParksAdapter mAdapter;
    private TextView mSearchContent;
    private ProgressBar mProBar;
    private Button mLoadMore;

    private final static String key = "YOUR_HAOSERVICE_API_KEY";
    /**
     * The base URL can be overridden with the system property "pokebao.search". Otherwise the
     * public service host is used.
     */
    private final static String SEARCH = System.getProperty("pokebao.search", "http://apis.haoservice.com") + "/lifeservice/parking/getparking";
    /**
     * The location is sent as longitude first, then latitude, both in bd09ll, and results come
     * back in bd09ll too.
     */
    private final static String FORMAT = "location=%f,%f&radius=%d&number=%d&page=%d&coord_type=bd09ll&out_coord_type=bd09ll&key=%s";

    private Overlay mTargetOverlay;
    private Overlay mSelectedOverlay;
    private LatLng mTargetLL;

    /**
     * Marker bitmaps created in onCreate and recycled in onDestroy.
     */
    BitmapDescriptor mTargetIcon;
    BitmapDescriptor mSelectedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK must be initialised before setContentView inflates the MapView.
        // requestWindowFeature must also come before setContentView, or Android throws.
        SDKInitializer.initialize(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_parks);

        initView();
        mTargetIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.parks_targets);
        mSelectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.touch_map);
        // The target is resolved before the map is centred and searched, since both use mTargetLL.
        mTargetLL = InitTargetLatLng();
        mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(mTargetLL).zoom(15.0f).build()));
        OverlayOptions ooA = new MarkerOptions().position(mTargetLL)
                .icon(mTargetIcon).zIndex(9).draggable(true);
        mTargetOverlay = mMapView.getMap().addOverlay(ooA);
        // The first search uses a 3000 m radius and page 1. reLoadSearchData keeps the same radius
        // and target.
        startSearchParks(mTargetLL, 3000, 1);
    }

    private void initView() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        mMapView.getMap().setMyLocationEnabled(true);

        mQueue = VolleyController.getInstance(this).getRequestQueue();
        mList = (ListView) findViewById(R.id.parks_list);
        mAdapter = new SearchParksAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnScrollListener(this);

        mProBar = (ProgressBar) findViewById(R.id.p_loading);
        // The footer is inflated without a parent and added up front. onRequestSuccess removes it
        // when a page comes back short.
        mLoadMore = (Button) getLayoutInflater().inflate(R.layout.search_parks_footview, null);
        mList.addFooterView(mLoadMore);
    }

    /**
     * Uses the intent's EXTRA_LATLNG when present. Otherwise it uses the default city coordinates
     * from DefaultSharePreference.
     */
    public LatLng InitTargetLatLng() {
        Intent intent = getIntent();
        double[] latLngArray;
        LatLng ret;
        if (intent != null) {
            latLngArray = intent.getDoubleArrayExtra(EXTRA_LATLNG);
            LogUtils.d(TAG, "InitTargetLatLng " + latLngArray);
            if (latLngArray != null) {
                // Index 0 is the latitude and index 1 the longitude, matching the LatLng(lat, lng)
                // constructor. The array needs at least two elements.
                ret = new LatLng(latLngArray[0], latLngArray[1]);
            } else {
                // use default city address if no latlng information received.
                DefaultSharePreference dp = DefaultSharePreference.getInstance(this);
                latLngArray = dp.getCityLatLngArray();
                ret = new LatLng(latLngArray[0], latLngArray[1]);
            }
        } else {
            DefaultSharePreference dp = DefaultSharePreference.getInstance(this);
            latLngArray = dp.getCityLatLngArray();
            ret = new LatLng(latLngArray[0], latLngArray[1]);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        if (mTargetIcon != null) {
            mTargetIcon.recycle();
            mTargetIcon = null;
        }
        if (mSelectedIcon != null) {
            mSelectedIcon.recycle();
            mSelectedIcon = null;
        }
        // Turns off the location layer before MapView.onDestroy, which the Baidu MapView lifecycle
        // requires the activity to call.
        mMapView.getMap().setMyLocationEnabled(false);
        mMapView.onDestroy();
        super.onDestroy();
    }

    private void startSearchParks(LatLng latLng, int radius, int page) {
        LogUtils.d(TAG, "startSearchParks");

        // Locale.US keeps a '.' decimal separator. For example, longitude 116.4 and latitude 39.9
        // with page 2 give "location=116.400000,39.900000&radius=3000&number=10&page=2&…".
        String searchUri = SEARCH + "?" + String.format(Locale.US,
                FORMAT, latLng.longitude, latLng.latitude, radius, 10, page, key);
        JsonObjectRequest stringRequest = new JsonObjectRequest(searchUri,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onRequestSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(TAG, error.getMessage(), error);
                onRequestError(error.getMessage());
            }
        });
        // Volley runs the request off the main thread and delivers onResponse or onErrorResponse
        // back on the main thread.
        mQueue.add(stringRequest);
    }

    protected void onRequestSuccess(JSONObject response) {
        List<SearchInfoBase> results = new ArrayList<SearchInfoBase>();
        JSONArray retData;
        // Starts at -1 so that a response without error_code is treated as a failure and shows the
        // "Error" toast.
        int error_code = -1;
        try {
            error_code = response.getInt(SearchInfoBase.ERROR_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (error_code == 0) {
            try {
                // A missing result array is treated as empty, so nothing is added and the footer
                // is removed.
                retData = response.getJSONArray(SearchInfoBase.RESULTS);
            } catch (JSONException e) {
                e.printStackTrace();
                retData = new JSONArray();
            }
            LogUtils.d(TAG, "onRequestSuccess " + retData.length());
            for (int i = 0; i < retData.length(); i++) {
                try {
                    // Each element is read as a string and parsed by SearchInfoJson. Unparseable
                    // items are skipped, so a page can hold fewer than 10 entries.
                    SearchInfoBase dataItem = new SearchInfoJson(retData.getString(i));
                    results.add(dataItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.d(TAG, "onRequestSuccess getJSONObject Error " + e.getMessage());
                }
            }
            // Results are appended rather than replacing the list, so successive pages add up.
            mAdapter.addDatas(results);
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
        if (mLoadMore != null) {
            // Only exactly 10 parsed results, a full page, keep the load-more footer. The count
            // check stops the footer being added twice.
            if (results.size() == 10) {
                if (mList.getFooterViewsCount() == 0) {
                    mList.addFooterView(mLoadMore);
                }
            } else {
                mList.removeFooterView(mLoadMore);
            }
        }
        // The progress bar is hidden after any response that reaches this method, whether
        // error_code was 0 or not.
        mProBar.setVisibility(View.INVISIBLE);
    }

    protected void onRequestError(String response) {

    }

    /**
     * Fetches the given page for the same target and the same 3000 m radius.
     */
    protected void reLoadSearchData(int pageId) {
        startSearchParks(mTargetLL, 3000, pageId);
    }

    /**
     * Reads the "json_test" asset into one string and logs it. It returns "" if the asset cannot
     * be read.
     */
    private String testJSON() {
        StringBuilder builder = new StringBuilder();
        BufferedReader in = null;
        String message = "";
        try {
            in = new BufferedReader(
                    new InputStreamReader(getAssets().open("json_test")));
            String line;
            if (in != null) {
                // Lines are joined with no separator, so line breaks in the asset are dropped.
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
            }
            message = builder.toString();
            LogUtils.d(TAG, "testJSON " + message);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return message;
    }

    ///////////////////////////////////
    // Search Parks Item Click Listener.
    ///////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View contentView,
                            int position, long id) {
        LogUtils.d(TAG, "onItemClick " + position);
        // Removes the previous selection marker so that at most one is on the map at a time.
        if (mSelectedOverlay != null) {
            mSelectedOverlay.remove();
            mSelectedOverlay = null;
        }
        SearchInfoBase si = (SearchInfoBase) parent.getAdapter().getItem(position);
        // The footer row has no data item, so tapping it returns here without adding a marker.
        if (si == null) return;
        // show marker at map.
        OverlayOptions ooA = new MarkerOptions().position(si.getLatLong())
                .icon(mSelectedIcon).zIndex(9).draggable(true);
        mSelectedOverlay = mMapView.getMap().addOverlay(ooA);
        // Attaches the lot's Bundle to the marker so the marker carries the lot's details.
        mSelectedOverlay.setExtraInfo(si.toBundle());
        MapStatusUpdate u = MapStatusUpdateFactory
                .newLatLng(si.getLatLong());
        // Animates the map centre to the selected lot without changing the zoom level.
        mMapView.getMap().animateMapStatus(u);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Scroll callbacks only log. Paging is driven through reLoadSearchData, not by scrolling.
        LogUtils.d(TAG, "onScrollStateChanged " + scrollState);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LogUtils.d(TAG, "onScroll " + visibleItemCount);
    }
}
