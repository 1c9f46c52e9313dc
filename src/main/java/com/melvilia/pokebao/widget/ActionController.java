/*
 * Connects an activity's search box, the Baidu location client and Baidu POI and suggestion
 * search. Typed text of two or more characters is passed to the activity's doSearchSuggest, and
 * Enter runs a paged city POI search. POI, POI-detail and suggestion results are forwarded to the
 * activity's handlers. Location fixes update the shared city and coordinates and go to the
 * registered MapListener. onCreate must run before the search, location and text-field methods
 * because it creates those objects, and onDestroy releases them and saves the city info. Opening
 * the drawer posts a user-center request whose result updates the slide pager.
 */
package com.melvilia.pokebao.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.melvilia.pokebao.AbstractActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.Welcome;
import com.melvilia.pokebao.lbs.MapListener;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's drawer listener in the constructor and as the search listener in
 * onCreate, so the Baidu and pager callbacks all arrive here.
 */
public class ActionController implements OnGetPoiSearchResultListener, OnGetSuggestionResultListener, SlideViewPager.DrawerStateListener{
	private static final String TAG = ActionController.class.getSimpleName();
	
	/** for netlocation*/
	LocationClient mLocClient;
	private PoiSearch mPoiSearch = null;
	private SuggestionSearch mSuggestionSearch;
	private AbstractActivity mActUi;
	private MapListener mMapListener;

	/**
	 * Empty until it is restored from preferences in onCreate, changed by a location fix or set by
	 * updateCity. It is the default city for the suggestion and POI searches.
	 */
	private String mCity = ""; //current city
	/**
	 * NaN means no position is known yet. Coordinates come from the saved city info or from
	 * location fixes, and accuracy only from the saved city info.
	 */
	private double mLatitue = Double.NaN;
	private double mLongitude = Double.NaN;
	private float mAccuracy = Float.NaN;
	
	private EditText keyWorldsView = null;
	private ArrayAdapter<String> sugAdapter = null;
    /**
     * Zero-based POI result page. Every text change resets it to 0, and goToNextPage increments
     * it.
     */
    private int load_Index = 0;
    private SearchEditTextLayout mSearchBox;
    private SlideViewPager mSlidePager;
    private StatusBarView mStatusBar;

    /**
     * Created only when a slide pager is given, since it exists to refresh that pager's user info.
     */
    private Handler mUpdateUserCenterHandler;

    private static final int REQUEST_UPDATE_USERINFO = 0;

    public MyLocationListenner myListener = new MyLocationListenner();
    

    public ActionController(AbstractActivity context, SearchEditTextLayout searchBar, SlideViewPager svp, StatusBarView statubar){
        this.mActUi = context;
        this.mSearchBox = searchBar;
        this.mSlidePager = svp;
        if (this.mSlidePager != null) {
            this.mSlidePager.setDrawerStateListener(this);
            // Bound to the main looper, so the request is built and queued on the UI thread.
            this.mUpdateUserCenterHandler = new Handler(mActUi.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Drops any further queued request messages, so a burst of drawer openings
                    // leads to one request per handled message.
                    removeMessages(REQUEST_UPDATE_USERINFO);
                    switch (msg.what) {
                        case REQUEST_UPDATE_USERINFO:
                            RequestQueue requestQueue = VolleyController.getInstance(ActionController.this.mActUi).getRequestQueue();
                            HashMap<String, String> apiParams = new HashMap<String, String>();
                            // The request carries the user token stored in preferences.
                            apiParams.put(RequestUtils.REQUEST_APITOKEN_FILED, DefaultSharePreference.getInstance(ActionController.this.mActUi).getUserToken());
                            NormalPostRequest centerInforequest = new NormalPostRequest(RequestUtils.getUserCenterInfoUrl(), apiParams, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    LogUtils.d(TAG, "REQUEST_UPDATE_USERINFO " + response.toString());
                                    try {
                                        // These defaults are what the pager shows when the result
                                        // code is not 0. For example, result 2 shows balance 0.0
                                        // and gifts "0".
                                        String balance = "0.0";
                                        String gifts = "0";
                                        int result = response.getInt("result");
                                        // Result 0 reads money and orders and saves the balance as
                                        // the last pay. Result 2 calls the illegal-token handler,
                                        // but only while the activity is not finishing.
                                        if (result == 0) {
                                             JSONObject data = response.getJSONObject("data");
                                             balance = data.getString("money");
                                             gifts = data.getString("orders");
                                             DefaultSharePreference.getInstance(ActionController.this.mActUi).updateLastPay(balance);
                                        } else if (result == 2) {
                                            if (ActionController.this.mActUi != null && !ActionController.this.mActUi.isFinishing()) {
                                                Welcome.handleIllegalUserToken(ActionController.this.mActUi);
                                            }
                                        }

                                        // The balance string is parsed to a float here, so "12.5"
                                        // is shown as 12.5f.
                                        ActionController.this.mSlidePager.updateUserInfo(Float.parseFloat(balance), gifts);
                                        
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //Remain silent
                                }
                            });
                            requestQueue.add(centerInforequest);
                            requestQueue.start();

                            break;
                    }
                }
            };
        }

        this.mStatusBar = statubar;
    }

	public void saveInstanceState(Bundle outstate){
	}
    public void restoreInstanceState(Bundle inst){
	}
	/**
	 * Must be called before the search, location and text-field methods, which use the objects
	 * created here.
	 */
	public void onCreate(Bundle inst){
	    // 初始化搜索模块，注册搜索事件监听
	    mPoiSearch = PoiSearch.newInstance();
	    mPoiSearch.setOnGetPoiSearchResultListener(this);
	    
	    mSuggestionSearch = SuggestionSearch.newInstance();
	    mSuggestionSearch.setOnGetSuggestionResultListener(this);
	    
	    keyWorldsView = (EditText) mSearchBox.findViewById(R.id.search_view);
	    keyWorldsView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// Editing the keyword restarts paging, so the next search asks for page 0 again.
				load_Index = 0;
				// Short input is ignored. Typing "a" sends nothing, while "ab" asks the activity
				// for suggestions in the current city.
				if(cs.length() >= 2){
					LogUtils.d(TAG, "begin search " + cs.toString());
					mActUi.doSearchSuggest(cs.toString(), mCity);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
	    	
	    });
	    
	    sugAdapter = new ArrayAdapter<String>(mActUi, android.R.layout.simple_dropdown_item_1line);
	    
	    mLocClient = new LocationClient(mActUi);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); //gps
		option.setIsNeedAddress(true); //address
		// Asks for coordinates in Baidu's bd09ll latitude/longitude system.
		option.setCoorType("bd09ll");
		//span is ~1s
		option.setScanSpan(1 * 1000);
		mLocClient.setLocOption(option);
		mLocClient.registerLocationListener(myListener);
		//init
		String[] cityinfo = DefaultSharePreference.getInstance(mActUi).getCityInfo();
		if(TextUtils.isEmpty(mCity) && cityinfo != null){
			mCity = cityinfo[0];
			mLatitue = Double.parseDouble(cityinfo[1]);
			mLongitude = Double.parseDouble(cityinfo[2]);
			mAccuracy = Float.parseFloat(cityinfo[3]);
		}
	}
	
	/**	request search suggestions for the keyword in mCity	 */
	public void doSearchPois(String find){
		// Sends a suggestion request, not a POI search, and the answer arrives in
		// onGetSuggestionResult.
		this.doSearchPois(find, mCity);
	}
	
	/**	request search suggestions for the keyword in the given city	 */
	public void doSearchPois(String find, String city){
		SuggestionSearchOption sugOpt = new SuggestionSearchOption();
		sugOpt.keyword(find).city(city);
		mSuggestionSearch.requestSuggestion(sugOpt);
	}
	
	public void onResume(){
		// Location updates run only between onResume and onStop.
		mLocClient.start();
	}
	public void onStop(){
		mLocClient.stop();
	}
	/**
	 * After this the search and location fields are null, so no other search or location method
	 * may be called.
	 */
	public void onDestroy(){
		mPoiSearch.setOnGetPoiSearchResultListener(null);
		mPoiSearch.destroy();
		mPoiSearch = null;
		mSuggestionSearch.setOnGetSuggestionResultListener(null);
		mSuggestionSearch.destroy();
		mSuggestionSearch = null;
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient = null;
		
		// Saves the last city and coordinates so the next onCreate can restore them.
		DefaultSharePreference.getInstance(mActUi).setCityInfo(true, mCity, mLatitue, mLongitude, mAccuracy);
	}
	protected void onSaveInstanceState(Bundle outState) {
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}

	/**
	 * 发起搜索
	 * @param searchkey
	 */
	public void searchButtonProcess(String searchkey) { 
		// A null key falls back to the text field's current text. Any non-null key, even an empty
		// one, is used as given.
		String searchKeyWords = null;
		if((searchkey == null) && keyWorldsView != null){
			searchKeyWords = keyWorldsView.getText().toString();
		}else{
			searchKeyWords = searchkey;
		}
		// 发起poi城市搜索
		PoiCitySearchOption poiC = new PoiCitySearchOption().city(mCity).keyword(searchKeyWords).pageNum(load_Index).pageCapacity(30);
		mPoiSearch.searchInCity(poiC);
	}
	public void searchButtonProcess(String searchkey, String city) { 
		// Same as the one-argument form, but searches the given city instead of mCity.
		String searchKeyWords = null;
		if((searchkey == null) && keyWorldsView != null){
			searchKeyWords = keyWorldsView.getText().toString();
		}else{
			searchKeyWords = searchkey;
		}
		// 发起poi城市搜索
		PoiCitySearchOption poiC = new PoiCitySearchOption().city(city).keyword(searchKeyWords).pageNum(load_Index).pageCapacity(30);
		mPoiSearch.searchInCity(poiC);
	}
	/**
	 * 翻页
	 * @param v
	 */
	public void goToNextPage(View v) { 
		// Advances the page and re-runs the search with the field's current text in mCity.
		load_Index++;
		searchButtonProcess(null);
	}

	/**
	 * 获取POI搜索结果，包括searchInCity，searchNearby，searchInBound返回的搜索结果
	 * @param result
	 */
	@Override
	public void onGetPoiResult(PoiResult result) { 
		mActUi.handleGetPoiResult(result);
	}

	/**
	 * 获取POI详情搜索结果，得到searchPoiDetail返回的搜索结果
	 * @param result
	 */
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) { 
		mActUi.handleGetPoiDetailResult(result);
	}

	/** 
	 * 获取在线建议搜索结果，得到requestSuggestion返回的搜索结果
	 * @param res
	 */
	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// Results that are null or have no suggestion list are dropped, so the activity only sees
		// non-null suggestions.
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		mActUi.handleGetSuggestionResult(res);
	}
	
	/**	发起只获取一次定位	 */
	public void requestLocation(){
		// Skips a one-shot fix request once the activity is finishing.
		if(mActUi.isFinishing()){
			return;
		}
		mLocClient.requestLocation();
	}
	
	public void resetSearchContent(){
		// Does nothing before onCreate has found the field. Otherwise it clears the composing text
		// and the text, hides the keyboard and lets the activity reset its own search state.
		if(keyWorldsView != null){
			keyWorldsView.clearComposingText();
			keyWorldsView.setText(null);
			Utils.hideInputMethod(keyWorldsView);
			if(mActUi != null){
				mActUi.resetSearchContent();
			}
		}
	}
	public PoiSearch getPoiSearch(){
		return mPoiSearch;
	}

	/**
	 * All updates are ignored while no MapListener is registered, so city and coordinates stay
	 * unchanged then.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if(mMapListener != null){
				String city = location.getCity();
				// An empty city or the same city is ignored. Only a real change calls
				// onCityUpdated, and it does so before onReceiveLocation.
				if(!TextUtils.isEmpty(city) && !city.equals(mCity)){
					mCity = city;
					mMapListener.onCityUpdated(mCity);
				}
				mLongitude = location.getLongitude();
				mLatitue = location.getLatitude();
				
				mMapListener.onReceiveLocation(location);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
			if(mMapListener != null){
				mMapListener.onReceivePoi(poiLocation);
			}
		}
	}
	
	/**	
	 * Register the listener that receives city and location updates.
	 * @param listener
	 */
	public void registerMapListener(MapListener listener){
		mMapListener = listener;
	}
	public void deregisterMapListener(MapListener listener){
			// Clears the listener whatever argument is passed.
			mMapListener = null;
	}
	
	/**	
	 * Notify the listener that the city has changed.
	 */
	protected void notifyCityUpdate(String city){
		if(mMapListener != null){
			mMapListener.onCityUpdated(city);
		}
	}

    /**
     * 更新城市信息
     * @param city
     */
	public void updateCity(String city){
		// Changes the search city without notifying the MapListener.
		mCity = city;
	}

    private static final int SEARCH_MODE = 1;
    private static final int NORMAL_MODE = 0;

    private int mActionMode = NORMAL_MODE;

    public void enterSearchMode(){
        LogUtils.d(TAG, "enterSearchMode " + mActionMode);
        // A repeated call returns here, so the status-bar tag keeps the visibility recorded on
        // first entry.
        if(mActionMode == SEARCH_MODE) return;
        mActionMode = SEARCH_MODE;
        if(this.mSlidePager != null) {
            // Scan scrolling is turned off while in search mode.
            this.mSlidePager.setScanScroll(mActionMode == NORMAL_MODE);
        }

        if (mActionMode != NORMAL_MODE) {
            mSearchBox.expand(true, true);
            Utils.showInputMethod(keyWorldsView);

            // remember whether the status bar was visible before hiding it
            if (mStatusBar.getVisibility() == View.VISIBLE) {
                mStatusBar.setTag(View.VISIBLE);
                mStatusBar.setVisibility(View.GONE);
            } else {
                mStatusBar.setTag(View.GONE);
            }
        } else {
            mSearchBox.collapse(true);
            mSlidePager.setScanScroll(true);
            if ((Integer) mStatusBar.getTag() == View.VISIBLE) {
                mStatusBar.setVisibility(View.VISIBLE);
            }
        }
     }

    /**
     * 退出地图搜索模式
     */
    public void exitSearchMode() {
        LogUtils.d(TAG, "exitSearchMode " + mActionMode);
        // Sets normal mode, collapses an expanded search box and turns scan scrolling back on.
        mActionMode = NORMAL_MODE;

        if (mSearchBox.isExpanded()) {
            mSearchBox.collapse(false);
        }

        if(this.mSlidePager != null) {
            this.mSlidePager.setScanScroll(mActionMode == NORMAL_MODE);
        }
    }

	public int getActionMode(){
		return mActionMode;
	}
	
	public String getCity(){
		return mCity;
	}
	
	public double[] getLatLng(){
		// Returns a new two-element array of latitude and longitude, which holds NaN when no
		// position is known.
		return new double[]{mLatitue, mLongitude}; 
	}
	
	public float getRadius(){
		return mAccuracy;
	}

    public StatusBarView getStatusBar() {
        return mStatusBar;
    }

    public EditText getSearchView() {
        return keyWorldsView;
    }
	
	private Runnable runSuggestQuey = new Runnable(){
		public String mQuery;
		
		@Override
		public void run() {
			// Asks for suggestions only for a non-empty query, using the current city.
			if(!TextUtils.isEmpty(mQuery)){
				mActUi.doSearchSuggest(mQuery, mCity);
			}
		}
		
	};

	private final View.OnKeyListener mKeywordsKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			LogUtils.d(TAG, "SearcInput has submitted");
			boolean consumed = false;
            // Acts only on an Enter key-down with non-empty text. It runs a city POI search for
            // that text and hides the keyboard.
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && !TextUtils.isEmpty(keyWorldsView.getText().toString())) {
                searchButtonProcess(keyWorldsView.getText().toString());
                Utils.hideInputMethod(keyWorldsView);
                consumed = true;
            }
			// Returns true only when it searched, so other keys keep their normal handling.
			return consumed;
		}
	};

	@Override
	public void notifyDrawerState(boolean isOpened) {
		// Only opening the drawer triggers a refresh, and no new message is sent while one is
		// already queued.
		if(isOpened) {
			if(!mUpdateUserCenterHandler.hasMessages(REQUEST_UPDATE_USERINFO)) {
				mUpdateUserCenterHandler.sendEmptyMessage(REQUEST_UPDATE_USERINFO);
			}
		}
	}
	
}
