package com.melvilia.pokebao.searchparks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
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

/**
 * Map screen that searches parking near a target point, lists the results, and marks the tapped
 * result on the map.
 */
public class CheckParks extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = CheckParks.class.getSimpleName();
    /**
     * The host can be overridden through the "pokebao.search" system property; the path is always
     * appended to it.
     */
    private static final String SEARCH = System.getProperty("pokebao.search", "http://apis.haoservice.com") + "/lifeservice/parking/getparking";
    /**
     * Longitude is formatted before latitude in the location pair. Both coordinate systems are
     * bd09ll, so the returned points go straight onto the map.
     */
    private static final String FORMAT = "location=%f,%f&radius=%d&number=%d&page=%d&coord_type=bd09ll&out_coord_type=bd09ll&key=%s";
    public static final String EXTRA_LATLNG = "EXTRA_LATLNG";

    private MapView mMapView;
    private TextView mSearchContent;
    private RequestQueue mQueue;
    private ListView mList;
    private SearchParksAdapter mAdapter;
    private ProgressBar mProBar;
    private Button mLoadMore;
    private LatLng mTargetLL;
    private Overlay mTargetOverlay;
    private Overlay mSelectedOverlay;

    BitmapDescriptor mTargetIcon = BitmapDescriptorFactory.fromResource(R.drawable.parks_targets);
    BitmapDescriptor mSelectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.touch_map);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        // 注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        // Window features must be requested before setContentView adds the content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_parks);
        initView();
        // Centering, the target marker and the first search happen only on a fresh start, not when
        // the activity is recreated from saved state.
        if(savedInstanceState == null) {
            mTargetLL = InitTargetLatLng();
            mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(mTargetLL).zoom(15).build()));
            OverlayOptions ooA = new MarkerOptions().position(mTargetLL).icon(mTargetIcon).zIndex(9).draggable(true);
            mTargetOverlay = mMapView.getMap().addOverlay(ooA);
            // First page within a 3000 m radius. reLoadSearchData reuses the same radius.
            startSearchParks(mTargetLL,3000, 1);
        }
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
        // The footer is attached here for the first page; onRequestSuccess removes it once a short
        // page arrives.
        mLoadMore = (Button) getLayoutInflater().inflate(R.layout.search_parks_footview, null);
        mList.addFooterView(mLoadMore);
    }

    /**
     * Takes the target from EXTRA_LATLNG as {latitude, longitude}, otherwise falls back to the
     * saved city coordinates. Both arrays are read at index 0 and 1, so they need at least two
     * entries.
     */
    public LatLng InitTargetLatLng() {
        Intent intent = getIntent();
        double[] latLngArray;
        LatLng ret;
        if(intent != null) {
            latLngArray = intent.getDoubleArrayExtra(EXTRA_LATLNG);
            LogUtils.d(TAG, "InitTargetLatLng " + latLngArray);
            if(latLngArray != null) {
                ret = new LatLng(latLngArray[0], latLngArray[1]);
            } else {
                latLngArray = DefaultSharePreference.getInstance(CheckParks.this).getCityLatLngArray();
                ret = new LatLng(latLngArray[0], latLngArray[1]);
            }
        } else {
            latLngArray = DefaultSharePreference.getInstance(CheckParks.this).getCityLatLngArray();
            ret = new LatLng(latLngArray[0], latLngArray[1]);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // Recycled before super.onDestroy() and nulled so the bitmap is not reused after the
        // activity is gone.
        mTargetIcon.recycle();
        mTargetIcon = null;
        super.onDestroy();
    }

    private void startSearchParks(LatLng latLng, int radius, int page) {
        LogUtils.d(TAG, "startSearchParks");
        // Locale.US keeps '.' as the decimal separator, so a comma locale cannot break the query.
        // %f prints six decimals, e.g. 116.404 becomes "116.404000".
        String searchUri = SEARCH + "?" + String.format(Locale.US, FORMAT, latLng.longitude, latLng.latitude,
                radius, 10, page,
                "YOUR_HAOSERVICE_API_KEY");
        JsonObjectRequest stringRequest = new JsonObjectRequest(searchUri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject s) {
                onRequestSuccess(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.e(TAG,volleyError.getMessage(),volleyError);
                onRequestError(volleyError.getMessage());
            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * Parses one page, appends it to the adapter, then updates the load-more footer and hides the
     * progress bar on every path.
     */
    protected void onRequestSuccess(JSONObject response) {
        List<SearchInfoBase> results = new ArrayList<SearchInfoBase>();
        // Starts at -1 so a missing or non-integer error_code counts as a failure and the error
        // toast is shown.
        int error_code = -1;
        try {
            error_code = response.getInt("error_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(error_code == 0) {
            JSONArray retData;
            try {
                retData = response.getJSONArray("result");
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing result array is treated as an empty page, so the footer is removed
                // below.
                retData = new JSONArray();
            }
            LogUtils.d(TAG, "onRequestSuccess " + retData.length());
            for (int i = 0; i < retData.length(); i++) {
                try {
                    // A bad item is logged and skipped; the rest of the page is still added.
                    SearchInfoBase dataItem = new SearchInfoJson(retData.getString(i));
                    results.add(dataItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.d(TAG, "onRequestSuccess getJSONObject Error " + e.getMessage());
                }
            }

            mAdapter.addDatas(results);
        } else {
            Toast.makeText(this,"Error",Toast.LENGTH_SHORT).show();
        }

        if(mLoadMore != null) {
            // Only a full page of 10 suggests more data. A shorter page, or a failed one, is taken
            // as the last page and the footer is dropped.
            if(results.size() == 10) {
                // the footer may already be attached from initView or a previous page
                if(mList.getFooterViewsCount() == 0) {
                    mList.addFooterView(mLoadMore);
                }
            } else {
                mList.removeFooterView(mLoadMore);
            }
        }
        mProBar.setVisibility(View.INVISIBLE);
    }

    protected void onRequestError(String response) {

    }

    protected void reLoadSearchData(int pageId) {
        startSearchParks(mTargetLL, 3000, pageId);
    }


    /**
     * Reads the asset "json_test" as one string. Lines are joined without separators, and an IO
     * failure returns "".
     */
    private String testJSON() {
        BufferedReader in = null;
        StringBuilder response = new StringBuilder();
        String line;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open
                    ("json_test")));
            if (in != null) {
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }
            String ret = response.toString();
            LogUtils.d(TAG, "testJSON " + ret);
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Callback method invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.d(TAG,"onItemClick " + position);
        // Only one selection marker exists at a time. The old one is removed even when the tap
        // yields no item.
        if(mSelectedOverlay != null) {
            mSelectedOverlay.remove();
            mSelectedOverlay = null;
        }
        // The list has a footer, so the adapter here wraps the data; the footer position returns
        // null and is ignored below.
        SearchInfoBase si = (SearchInfoBase) parent.getAdapter().getItem(position);
        if(si == null){
            return;
        }

        OverlayOptions ooA = new MarkerOptions().position(si.getLatLong()).icon(mSelectedIcon).zIndex(9).draggable(true);
        mSelectedOverlay = (Overlay) mMapView.getMap().addOverlay(ooA);
        mSelectedOverlay.setExtraInfo(si.toBundle());
        // Pans to the selected park without changing the zoom.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(si.getLatLong());
        mMapView.getMap().animateMapStatus(u);
    }

    /**
     * Callback method to be invoked while the list view or grid view is being scrolled. If the
     * view is being scrolled, this method will be called before the next frame of the scroll is
     * rendered. In particular, it will be called before any calls to
     * {@link Adapter#getView(int, android.view.View,android.view.ViewGroup)}.
     *
     * @param view        The view whose scroll state is being reported
     * @param scrollState The current scroll state. One of
     *                    {@link #SCROLL_STATE_TOUCH_SCROLL} or {@link #SCROLL_STATE_IDLE}.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.d(TAG,"onScrollStateChanged " + scrollState);
    }

    /**
     * Callback method to be invoked when the list or grid has been scrolled. This will be
     * called after the scroll has completed
     *
     * @param view             The view whose scroll state is being reported
     * @param firstVisibleItem the index of the first visible cell (ignore if
     *                         visibleItemCount == 0)
     * @param visibleItemCount the number of visible cells
     * @param totalItemCount   the number of items in the list adaptor
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LogUtils.d(TAG,"onScroll " + visibleItemCount);
    }


}
