package com.melvilia.pokebao;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.melvilia.pokebao.common.AnimUtils;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.invitefriend.InvitefriendActivity;
import com.melvilia.pokebao.lbs.MapListener;
import com.melvilia.pokebao.lbs.PoiResultsFragment;
import com.melvilia.pokebao.lbs.PokeFragment;
import com.melvilia.pokebao.navigate.NavigateActivity;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.pay.ChargeCenter;
import com.melvilia.pokebao.pay.OrderListActivity;
import com.melvilia.pokebao.quicklogin.UpdateCarNumber;
import com.melvilia.pokebao.rentmgr.ParkingManager;
import com.melvilia.pokebao.searchparks.CheckParksActivity;
import com.melvilia.pokebao.searchparks.SearchInfoBase;
import com.melvilia.pokebao.searchparks.SearchInfoJson;
import com.melvilia.pokebao.searchparks.SearchInfoPoi;
import com.melvilia.pokebao.searchparks.SearchInfoSpecificJSON;
import com.melvilia.pokebao.smartcontrol.SmartControllActivity;
import com.melvilia.pokebao.update.CheckUpdate;
import com.melvilia.pokebao.utils.Configure;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.utils.Utils;
import com.melvilia.pokebao.widget.ActionController;
import com.melvilia.pokebao.widget.SearchEditTextLayout;
import com.melvilia.pokebao.widget.SlideButton;
import com.melvilia.pokebao.widget.SlideViewPager;
import com.melvilia.pokebao.widget.StatusBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbstractActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {
    private static final int FAB_ICON_FADE_OUT_DURATION = 66;
    private static final int FAB_SCALE_IN_FADE_IN_DELAY = 100;
    private static final int FAB_SCALE_IN_DURATION = 266;

    public static final int REQUEST_CHECK_PARKS = 0;
    public static final int REQUEST_NAVIGATE_CODE = 1;
    public static final int REQUEST_GET_KEY = 2;
    public static final int REQUEST_CHAGE = 3;
    public static final int REQUEST_OPENDOOR = 4;

    private static final String TAG_POKE_FRAGMENT = "poke";
    private static final String TAG_POIS_FRAGMENT = "pois";
    private static final String TAG_LBS_FRAGMENT = "lbs";
    private final String TAG = MainActivity.class.getSimpleName();

    private static Boolean isQuit = false;
    private Timer timer = new Timer();

    private static final int ACTIVITY_REQUEST_CODE_VOICE_SEARCH = 1;
    private int mLoadingState = 0;

    private ActionController mActController;
    // Container Views
    private ImageButton mFloatBest, mFloatPoke, mFloatLoc;
    private View mFloatContainer;

    private MapListener mCurFragment;
    private MyHandler mHandler = new MyHandler();
    
    private StatusBarView mStatusBar;
    private PoiResultsFragment mPoiResults;
    private PokeFragment mPokeFragment;
    private SlideViewPager mUserCentre;
    private SDKReceiver mReceiver;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    // Popupwindow related
    private PopupWindow mPopWindow;
    private SearchInfoBase mPopSelectedSearchInfo;

    // progress bar
    private ProgressBar mLoading;
    private SlideButton mQueryTypeView;
    private boolean mIsPublicParking = true;
    private static final String KEY_HASORDERHINT = "hasOrderHint";
    private boolean mHasOrderHint;

    public static void startWithCity(Context c, String city) {
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("EXTRA_KEY_CITY_INFO", city);
        c.startActivity(i);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putBoolean(KEY_HASORDERHINT, mHasOrderHint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.search_edittext);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_bg));
        actionBar.setDisplayShowCustomEnabled(true);

        final SearchEditTextLayout searchEditTextLayout = (SearchEditTextLayout) actionBar
                .getCustomView();
        searchEditTextLayout.setCallback(new SearchEditTextLayout.Callback() {
            @Override
            public void onSearchViewClicked() {
                MainActivity.this.onSearchViewClicked();
            }

            @Override
            public void onBackButtonClicked() {
                LogUtils.d(TAG, "onBackButtonClicked from SearchEdit");
                onBackPressed();
            }
        });
        searchEditTextLayout.setPreImeKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!TextUtils.isEmpty(mActController.getSearchView().getText().toString())) {
                        mActController.resetSearchContent();
                    } else {
                        commitPoiResultsFragmentHide(0);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mActController.searchButtonProcess(null);
                    Utils.hideInputMethod(mActController.getSearchView());
                    if (mPoiResults != null && mPoiResults.isAdded())
                        mPoiResults.showLoading(true);
                } else {
                    return false;
                }
                return true;
            }
        });
        final AutoCompleteTextView ac = (AutoCompleteTextView) searchEditTextLayout
                .findViewById(R.id.search_view);
        ac.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    doSearchPoi(ac.getText().toString(), mActController.getCity());
                }
                return false;
            }
        });
        ac.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mPoiResults != null && mPoiResults.isAdded()) {
                    if (hasFocus) {
                        mPoiResults.updateHistoryListVisibility(true);
                    }
                }
            }
        });
        if (savedInstanceState != null) {
            mHasOrderHint = savedInstanceState.getBoolean(KEY_HASORDERHINT);
        }

        final ImageButton optionsMenuButton = (ImageButton) searchEditTextLayout
                .findViewById(R.id.user_center);
        optionsMenuButton.setOnClickListener(this);

        setContentView(R.layout.activity_main);

        mUserCentre = (SlideViewPager) findViewById(R.id.drawer_container);

        mStatusBar = (StatusBarView) findViewById(R.id.floating_status_info);
        mStatusBar.updateActivity(this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.acts_poke, new PokeFragment(), TAG_POKE_FRAGMENT)
                    .commit();
        }
        mLoading = (ProgressBar) findViewById(R.id.main_loading);
        mActController = new ActionController(this, searchEditTextLayout,
                mUserCentre, mStatusBar);
        String city = getIntent().getStringExtra("EXTRA_KEY_CITY_INFO");
        if (city != null) {
            mActController.updateCity(city);
        }
        mActController.onCreate(savedInstanceState);

        mQueryTypeView = (SlideButton) findViewById(R.id.floating_action_park_type);
        int count = mQueryTypeView.getChildCount();
        for (int i = 0; i < count; i++) {
            mQueryTypeView.getChildAt(i).setOnClickListener(this);
        }
        boolean isPark = DefaultSharePreference.getInstance(this).checkIsParkType();
        if (!isPark) {
            mQueryTypeView.setCurrentPage(1);
            mIsPublicParking = false;
        }
        mQueryTypeView.addOnScrollListener(new SlideButton.OnScrollListener() {
            
            @Override
            public void onViewScrollFinished(int currentPage) {
            }
            
            @Override
            public void onScroll(int scrollX) {
            }
            
            @Override
            public void onViewSelected(int page) {
                handleParkingsTypeSelect(page == 0);
            }
        });
        initVerifyKeyReceiver();
        initFloatingButton();
    }
    
    private void handleParkingsTypeSelect(boolean isPublicType) {
        if (mIsPublicParking == isPublicType) {
            return;
        }
        
        DefaultSharePreference.getInstance(MainActivity.this).setParkType(isPublicType);
        mIsPublicParking = isPublicType;
        mQueryTypeView.setCurrentPage(mIsPublicParking ? 0 : 1);
        if (mPokeFragment != null) {
            mPokeFragment.resetMapView();
        }
    }

    @Override
    public void onSearchViewClicked() {
        if (mUserCentre != null && mUserCentre.isDrawerOpen())
            mUserCentre.setCurrentItem(0);
        showPoiResultsFragment();
    }

    private void initFloatingButton() {
        // Only Poke fragment own floating button
        mFloatContainer = findViewById(R.id.floating_action_container);
        mFloatContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mFloatPoke = (ImageButton) findViewById(R.id.floating_action_button);
        mFloatLoc = (ImageButton) findViewById(R.id.floating_action_loc_button);
        if (mFloatLoc != null)
            mFloatLoc.setOnClickListener(this);
        if (mFloatPoke != null) {
            mFloatPoke.setOnClickListener(this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof PoiResultsFragment) {
            LogUtils.d(TAG, "onAttachment PoiResultsFragment");
            mPoiResults = (PoiResultsFragment) fragment;
            if (mActController == null || mActController.getActionMode() != 1) {
                getFragmentManager().beginTransaction().hide(mPoiResults).commit();
            } else {
                updateCurFragment(mPoiResults);
            }
        } else if (fragment instanceof PokeFragment) {
            LogUtils.d(TAG, "onAttachment PokeFragment");
            mPokeFragment = (PokeFragment) fragment;
            updateCurFragment(mPokeFragment);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.floating_action_loc_button: {
                LogUtils.d(TAG, "Floating button clicked " + mPokeFragment);
                if (mPokeFragment != null) {
                    requestLoadingState(LoadingState.REQUEST_LOCATE);
                    mPokeFragment.requestLocate();
                }
                break;
            }
            case R.id.public_type:
                handleParkingsTypeSelect(true);
                break;
            case R.id.specific_type:
                handleParkingsTypeSelect(false);
                break;
            case R.id.floating_action_button: {
                requestLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                double[] action_latlngs = null;
                if (mPokeFragment != null && mPokeFragment.isResumed()) {
                    Marker m = mPokeFragment.getSelectedMarker();
                    if (m == null) {
                        action_latlngs = getController().getLatLng();
                    } else {
                        action_latlngs = new double[] {
                                m.getPosition().latitude, m.getPosition().longitude,
                        };
                    }
                    LogUtils.d(TAG, "Location1 is " + action_latlngs[0] + "/" + action_latlngs[1]
                            + "/ cur " + getController().getLatLng());
                } else {
                    action_latlngs = getController().getLatLng();
                    LogUtils.d(TAG, "Location2 is " + action_latlngs[0] + "/" + action_latlngs[1]);
                }
                loadNearbyParks(new LatLng(action_latlngs[0], action_latlngs[1]),
                        Configure.getSearchRadius(), 1, mIsPublicParking);
                break;
            }
            case R.id.user_center: {
                LogUtils.d(TAG, "show options menu");
                if (mUserCentre != null) {
                    boolean isopen = !mUserCentre.isDrawerOpen();
                    mUserCentre.setCurrentItem(isopen ? 1 : 0);
                }
                break;
            }
            default:
                LogUtils.wtf(TAG, "Unexpected onClick event from " + view);
                break;
        }
    }

    private void loadNearbyParksBy3rd(LatLng latLng, final int radius,
            final int page, boolean isChezi) {
        RequestQueue mQueue = VolleyController.getInstance(this)
                .getRequestQueue();
        LogUtils.d(TAG, "loadNearbyParks " + latLng);
        String searchUri = VolleyController.getInstance(this).getParksUri(
                latLng, radius,
                page);
        JsonObjectRequest stringRequest = new JsonObjectRequest(
                searchUri,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        final List<SearchInfoBase> results = new ArrayList<SearchInfoBase>();
                        int error_code = -1;
                        try {
                            error_code = response.getInt("error_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (error_code == 0) {
                            JSONArray retData;
                            try {
                                retData = response.getJSONArray("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                retData = new JSONArray();
                            }
                            LogUtils.d(TAG, "onRequestSuccess " + retData.length());
                            for (int i = 0; i < retData.length(); i++) {
                                try {
                                    SearchInfoBase dataItem = new SearchInfoJson(retData
                                            .getString(i));
                                    results.add(dataItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtils.d(TAG, "onRequestSuccess getJSONObject Error "
                                            + e.getMessage());
                                }
                            }
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPokeFragment != null && mPokeFragment.isAdded()) {
                                        mPokeFragment.addMapMarks(results);
                                    }
                                }
                            });
                        }
                        cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, error.getMessage(), error);
                        cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                    }
                });

        mQueue.add(stringRequest);
    }

    private void loadNearbyParks(final LatLng latLng, final int radius, final int page,
            boolean isChezi) {
        if (isChezi) {
            PoiSearch poiSearch = PoiSearch.newInstance();
            OnGetPoiSearchResultListener poiLintener = new OnGetPoiSearchResultListener() {

                @Override
                public void onGetPoiResult(PoiResult result) {
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                        LogUtils.d(TAG, "onGetPoiResult Error " + result);
                        cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                    } else {
                        LogUtils.d(TAG, "loadNearbyParks " + result.getTotalPoiNum());
                        updateSmartInfo(latLng, result);
                    }

                }

                @Override
                public void onGetPoiDetailResult(PoiDetailResult detailResult) {
                }
            };
            poiSearch.setOnGetPoiSearchResultListener(poiLintener);

            PoiNearbySearchOption poiSearchOption = new PoiNearbySearchOption();
            poiSearchOption.keyword("停车场");
            poiSearchOption.location(latLng);
            poiSearchOption.radius(radius);
            poiSearch.searchNearby(poiSearchOption);
        } else {
            RequestQueue rq = VolleyController.getInstance(this).getRequestQueue();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("apiToken", DefaultSharePreference.getInstance(this)
                    .getUserToken());
            params.put("centerLat", String.valueOf(latLng.latitude));
            params.put("centerLng", String.valueOf(latLng.longitude));
            params.put("searchRadius", String.valueOf(radius));

            NormalPostRequest post = new NormalPostRequest(RequestUtils.getSearchPlaces(), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int result = -1;
                            try {
                                result = response.getInt("result");
                                if (result == 0) {
                                    final JSONArray datas = response.getJSONArray("data");
                                    final int count = datas.length();
                                    final HashMap<String, SearchInfoBase> parkings = new HashMap<String, SearchInfoBase>(
                                            count);
                                    for (int i = 0; i < count; i++) {
                                        SearchInfoBase record = new SearchInfoSpecificJSON(datas
                                                .getJSONObject(i));
                                        record.setParkingsType(false);
                                        parkings.put(record.getAddress(), record);
                                    }

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mPokeFragment != null && mPokeFragment.isAdded()) {
                                                mPokeFragment.addMapMarks(parkings.values());
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                            }
                            // 2: the user token is no longer valid
                            if (result == 2) {
                                Welcome.handleIllegalUserToken(MainActivity.this);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                        }

                    });

            rq.add(post);
        }
    }

    private void updateSmartInfo(final LatLng currLatLng, final PoiResult results) {
        
        final ArrayList<SearchInfoBase> searchResults = new ArrayList<SearchInfoBase>();
        StringBuilder jsParam = new StringBuilder();
        jsParam.append("[");
        for (PoiInfo poi : results.getAllPoi()) {
            LatLng pos = poi.location;
            jsParam.append(String.format(Locale.US, "{\"longitude\":%f,\"latitude\":%f},",
                    Utils.adjustPrecision(pos.longitude),
                    Utils.adjustPrecision(pos.latitude)));
        }
        jsParam.deleteCharAt(jsParam.length() - 1);
        jsParam.append("]");

        RequestQueue mQueue = VolleyController.getInstance(this).getRequestQueue();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(RequestUtils.REQUEST_APITOKEN_FILED, DefaultSharePreference.getInstance(this)
                .getUserToken());
        hashMap.put("jsonParam", jsParam.toString());

        NormalPostRequest request = new NormalPostRequest(RequestUtils.getParkingIdByPosition(),
                hashMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int result = -1;
                        LogUtils.ds(TAG, "update bd to smartcontrol " + response);
                        try {
                            result = response.getInt("result");
                            if (result == 0) {
                                JSONArray jsDatas = response.getJSONArray("data");
                                List<PoiInfo> poiList = results.getAllPoi();
                                for (int idx = 0; idx < jsDatas.length(); idx++) {
                                    JSONObject jsElement = jsDatas.getJSONObject(idx);
                                    int tempPid = jsElement.getInt("parkingLotId");
                                    PoiInfo poi = poiList.get(idx);
                                    if (tempPid != -1) {
                                        searchResults.add(new SearchInfoPoi(poi, currLatLng,
                                                tempPid));
                                    } else {
                                        searchResults.add(new SearchInfoPoi(poi, currLatLng));
                                    }
                                }

                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mPokeFragment != null && mPokeFragment.isAdded()) {
                                            mPokeFragment.addMapMarks(searchResults);
                                        }
                                    }
                                });

                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showPopupWindow(searchResults, true);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                        }
                        // 2: the user token is no longer valid
                        if (result == 2) {
                            Welcome.handleIllegalUserToken(MainActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.verify_key_error)
                                        + error.getMessage(), Toast.LENGTH_SHORT).show();
                        cancelLoadingState(LoadingState.REQUEST_NEARBY_PARKS);
                    }

                });

        mQueue.add(request);
    }

    private void loadBestParks(LatLng latLng, int radius, int page, final boolean isChezi) {
        PoiSearch poiSearch = PoiSearch.newInstance();
        OnGetPoiSearchResultListener poiLintener = new OnGetPoiSearchResultListener() {

            @Override
            public void onGetPoiResult(PoiResult result) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    cancelLoadingState(LoadingState.REQUEST_BEST_PARKS);
                } else {
                    LogUtils.d(TAG, "loadBestParks " + result.getTotalPoiNum());

                    final ArrayList<SearchInfoBase> results = new ArrayList<SearchInfoBase>();

                    for (PoiInfo poi : result.getAllPoi()) {
                        results.add(new SearchInfoPoi(poi, latLng));
                    }
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            showPopupWindow(results, true);
                        }
                    });
                    cancelLoadingState(LoadingState.REQUEST_BEST_PARKS);
                }

            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult detailResult) {
            }
        };
        poiSearch.setOnGetPoiSearchResultListener(poiLintener);

        PoiNearbySearchOption poiSearchOption = new PoiNearbySearchOption();
        poiSearchOption.keyword("停车场");
        poiSearchOption.location(latLng);
        poiSearchOption.radius(radius);
        poiSearch.searchNearby(poiSearchOption);
    }

    private void loadBestParksBy3rd(LatLng latLng, final int radius, final int page,
            boolean isChezi) {
        RequestQueue mQueue = VolleyController.getInstance(this).getRequestQueue();
        LogUtils.d(TAG, "loadBestParks");
        String searchUri = VolleyController.getInstance(this).getParksUri(latLng, radius, page);
        JsonObjectRequest stringRequest = new JsonObjectRequest(
                searchUri,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        final List<SearchInfoBase> results = new ArrayList<SearchInfoBase>();
                        int error_code = -1;
                        try {
                            error_code = response.getInt("error_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (error_code == 0) {
                            JSONArray retData;
                            try {
                                retData = response.getJSONArray("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                retData = new JSONArray();
                            }
                            LogUtils.d(TAG, "onRequestSuccess " + retData.length());
                            for (int i = 0; i < retData.length(); i++) {
                                try {
                                    SearchInfoBase dataItem = new SearchInfoJson(retData
                                            .getString(i));
                                    results.add(dataItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtils.d(TAG, "onRequestSuccess getJSONObject Error "
                                            + e.getMessage());
                                }
                            }
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    showPopupWindow(results, true);
                                }
                            });
                        }
                        cancelLoadingState(LoadingState.REQUEST_BEST_PARKS);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, error.getMessage(), error);
                        cancelLoadingState(LoadingState.REQUEST_BEST_PARKS);
                    }
                });

        mQueue.add(stringRequest);
    }

    private String formatDistance(SearchInfoBase si) {
        int len = Integer.parseInt(si.getDistance());
        return len > 1000 ? (len / 1000f) + "KM" : len + "M";
    }

    private boolean checkValidPid(String pid) {
        return !"-1".equals(pid) && !TextUtils.isEmpty(pid);
    }

    public void showPopupWindow(final List<SearchInfoBase> results, boolean isChezi) {
        if (results.size() < 1)
            return; // nothing to show for an empty result list

        View contentView = LayoutInflater.from(this).inflate(
                isChezi ? R.layout.park_popup_window_spinner : R.layout.park_popup_window_text,
                null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        TextView nearByTextView = (TextView) contentView.findViewById(R.id.pop_nearby_parks);
        nearByTextView.setText(getString(R.string.find_result) + results.size() + " 个最优停车场");

        final TextView parkDistance = (TextView) contentView.findViewById(R.id.pop_distance);
        mPopSelectedSearchInfo = results.get(0);

        final Button getKeyButton = (Button) contentView.findViewById(R.id.pop_get_key);
        ImageButton close = (ImageButton) contentView.findViewById(R.id.pop_close);
        Button bNavigate = (Button) contentView.findViewById(R.id.pop_do_navigate);
        final TextView leftParks = (TextView) contentView.findViewById(R.id.pop_left_parks);

        List<String> result = new ArrayList<String>();
        parkDistance.setText(formatDistance(mPopSelectedSearchInfo));

        // init best parkings list view
        if (isChezi) {
            Spinner spin = (Spinner) contentView.findViewById(R.id.pop_best_name);
            spin.setVisibility(View.VISIBLE);
            //add data to ArrayList
            for (SearchInfoBase si : results) {
                result.add(si.getName() + " (" + si.getAddress() + ") ");
            }
            ArrayAdapter<String> popAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, result);
            spin.setAdapter(popAdapter);

            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LogUtils.d(TAG, "pop window item selected " + position);
                    mPopSelectedSearchInfo = results.get(position);

                    final String pid = mPopSelectedSearchInfo.getPid();
                    // Only car parks can be applied for lock
                    if (checkValidPid(pid)) {
                        getKeyButton.setVisibility(View.VISIBLE);
                    } else {
                        getKeyButton.setVisibility(View.INVISIBLE);
                    }
                    parkDistance.setText(formatDistance(mPopSelectedSearchInfo));
                    leftParks.setText(mPopSelectedSearchInfo.getLeftParks());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPokeFragment != null && mPokeFragment.isAdded()) {
                                mPokeFragment.updateMapPositionWithMarker(
                                        mPopSelectedSearchInfo, true);
                            }
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            final TextView selectedParkText = (TextView) contentView.findViewById(R.id.pop_best_name);
            selectedParkText.setVisibility(View.VISIBLE);
            leftParks.setText(mPopSelectedSearchInfo.getLeftParks());
            String updateInfo = mPopSelectedSearchInfo.getName() + " ("
                    + mPopSelectedSearchInfo.getAddress() + ")";
            selectedParkText.setText(updateInfo);
            final String pid = mPopSelectedSearchInfo.getPid();
            if (checkValidPid(pid)) {
                getKeyButton.setVisibility(View.VISIBLE);
            } else {
                getKeyButton.setVisibility(View.INVISIBLE);
            }
        }

        // handle get key click event
        getKeyButton.setOnClickListener(new View.OnClickListener() {
            // Error handler, just do simple toasts.
            private void errorHandler(Context context, int retCode, String errorMessage) {
                String msg = errorMessage;
                switch (retCode) {
                    default:
                        if (TextUtils.isEmpty(errorMessage)) {
                            msg = MainActivity.this.getString(R.string.verify_key_error);
                        }
                        break;

                    case 14:
                        msg = MainActivity.this.getString(R.string.fee_not_enough);
                        break;

                    case 19:
                        msg = MainActivity.this.getString(R.string.no_space);
                        break;

                    case 15:
                        msg = MainActivity.this.getString(R.string.only_one);
                        break;

                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            private void errorHandler(Context context, String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClick(View v) {
                final Context context = MainActivity.this;
                Toast.makeText(context, context.getString(R.string.park_get_key),
                        Toast.LENGTH_SHORT).show();
                RequestQueue mQueue = VolleyController.getInstance(context).getRequestQueue();
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put(RequestUtils.REQUEST_APITOKEN_FILED, DefaultSharePreference
                        .getInstance(context).getUserToken());
                hashMap.put(RequestUtils.REQUEST_PARKINGLOTID,
                        mPopSelectedSearchInfo.getPid());
                hashMap.put(RequestUtils.REQUEST_ISPRIVATELOCKID, String.valueOf(false));
                NormalPostRequest post = new NormalPostRequest(RequestUtils.getApplyKeyUrl(),
                        hashMap,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject result) {
                                String enterLockId = null;
                                String exitLockId = null;
                                LogUtils.ds(TAG, "get Key " + result);
                                try {
                                    int retCode = result.getInt("result");
                                    if (retCode == 0) {
                                        JSONObject data = result.getJSONObject("data");
                                        try {
                                            enterLockId = data.getString("entranceSignoLockId");
                                        } catch (JSONException e) {
                                            LogUtils.d(TAG,
                                                    "apply key enter lockiderror "
                                                            + e.getMessage());
                                        }
                                        String enterKey = data.getString("entranceKeyId");
                                        try {
                                            exitLockId = data.getString("exitSignoLockId");
                                        } catch (JSONException e) {
                                            LogUtils.d(TAG,
                                                    "apply key exit lockid error "
                                                            + e.getMessage());
                                        }
                                        String exitKey = data.getString("exitKeyId");
                                        String orderId = data.getString("orderId");
                                        LogUtils.d(TAG, "get Smart key received");
                                        Bundle bundle = new Bundle();
                                        bundle.putString(SmartControlStatInfo.KEY_ENTERKEY, enterKey);
                                        bundle.putString(SmartControlStatInfo.KEY_ENTERLOCKID, enterLockId);
                                        bundle.putString(SmartControlStatInfo.KEY_EXITKEY, exitKey);
                                        bundle.putString(SmartControlStatInfo.KEY_EXITLOCKID, exitLockId);
                                        bundle.putString(SmartControlStatInfo.KEY_ORDERID, orderId);
                                        Intent intent = SmartControllActivity.getOpenDoorIntent(
                                                bundle, null);
                                        startActivityForResult(intent, REQUEST_OPENDOOR);

                                        // force refresh orders
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                getContentResolver().call(
                                                        PokebaoContracts.OrderListInfo.CONTENT_URI,
                                                        PokebaoContracts.METHOD.REFRESH_ORDERS,
                                                        null, null);
                                            }
                                        });
                                    } else {
                                        errorHandler(context, retCode, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errorHandler(context, e.getMessage());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError arg0) {
                                errorHandler(context, arg0.getMessage());
                            }
                        });
                mQueue.add(post);
                mPopWindow.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                }
            }
        });

        bNavigate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = NavigateActivity.getNavigationIntent(mActController.getLatLng(),
                        new double[] {
                                mPopSelectedSearchInfo.getLatLong().latitude,
                                mPopSelectedSearchInfo.getLatLong().longitude
                        }
                        , mPopSelectedSearchInfo.getName());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_NAVIGATE_CODE);
                }
                mPopWindow.dismiss();
            }
        });

        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mPopWindow = null;
                if (mPokeFragment != null) {
                    mPokeFragment.hideSelectedPark();
                }
            }
        });
        mPopWindow.setTouchable(true);
        mPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.d(TAG, "PopupWindwo onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(mFloatPoke.getRootView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onStop() {
        mActController.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActController.onResume();
        if (mCurFragment == null) {
            mCurFragment = mPoiResults != null ? mPoiResults : mPokeFragment;
            updateCurFragment(mCurFragment);
        }
        updateLoadingState();
        if (mHandler.hasMessages(MyHandler.MESSAGE_BEGIN_LOAD_ORDERS)) {
            mHandler.removeMessages(MyHandler.MESSAGE_BEGIN_LOAD_ORDERS);
        }
        if (!mHasOrderHint) {
            mHandler.sendEmptyMessageDelayed(MyHandler.MESSAGE_BEGIN_LOAD_ORDERS, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mActController.onDestroy();
        mActController = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_frequents: {
                mActController.resetSearchContent();
                if (mCurFragment != null)
                    mCurFragment.resetMapView();
                break;
            }
        }
        return false;
    }

    protected PoiResultsFragment getPoiResultsFragment() {
        return mPoiResults;
    }

    private void updateButtonBar() {
        if (!(mCurFragment instanceof PokeFragment)) {
            mFloatContainer.setVisibility(View.INVISIBLE);
        } else {
            mFloatContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initVerifyKeyReceiver() {
        // 注册广播接受者java代码
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new SDKReceiver();
        registerReceiver(mReceiver, iFilter);
    }

    @Override
    public ActionController getController() {
        return mActController;
    }

    @Override
    public void handleGetPoiResult(PoiResult poi) {
        if (mCurFragment != null)
            mCurFragment.handleGetPoiResult(poi);
        if (mStatusBar != null && mStatusBar.getVisibility() == View.VISIBLE)
            mStatusBar.setVisibility(View.INVISIBLE);
        if (mPoiResults != null && mPoiResults.isAdded())
            mPoiResults.showLoading(false);
    }

    @Override
    public void handleGetPoiDetailResult(PoiDetailResult result) {
        if (mCurFragment != null)
            mCurFragment.handleGetPoiDetailResult(result);
        if (mStatusBar != null && mStatusBar.getVisibility() == View.VISIBLE)
            mStatusBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        } else if (mUserCentre != null && mUserCentre.isDrawerOpen()) {
            mUserCentre.setCurrentItem(0);
        } else if (mCurFragment != null && mCurFragment instanceof PoiResultsFragment) {
            LogUtils.d(TAG, "onBackPressed , hide LBS");
            if (mPoiResults != null) {
                Utils.hideInputMethod(getController().getSearchView());
                hidePoiResultsFragment(false);
            } else if (mPokeFragment != null && mPokeFragment.onBackKeyPressed()) {
                updateCurFragment(mPokeFragment);
                mStatusBar.setVisibility(View.INVISIBLE);
                Utils.hideInputMethod(getController().getSearchView());
            } else {
                LogUtils.d(TAG, "onBackPressed2 , exited");
                super.onBackPressed();
            }
        } else if (mPokeFragment != null && mPokeFragment.onBackKeyPressed()) {
            Utils.hideInputMethod(getController().getSearchView());
            updateCurFragment(mPokeFragment);
            mStatusBar.setVisibility(View.INVISIBLE);
        } else {
            LogUtils.d(TAG, "onBackPressed2 , going to exited");
            if (!isQuit) {
                isQuit = true;

                Toast.makeText(getBaseContext(), R.string.back_more_quit, Toast.LENGTH_LONG).show();

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        isQuit = false;
                    }
                };

                timer.schedule(task, 2000);

            } else {
                finish();
                System.exit(0);
            }
        }
    }

    private void commitPoiResultsFragmentHide(int delayMs) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.hide(mPoiResults);
        ft.commit();
        mActController.exitSearchMode();
        mFloatPoke.setVisibility(View.VISIBLE);
        AnimUtils.scaleIn(mFloatPoke, FAB_SCALE_IN_DURATION, delayMs);
        AnimUtils.fadeIn(mFloatPoke, FAB_SCALE_IN_DURATION, delayMs + FAB_SCALE_IN_FADE_IN_DELAY, null);
        if (mPokeFragment != null && mPokeFragment.getView() != null) {
            mPokeFragment.getView().setVisibility(View.VISIBLE);
        }
        updateCurFragment(mPokeFragment);
    }

    @Override
    public void updateCurFragment(MapListener fragment) {
        LogUtils.d(TAG, "updateCurFragment " + (fragment instanceof PokeFragment));
        mCurFragment = fragment;
        if (mActController != null) {
            mActController.registerMapListener(mCurFragment);
            updateButtonBar();
        }
    }

    private void hidePoiResultsFragment(boolean animate) {
        LogUtils.d(TAG, "showPoiResultsFragment " + mPoiResults);
        if (mPoiResults != null) {
            if (animate) {
                commitPoiResultsFragmentHide(300);
            } else {
                commitPoiResultsFragmentHide(0);
            }
        }
    }

    private void showPoiResultsFragment() {
        LogUtils.d(TAG, "showPoiResultsFragment");
        if (mPoiResults != null) {
            getFragmentManager().beginTransaction().show(mPoiResults).commit();
        } else {
            mPoiResults = new PoiResultsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.acts_lbs, mPoiResults, TAG_POIS_FRAGMENT).commit();
            mPoiResults.setOnNotifyPoiLatLngListener(new PoiResultsFragment.OnNotifyPoiLatLngListener() {
                @Override
                public void notifyPoiLatLng(LatLng ll) {
                    hidePoiResultsFragment(false);
                    mPokeFragment.updateMapPositionWithMarker(ll, true);
                }
            });
        }
        if (mPokeFragment != null && mPokeFragment.getView() != null) {
            mPokeFragment.getView().setVisibility(View.INVISIBLE);
        }

        updateCurFragment(mPoiResults);
        mActController.enterSearchMode();
    }

    @Override
    public void doSearchSuggest(String key, String city) {
        LogUtils.d(TAG, "doSearchSuggest " + key);
        if (mPoiResults != null && mPoiResults.isAdded()) {
            mPoiResults.updateHistoryListVisibility(true);
            mPoiResults.showSuggestLoading(true);
        }
        if (mCurFragment != null) {
            mCurFragment.updateSearchKey(key);
        }
        Message msg = Message.obtain(mHandler, MyHandler.MESSAGE_QUERY_SUGGEST, new String[] {
                key, city
        });
        mHandler.removeMessages(MyHandler.MESSAGE_QUERY_SUGGEST);
        mHandler.sendMessageDelayed(msg, MyHandler.DELAYED_TIME_INTERVERAL);
    }

    @Override
    public void resetSearchContent() {
        if (mPoiResults != null && mPoiResults.isAdded())
            mPoiResults.resetSearchContent();
    }

    @Override
    public void handleGetSuggestionResult(SuggestionResult res) {
        if (mPoiResults != null && mPoiResults.isAdded()) {
            mPoiResults.updateAdapter(res);
            mPoiResults.showSuggestLoading(false);
        }
    }

    @Override
    public void doSearchPoi(String key, String city) {
        if (mPoiResults != null && mPoiResults.isAdded())
            mPoiResults.showLoading(true);
        mActController.getSearchView().setText(key);
        Message msg = Message.obtain(mHandler, MyHandler.MESSAGE_QUERY_POI, new String[] {
                key, city
        });
        mHandler.removeMessages(MyHandler.MESSAGE_QUERY_POI);
        mHandler.sendMessageDelayed(msg, MyHandler.DELAYED_TIME_INTERVERAL);
        if (mPoiResults != null && mPoiResults.isAdded()) {
            mPoiResults.updateHistoryData(key);
        }
    }

    @Override
    public void doSearchCloud(LatLng latlng) {
        Intent intent = new Intent(this, CheckParksActivity.class);
        intent.putExtra("EXTRA_LATLNG", new double[] {
                latlng.latitude, latlng.longitude
        });
        startActivityForResult(intent, REQUEST_CHECK_PARKS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_OPENDOOR: {
                // only work for pokefragment
                if (mCurFragment != null && mCurFragment instanceof PokeFragment) {
                    if (((PokeFragment) mCurFragment).isResumed())
                        ((PokeFragment) mCurFragment).resetMapView();
                }
            }
        }
    }

    public void onUserCenterClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_carinfo: {
                if (TextUtils.isEmpty(DefaultSharePreference.getInstance(this).getCarInfo())) {
                    break;
                }
                Intent intent = UpdateCarNumber.getShowCarNumberIntent();
                startActivity(intent);
            }
                break;
            case R.id.drawer_charge: {
                Intent intent = new Intent(this, ChargeCenter.class);
                startActivityForResult(intent, REQUEST_CHAGE);
            }
                break;
            case R.id.drawer_order_list: {
                Intent intent = new Intent(this, OrderListActivity.class);
                startActivity(intent);
            }
                break;
            case R.id.drawer_invite: {
                Intent intent = new Intent(this, InvitefriendActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.drawer_utils: {
                getContentResolver().call(PokebaoContracts.CONTENT_URI,
                        PokebaoContracts.METHOD.RESET_DATABASE,
                        null, null);
                break;
            }
            case R.id.drawer_rentlock: {
                Intent intent = new Intent(this, ParkingManager.class);
                startActivity(intent);
                break;
            }
            case R.id.drawer_update: {
                Intent intent = new Intent(this, CheckUpdate.class);
                startActivity(intent);
                break;
            }
            case R.id.drawer_feedback:
                showFeedbackDialog();
                break;
            case R.id.drawer_logoff: {
                DefaultSharePreference.getInstance(this).resetUserInfos();
                getContentResolver().call(PokebaoContracts.CONTENT_URI,
                        PokebaoContracts.METHOD.RESET_DATABASE,
                        null, null);
                Intent intent = new Intent(this, Welcome.class);
                startActivity(intent);
                finish();
                break;
            }
            default:
                break;
        }
        if (mUserCentre != null &&
                mUserCentre.isDrawerOpen()) {
            mUserCentre.CloseDrawer();
        }
    }

    private interface Feedback_Response {
        static final String RESULT = "result";
        static final String MESSAGE = "message";
    }

    private void showFeedbackDialog() {
        if (!isFinishing()) {
            final View v = getLayoutInflater().inflate(R.layout.drawer_feedback_dialog, null);
            final EditText feedbackEdit = (EditText) v.findViewById(R.id.feedback_content);
            final String userInfo = DefaultSharePreference.getInstance(this)
                    .getUserInfo();
            if (userInfo != null){
                final String mobile = userInfo.split(":")[0];
                final Activity activity = this;
                new AlertDialog.Builder(this).setView(v)
                        .setTitle(R.string.drawer_feedback).setPositiveButton(
                                R.string.drawer_dlg_send,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        RequestQueue queue = VolleyController.getInstance(activity)
                                                .getRequestQueue();
                                        final String url = RequestUtils.getHandleDomain()
                                                + "/processrequest.php";
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put(RequestUtils.TOKEN, RequestUtils.getRequestToken());
                                        map.put(RequestUtils.REQUEST,
                                                RequestUtils.REQUEST_VALUE_FEEDBACK);
                                        map.put(RequestUtils.DATA, feedbackEdit.getText().toString());
                                        map.put(RequestUtils.KEY_FEEDBACK_MOBILE, mobile);

                                        NormalPostRequest jsonRequest = new NormalPostRequest(
                                                url,
                                                map,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        LogUtils.d(TAG, " feedback response "
                                                                + response.toString());
                                                        int hasError = -1;
                                                        String jsonResult = null;
                                                        String jsonMobileResult = null;
                                                        try {
                                                            hasError = response.getInt(Feedback_Response.RESULT);
                                                            jsonResult = response.optString(Feedback_Response.MESSAGE);
                                                            if (hasError == 0) {
                                                                LogUtils.d(TAG, "send result "
                                                                        + jsonResult + "/"
                                                                        + jsonMobileResult);
                                                                Toast.makeText(
                                                                        activity,
                                                                        activity.getString(R.string.sent_feedback)
                                                                                + " " + jsonResult,
                                                                        Toast.LENGTH_SHORT)
                                                                        .show();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (hasError != 0) {
                                                            Toast.makeText(
                                                                    activity,
                                                                    activity.getString(R.string.sent_feedback_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }

                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Toast.makeText(
                                                                activity,
                                                                "Error, feedback"
                                                                        + error.getMessage() + "/"
                                                                        + error.getCause(),
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                });

                                        queue.add(jsonRequest);
                                        queue.start();
                                    }
                                }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            }
        }
    }

    public void requestLoadingState(int request) {
        mLoadingState |= request;
        LogUtils.d(TAG, "requestLoadingState " + request + " > " + mLoadingState);
        updateLoadingState();
    }

    @Override
    public void cancelLoadingState(int request) {
        mLoadingState &= ~request;
        updateLoadingState();
    }

    private void updateLoadingState() {
        if ((mLoadingState & LoadingState.REQUEST_MASK) != LoadingState.REQUEST_NONE && mLoading.getVisibility() != View.VISIBLE) {
            mLoading.setVisibility(View.VISIBLE);
        } else if ((mLoadingState & LoadingState.REQUEST_MASK) == LoadingState.REQUEST_NONE
                && mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
        }
        LogUtils.d(TAG, "updateLoadingState " + (mLoading.getVisibility() == View.VISIBLE));
    }

    public interface LoadingState {
        static final public int REQUEST_NONE = 0;
        static final public int REQUEST_LOCATE = 1 << 1;
        static final public int REQUEST_REVERSE_GEO = 1 << 2;
        static final public int REQUEST_NEARBY_PARKS = 1 << 3;
        static final public int REQUEST_BEST_PARKS = 1 << 4;
        static final public int REQUEST_MASK = (1 << 10) - 1;
    }

    public class SDKReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "action: " + action);
            if (action.equals("permission check error")) {
                Toast.makeText(MainActivity.this,
                        MainActivity.this.getString(R.string.verify_key_error) + " Baidu Error",
                        Toast.LENGTH_SHORT).show();
            } else if (action.equals("network error")) {
                Toast.makeText(MainActivity.this,
                        "网络出错",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class MyHandler extends Handler {
        public static final int MESSAGE_QUERY_SUGGEST = 1;
        public static final int MESSAGE_QUERY_POI = 2;
        public static final int MESSAGE_BEGIN_LOAD_ORDERS = 3;
        public static final int DELAYED_TIME_INTERVERAL = 300;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_QUERY_SUGGEST: {
                    String[] data = (String[]) msg.obj;
                    if (data.length != 2) {
                        break;
                    } else {
                        mActController.doSearchPois(data[0], data[1]);
                    }
                    break;
                }
                case MESSAGE_QUERY_POI: {
                    String[] poiData = (String[]) msg.obj;
                    if (poiData.length != 2) {
                        break;
                    } else {
                        mActController.searchButtonProcess(poiData[0], poiData[1]);
                    }
                    break;
                }
                case MESSAGE_BEGIN_LOAD_ORDERS: {
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(PokebaoContracts.OrderListInfo.CONTENT_URI,
                                null,
                                "transStatus!=? and transStatus!=? and transStatus!=?",
                                new String[] {
                                        "TRADE_SUCCESS",
                                        "TRADE_CLOSED",
                                        "TRADE_FINISHED"
                                }, null);

                        if (cursor != null && cursor.getCount() > 0) {
                            final View contentView = LayoutInflater.from(MainActivity.this)
                                    .inflate(R.layout.order_hints, null);
                            contentView.findViewById(R.id.order_hint).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(MainActivity.this,
                                                    OrderListActivity.class));
                                            mPopWindow.dismiss();
                                        }
                                    });
                            if (mPopWindow != null) {
                                mPopWindow.dismiss();
                            }
                            mPopWindow = new PopupWindow(
                                    contentView,
                                    Utils.dipToPx(MainActivity.this.getResources(), 200),
                                    Utils.dipToPx(MainActivity.this.getResources(), 150), true);
                            mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                @Override
                                public void onDismiss() {
                                    mPopWindow = null;
                                }
                            });
                            mPopWindow.setTouchable(true);
                            mPopWindow.setTouchInterceptor(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    LogUtils.d(TAG, "onTouch : ");
                                    return false;
                                    // 这里如果返回true的话，touch事件将被拦截
                                    // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                                }
                            });
                            mPopWindow.setBackgroundDrawable(new BitmapDrawable());
                            mPopWindow.showAtLocation(mFloatPoke.getRootView(), Gravity.CENTER, 0,
                                    0);
                            mHasOrderHint = true;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                }
            }
        }

    }
}
