/*
 * Starts Baidu turn-by-turn navigation between two points passed in the launching intent. onCreate
 * reads the coordinates and title from the intent. A missing title triggers a reverse geocode,
 * whose result fills in the title and target before postInitNav runs; a present title goes
 * straight to postInitNav. postInitNav checks external storage and, after a short delay,
 * initialises the navigation engine. On success, doNavigate converts both points from BD-09 to
 * GCJ-02, builds route nodes and launches route planning, and DemoRoutePlanListener then opens the
 * guide activity and finishes this one. The get-key action sends a Volley request instead.
 */
package com.melvilia.pokebao.navigate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.Gps;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.PositionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigateActivity extends Activity implements
		OnGetGeoCoderResultListener {

	private static final String TAG = NavigateActivity.class.getSimpleName();
	/**
	 * Both coordinate extras are double arrays with latitude at index 0 and longitude at index 1.
	 */
	public static final String EXTRA_LATLNG = "EXTRA_LATLNG";
	public static final String EXTRA_TARGET_LATLNG = "EXTRA_TARGET_LATLNG";
	public static final String EXTRA_TARGET_TITLE = "EXTRA_TARGET_TITLE";
	public static final String ACTION_START_NAVIGATE = "com.melvilia.pokebao.navigate";
	public static final String ACTION_START_GET_KEY_NAVIGATE = "com.melvilia.pokebao.navigateaftergetkey";
	private static final String APP_FOLDER_NAME = "com.melvilia.pokebao";

	private double[] mLatLng;
	private double[] mTargetLatLng;
	private String mTargetTitle;
	private String mAction;
	private String mSDCardPath;
	/**
	 * Created while the activity is constructed, so it posts work to the main thread. The engine
	 * callbacks use it to run toasts and doNavigate there.
	 */
	private Handler mHandler = new Handler();
	String authinfo = null;
	private GeoCoder mGeoCoder;

	/**
	 * The system properties override these base addresses; otherwise the second argument is used
	 * as the default.
	 */
	private static final String URI_GET_KEY = System.getProperty("pokebao.smskey", "http://smskey.example") + "/getsmskey.php";
	private static final String URI_CONVERT_GEO = System.getProperty("baidu.api", "http://api.map.baidu.com") + "/geoconv/v1";

	/**
	 * The two intent factories differ only in the action. onCreate uses that action to choose
	 * between the get-key flow and the navigation flow.
	 */
	public static Intent getNavigationIntent(double[] src, double[] dest,
			String destTitle) {
		Intent i = new Intent(ACTION_START_NAVIGATE);
		i.putExtra(EXTRA_LATLNG, src);
		i.putExtra(EXTRA_TARGET_LATLNG, dest);
		i.putExtra(EXTRA_TARGET_TITLE, destTitle);
		return i;
	}

	public static Intent getNavigationWithGetKeyIntent(double[] src,
			double[] dest, String destTitle) {
		Intent i = new Intent(ACTION_START_GET_KEY_NAVIGATE);
		i.putExtra(EXTRA_LATLNG, src);
		i.putExtra(EXTRA_TARGET_LATLNG, dest);
		i.putExtra(EXTRA_TARGET_TITLE, destTitle);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigate_activity);

		initFromIntent();
		// initFromIntent may call finish(), which does not stop onCreate. Without this check, the
		// code below would dereference null coordinates.
		if (isFinishing()) {
			return;
		}

		if (!TextUtils.isEmpty(mAction)
				&& ACTION_START_GET_KEY_NAVIGATE.equals(mAction)) {
			getKey();
		} else {
			if (TextUtils.isEmpty(mTargetTitle)) {
				// One GeoCoder is reused for the activity. Its result arrives asynchronously in
				// onGetReverseGeoCodeResult, which continues with postInitNav.
				if (mGeoCoder == null) {
					mGeoCoder = GeoCoder.newInstance();
				}
				ReverseGeoCodeOption reverseOption = new ReverseGeoCodeOption();
				reverseOption.location(new com.baidu.mapapi.model.LatLng(
						mTargetLatLng[0], mTargetLatLng[1]));
				mGeoCoder.setOnGetGeoCodeResultListener(this);
				mGeoCoder.reverseGeoCode(reverseOption);
			} else {
				postInitNav();
			}

		}

	}

	private void getKey() {
		VolleyController vc = VolleyController.getInstance(this);
		JsonObjectRequest request = new JsonObjectRequest(URI_GET_KEY, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a failed request is handled here; it marks the activity's result as
						// cancelled for the caller.
						setResult(RESULT_CANCELED);

					}
				});

		vc.getRequestQueue().add(request);
	}

	private void postInitNav() {
		// The engine is set up only when the app folder on external storage is available;
		// otherwise nothing further happens.
		if (initDirs()) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					initNavi();
				}
			}, 300);
		}
	}

	public void doNavigate() {

		// Stops with a toast if the engine has not finished initialising.
		if (!BaiduNaviManager.isNaviInited()) {

			Toast.makeText(this, "Error loading", Toast.LENGTH_SHORT).show();

			return;
		}

			// Incoming coordinates are treated as BD-09 and converted to GCJ-02, the coordinate
			// type both route nodes declare. The node constructor takes longitude before latitude.
			Gps gpsFrom = PositionUtil.bd09_To_Gcj02(mLatLng[0], mLatLng[1]);
			Gps gpsTo = PositionUtil.bd09_To_Gcj02(mTargetLatLng[0],
					mTargetLatLng[1]);

			BNRoutePlanNode sNode = new BNRoutePlanNode(gpsFrom.getWgLon(),
					gpsFrom.getWgLat(), "当前位置", null,
					BNRoutePlanNode.CoordinateType.GCJ02);

			// When no title is set, the destination node gets a fixed default label.
			BNRoutePlanNode eNode = new BNRoutePlanNode(gpsTo.getWgLon(),
					gpsTo.getWgLat(), mTargetTitle == null ? "指定位置"
							: mTargetTitle, null,
					BNRoutePlanNode.CoordinateType.GCJ02);

			if (sNode == null || eNode == null) {
				return;
			}

			// The route list must hold the start node first, then the destination.
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);

			BaiduNaviManager.getInstance().launchNavigator(this, list, 1, true, 
			new DemoRoutePlanListener(sNode)); 

	}

	public void initFromIntent() {
		Intent i = getIntent();

		if (i != null) {
			mLatLng = i.getDoubleArrayExtra(EXTRA_LATLNG);
			mTargetLatLng = i.getDoubleArrayExtra(EXTRA_TARGET_LATLNG);
			mTargetTitle = i.getStringExtra(EXTRA_TARGET_TITLE);
			mAction = i.getAction();
			// If either coordinate array is missing, the activity cancels and finishes. If the
			// intent itself is null, all fields stay null.
			if (mLatLng == null || mTargetLatLng == null) {
				Toast.makeText(this, "获取坐标错误", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}

	}

	private String getSdcardDir() {
		// Returns null when external storage is not mounted, which makes initDirs return false.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	private boolean initDirs() {
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null) {
			return false;
		}

		// The same storage root and folder name are passed to the engine in initNavi.
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists()) {
			// Only an exception from mkdir makes this method return false.
			try {
				f.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	private void initNavi() {
		// The engine looks for its native libraries in a BaiduNaviSDK_SO folder under the external
		// storage root.
		BaiduNaviManager.getInstance().setNativeLibraryPath(
				mSDCardPath + "/BaiduNaviSDK_SO");
		BaiduNaviManager.getInstance().init(NavigateActivity.this,
				mSDCardPath, APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						if (0 == status) {
							// authinfo is a field, so the posted toast shows the message held when
							// the runnable runs, not when it was posted.
							authinfo = "key校验成功!";
						} else {
							authinfo = "key校验失败, " + msg;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(NavigateActivity.this,
											authinfo, Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					public void initSuccess() {

						// doNavigate is reached only through this success callback and runs on the
						// main thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								doNavigate();
							}
						});

					}

					public void initStart() {

					}

					public void initFailed() {
						Toast.makeText(NavigateActivity.this, "百度导航引擎初始化失败",
								Toast.LENGTH_SHORT).show();
					}

				}, null);

	}

	/**
	 * Every method here is a no-op, and the two that must return a value return 0.
	 */
	private BNOuterTTSPlayerCallback mTTSCallback = new BNOuterTTSPlayerCallback() {

		@Override
		public void stopTTS() {

		}

		@Override
		public void resumeTTS() {

		}

		@Override
		public void releaseTTSPlayer() {

		}

		@Override
		public int playTTSText(String speech, int bPreempt) {
			return 0;
		}

		@Override
		public void phoneHangUp() {

		}

		@Override
		public void phoneCalling() {

		}

		@Override
		public void pauseTTS() {

		}

		@Override
		public void initTTSPlayer() {

		}

		@Override
		public int getTTSState() {
			return 0;
		}
	};

	public static final String ROUTE_PLAN_NODE = "routePlanNode";

	/**
	 * Keeps the start node so it can be handed to the guide activity as a serializable extra.
	 */
	public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(NavigateActivity.this,
					BNDemoGuideActivity.class);
			// FLAG_ACTIVITY_FORWARD_RESULT passes the guide activity's result on to whoever
			// started this activity for a result, because this activity finishes right away.
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			Bundle bundle = new Bundle();
			bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
			intent.putExtras(bundle);
			startActivity(intent);

			finish();
		}

		@Override
		public void onRoutePlanFailed() {

		}

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// The geocoded location replaces the target coordinates only when it is present. The title
		// is the name of the first POI, or "Unknown" when the result has no POIs.
		LatLng address = result.getLocation();
		String title = null;
		if (result.getPoiList() != null && result.getPoiList().size() > 0) {
			PoiInfo info = result.getPoiList().get(0);
			title = info.name;
		} else {
			title = "Unknown";
		}

		mTargetTitle = title;
		if (address != null) {
			mTargetLatLng = new double[] { address.latitude, address.longitude };
		}
		postInitNav();
	}

	private void prepareForPoint() {
		// Both points go into one conversion request, separated by a semicolon. The result array
		// is therefore read by position: index 0 for the start and index 1 for the target.
		String url = URI_CONVERT_GEO + "/?coords=" + mLatLng[0] + ","
				+ mLatLng[1] + ";" + mTargetLatLng[0] + "," + mTargetLatLng[1]
				+ "&from=5&to=5&ak=YOUR_BAIDU_AK";
		JsonObjectRequest jRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(TAG, response.toString());
						if (response != null) {
							try {
								int status = response.getInt("status");
								if (status == 0) {
									JSONArray jsonArray = response
											.getJSONArray("result");
									JSONObject src = (JSONObject) jsonArray
											.get(0);

									JSONObject dest = (JSONObject) jsonArray
											.get(1);

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed conversion request marks the activity's result as cancelled.
						NavigateActivity.this.setResult(RESULT_CANCELED);
					}
				});

		VolleyController.getInstance(this).getRequestQueue().add(jRequest);
	}

}
