/*
 * Shows a Baidu map with the device position, parking markers, one user-chosen location marker and
 * POI search results, and turns taps on them into popups, navigation or the status bar. Parking
 * data travels inside each marker's extra Bundle: addMapMarks and updateMapPositionWithMarker
 * write it, and the marker click listener rebuilds a SearchInfoBase from it to decide what to
 * show. Map taps, POI taps and reverse-geocode results all move the single mSelectedMarker, while
 * mSelectedPark holds the highlight drawn over the last tapped parking marker. onCreate must build
 * the icons before onActivityCreated and onResume install the listeners that use them, and
 * onDestroy recycles those icons. mAnimateLoc links requestLocate and doLocate to
 * onReceiveLocation, so the camera animates only once per location request.
 */
package com.melvilia.pokebao.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.melvilia.pokebao.MainActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.navigate.NavigateActivity;
import com.melvilia.pokebao.searchparks.SearchInfoBase;
import com.melvilia.pokebao.searchparks.SearchInfoJson;
import com.melvilia.pokebao.searchparks.SearchInfoSpecificJSON;
import com.melvilia.pokebao.searchparks.SearchSPNearbyActivity;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.widget.StatusBarView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Works as the geocoder's result listener and as a cloud search listener; the four cloud and
 * geocode callbacks below are left empty apart from reverse geocoding.
 */
public class PokeFragment extends AbstractMapFragments implements OnGetGeoCoderResultListener, CloudListener {
	/**
	 * Request code passed to startActivityForResult on the host activity when navigation starts
	 * from the selected-location popup.
	 */
	private static final int REQUEST_NAVIGATE = 0;
	private static final int REQUEST_SHOWSPLIST = 1;

	private static final String TAG = PokeFragment.class.getSimpleName();

	/**
	 * Icon drawn for the device position in every MyLocationConfiguration this class sets.
	 */
	private BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.car_location);

	/**
	 * Compared with the requested mode in doLocate and requestLocate, so the map configuration is
	 * rebuilt only when the mode actually changes.
	 */
	private MyLocationConfiguration.LocationMode mCurrentMode;
	private int mCurrentModeIndex;

	/**
	 * Icons for public parking, private parking, the selected-park highlight and the chosen
	 * location; created in onCreate and recycled in onDestroy.
	 */
	BitmapDescriptor mPublicMarker;
	BitmapDescriptor mPrivateMarker;
	BitmapDescriptor mSelectedParkIcon;
	BitmapDescriptor mSelectLocationIcon;
	/**
	 * The one chosen-location marker; each path that places a new one removes the old overlay
	 * first, so at most one is on the map.
	 */
	private Marker mSelectedMarker;
	/**
	 * Highlight overlay drawn on top of the parking marker the user last tapped; replaced, never
	 * stacked.
	 */
	private Marker mSelectedPark;
	/**
	 * Overlay of the latest POI search; the marker click listener gives it the first chance to
	 * handle a tap.
	 */
	private PoiOverlay mPoiOverlay;
	/**
	 * Non-null only while this class has a popup open, which lets hideInfoWindow skip the map call
	 * otherwise.
	 */
	private InfoWindow mInfoWindow;
	private String mCurCity;

	AtomicBoolean mLoadPicDone = new AtomicBoolean(false);

	private BDLocation mCurLocation;

	private PoiInfo mSelectedPoi;
	GeoCoder mGeoCoder;
	/**
	 * True means the next valid fix in onReceiveLocation animates the camera; it starts true so
	 * the first fix centres the map.
	 */
	private boolean mAnimateLoc = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The icons are built here, before onActivityCreated and onResume install listeners that
		// draw with them.
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mCurrentModeIndex = 0;
		mPublicMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		mSelectedParkIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding_selected);
		mSelectLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.parks_targets);
		mPrivateMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_specific);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed by updateMapPositionWithMarker when selected is true; its answers arrive in
		// onGetReverseGeoCodeResult.
		mGeoCoder = GeoCoder.newInstance();
		mGeoCoder.setOnGetGeoCodeResultListener(this);

		mBaiduMap.setMyLocationEnabled(true);
		mMapView.showZoomControls(false);
		registerForContextMenu(mMapView);

		// 设置当前位置
		double[] latlng = mActivity.getController().getLatLng();
		// Seeds the blue dot with the controller's last known fix (latlng[0] latitude, latlng[1]
		// longitude) so something shows before onReceiveLocation first fires; the direction is
		// fixed at 100.
		MyLocationData locData = new MyLocationData.Builder().accuracy(mActivity.getController().getRadius()).direction(100).latitude(latlng[0]).longitude(latlng[1]).build();
		mBaiduMap.setMyLocationData(locData);

		// NORMAL mode with the direction arrow disabled; doLocate and requestLocate later rebuild
		// this with direction enabled.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, mCurrentMarker));
		// 点击事件复位
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onMarkerClick(final Marker marker) {
				LogUtils.d(TAG, "PokeFragment onMarkerClick");
				// A marker that belongs to the POI overlay is handled there, and the tap goes no
				// further.
				if (mPoiOverlay != null && mPoiOverlay.onMarkerClick(marker)) {
					return true;
				}
				hideInfoWindow();
				boolean isParkChanged = true;
				// A second tap on the chosen-location marker opens a navigate popup instead of
				// treating it as a parking marker.
				if (mSelectedMarker == marker) {
					Button button = new Button(getActivity());
					button.setBackgroundResource(R.drawable.popup_revert);
					button.setText(getActivity().getString(R.string.park_popupwindow_navigate));

					InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick() {
							if (mActivity != null && !mActivity.isFinishing()) {
								mBaiduMap.hideInfoWindow();
								LatLng ll = marker.getPosition();

								// The route runs from the controller's current fix to the tapped
								// marker's position.
								Intent intent = NavigateActivity.getNavigationIntent(mActivity.getController().getLatLng(), new double[] { ll.latitude, ll.longitude }, null);
								mActivity.startActivityForResult(intent, REQUEST_NAVIGATE);
							}
						}
					};
					// The popup is drawn 90 pixels above the marker.
					mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), mSelectedMarker.getPosition(), 90, listener);

					mBaiduMap.showInfoWindow(mInfoWindow);
					isParkChanged = false;
				} else {
					SearchInfoBase si = null;
					Bundle extraData = marker.getExtraInfo();
					// The string "true" under "parkings_type" selects SearchInfoJson; any other
					// value, a missing key or a null bundle falls through to
					// SearchInfoSpecificJSON.
					if (extraData != null && Boolean.valueOf(extraData.getString("parkings_type"))) {
						si = new SearchInfoJson(extraData);
					} else {
						si = new SearchInfoSpecificJSON(extraData);
					}
					// si is always assigned above, so the choice rests on getParkingsType(): true
					// shows the popup list with this one entry, false highlights the marker and
					// opens the nearby search with its address and id.
					if (si != null && si.getParkingsType()) {
						// show popup window
						ArrayList<SearchInfoBase> popDatas = new ArrayList<SearchInfoBase>();
						popDatas.add(si);
						((MainActivity) getActivity()).showPopupWindow(popDatas, false);

						// Remove the old highlight before adding the new one so only one park
						// stays highlighted.
						if (mSelectedPark != null) {
							mSelectedPark.remove();
							mSelectedPark = null;
						}
						OverlayOptions ooA = new MarkerOptions().position(marker.getPosition()).icon(mSelectedParkIcon).zIndex(9).draggable(true);
						mSelectedPark = (Marker) (mBaiduMap.addOverlay(ooA));
						// The highlight carries the same data, so tapping it rebuilds the same
						// SearchInfoBase.
						mSelectedPark.setExtraInfo(si.toBundle());
					} else if (si != null && !si.getParkingsType()) {
						if (mSelectedPark != null) {
							mSelectedPark.remove();
							mSelectedPark = null;
						}
						OverlayOptions ooA = new MarkerOptions().position(marker.getPosition()).icon(mSelectedParkIcon).zIndex(9).draggable(true);
						mSelectedPark = (Marker) (mBaiduMap.addOverlay(ooA));
						mSelectedPark.setExtraInfo(si.toBundle());
						startActivity(SearchSPNearbyActivity.getIntent(getActivity(), si.getAddress(), si.getId()));
					} else if (mSelectedPark != null) {
						mSelectedPark.remove();
						mSelectedPark = null;
					}
				}
				// True after a parking tap, false after the navigate popup was shown.
				return isParkChanged;
			}
		});
		LogUtils.d(TAG, "Poke onActivityCreated demo " + mBaiduMap.hashCode());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add("Test");
	}

	/**
	 * Switches the location display mode only when it differs, then always asks for a new fix and
	 * rearms the camera animation; for example doLocate(COMPASS) while in NORMAL rebuilds the
	 * configuration, and a second doLocate(COMPASS) only requests a fix.
	 */
	public void doLocate(MyLocationConfiguration.LocationMode mode) {
		if (mCurrentMode != mode) {
			switch (mode) {
			case NORMAL:
				mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
				break;
			case COMPASS:
				mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
				break;
			case FOLLOWING:
				mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
				break;
			default:
				break;
			}
		}
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.getController().requestLocation();
			mAnimateLoc = true;
		}
	}

	@Override
	public void requestLocate() {
		if (mActivity != null && !mActivity.isFinishing()) {
			LogUtils.d(TAG, "PokeFragment request Locate");
			mActivity.getController().requestLocation();
			mAnimateLoc = true;

			// The references are only dropped, because mBaiduMap.clear() below removes every
			// overlay, these included.
			if (mSelectedMarker != null) {
				mSelectedMarker = null;
			}
			if (mSelectedPark != null) {
				mSelectedPark = null;
			}
			// getLocMode always returns NORMAL, so this only resets a mode changed earlier by
			// doLocate, e.g. COMPASS back to NORMAL.
			MyLocationConfiguration.LocationMode mode = getLocMode();
			if (mCurrentMode != mode) {
				switch (mode) {
				case NORMAL:
					mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
					mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
					break;
				case COMPASS:
					mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
					mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
					break;
				case FOLLOWING:
					mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
					mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
					break;
				default:
					break;
				}
			}
			// Clearing also removes parking markers and any POI overlay, so callers must add
			// markers again after locating.
			mBaiduMap.clear();
		}
	}

	private MyLocationConfiguration.LocationMode getLocMode() {
		return MyLocationConfiguration.LocationMode.NORMAL;
	}

	public void queryPokes() {

	}

	@Override
	public void handleGetPoiResult(PoiResult result) {
		// A null result and "not found" both end with the no-results toast.
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(getActivity(), "未找到结果", Toast.LENGTH_LONG).show();
			return;
		}

		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			if (mBaiduMap == null) {
				LogUtils.d(TAG, "onGetPointResult map is null");
				return;
			}

			// Old overlays are wiped before the new results are drawn; keeping the overlay in
			// mPoiOverlay lets marker taps reach it.
			mBaiduMap.clear();
			PoiOverlay overlay = new MyPoiOverlay(mBaiduMap);
			mPoiOverlay = overlay;

			overlay.setData(result);
			overlay.addToMap();
			overlay.zoomToSpan();

			return;
		}
		// When the keyword matches only in other cities, the toast lists them; two suggested
		// cities A and B give "在A,B,找到结果", trailing comma included. Other error codes show
		// nothing.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

			// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
			String strInfo = "在";
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			Toast.makeText(getActivity(), strInfo, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * POI overlay whose tap handler records the tapped entry in mSelectedPoi and fills the status
	 * bar with its name, address and location, taken by index from getAllPoi().
	 */
	private class MyPoiOverlay extends PoiOverlay {

		public MyPoiOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index) {
			LogUtils.d(TAG, "MyPoiOverlay/onPoiClicked");
			super.onPoiClick(index);
			PoiInfo poi = getPoiResult().getAllPoi().get(index);
			mSelectedPoi = poi;
			updateStatusBar(poi.name, poi.address, poi.location);
			return true;
		}
	}

	@Override
	public void onCityUpdated(String city) {

		mCurCity = city;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		// Fixes that arrive while the fragment is not resumed are dropped, and mAnimateLoc stays
		// set, so the first fix after resuming still animates.
		if (location == null || mBaiduMap == null || !this.isResumed()) {
			return;
		}
		MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
		mBaiduMap.setMyLocationData(locData);
		// Only a finite, positive longitude counts; any fix with longitude 0 or below never moves
		// the camera and never cancels the REQUEST_LOCATE loading state.
		if (!Double.isInfinite(location.getLongitude()) && location.getLongitude() > 0 && mAnimateLoc) {
			mAnimateLoc = false;
			// 只在首次定位后动画移动到当前位置
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16f);
			mBaiduMap.animateMapStatus(u);
			LogUtils.d(TAG, "PokeFragment location " + location.getLongitude() + location.getCity());

			mActivity.cancelLoadingState(MainActivity.LoadingState.REQUEST_LOCATE);
		}
	}

	@Override
	public void onReceivePoi(BDLocation result) {

		LogUtils.d(TAG, getClass().getSimpleName() + " onReceivePoi " + result.getAddrStr());
	}

	@Override
	public void handleGetPoiDetailResult(PoiDetailResult result) {
		super.handleGetPoiDetailResult(result);

		LogUtils.d(TAG, getClass().getSimpleName() + " handleGetPoiDetailResult " + result.getName());
		if (mActivity != null && !mActivity.isFinishing()) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(mActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onGetSearchResult(CloudSearchResult result, int arg1) {

	}

	@Override
	public void onGetDetailSearchResult(DetailSearchResult arg0, int arg1) {

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

		// Answers the reverse geocode started by updateMapPositionWithMarker; a result without a
		// location changes nothing.
		LogUtils.d(TAG, "onGetReverseGeoCodeResult " + (mSelectedMarker == null ? null : mSelectedMarker.getPosition()) + " | " + result.getLocation());
		String name = null, address = null;
		LatLng update = result.getLocation();
		if (update == null) {
			return;
		}

		// The first nearby POI supplies both name and address; with no POIs only the formatted
		// address is used and the title stays null.
		if (result.getPoiList() != null && result.getPoiList().size() > 0) {
			PoiInfo poi = result.getPoiList().get(0);
			name = poi.name;
			address = poi.address;
		} else {
			address = result.getAddress();
		}
		OverlayOptions ooA = new MarkerOptions().position(update).icon(mSelectLocationIcon).zIndex(9).draggable(true);
		if (mSelectedMarker != null) {
			mSelectedMarker.remove();
			mSelectedMarker = null;
		}
		// The marker is placed at the location the geocoder returned, replacing the one placed
		// before the request.
		mSelectedMarker = (Marker) (mBaiduMap.addOverlay(ooA));
		updateStatusBar(name, address, update);
	}

	public void doSearchCloud(LatLng latLng) {

	}

	@Override
	public void onResume() {
		super.onResume();

		// The listeners are set on every resume, and each call replaces the previous ones.
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(final LatLng latLng) {
				// A long press opens a "reset map" popup at the pressed point, drawn with a y
				// offset of -47.
				Button button = new Button(getActivity());
				button.setBackgroundResource(R.drawable.popup);
				button.setText(getActivity().getString(R.string.pop_reset_map));

				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick() {
						// Clearing removes every overlay, so the chosen-location marker is drawn
						// again at its old position to keep the selection.
						mBaiduMap.clear();
						if (mSelectedMarker != null) {
							OverlayOptions ooA = new MarkerOptions().position(mSelectedMarker.getPosition()).icon(mSelectLocationIcon).zIndex(9).draggable(true);
							mSelectedMarker = (Marker) (mBaiduMap.addOverlay(ooA));
						}
						mBaiduMap.hideInfoWindow();
					}
				};
				mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), latLng, -47, listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
			}
		});
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng latLng) {
				LogUtils.d(TAG, "onMapClick Poke");
				// A plain map tap closes any popup and moves the chosen-location marker to the tap
				// point, without a reverse geocode.
				hideInfoWindow();
				final OverlayOptions ooA = new MarkerOptions().position(latLng).icon(mSelectLocationIcon).zIndex(9).draggable(true);
				if (mSelectedMarker != null) {
					mSelectedMarker.remove();
					mSelectedMarker = null;
				}
				mSelectedMarker = (Marker) (mBaiduMap.addOverlay(ooA));
			}

			@Override
			public boolean onMapPoiClick(final MapPoi mapPoi) {
				LogUtils.d(TAG, "onMapPoiClick Poke");
				if (mSelectedMarker != null) {
					mSelectedMarker.remove();
					mSelectedMarker = null;
				}
				final OverlayOptions ooA = new MarkerOptions().position(mapPoi.getPosition()).icon(mSelectLocationIcon).zIndex(9).draggable(true);
				mSelectedMarker = (Marker) (mBaiduMap.addOverlay(ooA));
				hideInfoWindow();
				// Returns false after moving the marker to the map POI.
				return false;
			}
		});
	}

	/**
	 * Removes the chosen-location marker if there is one; true tells the caller that the key press
	 * was used.
	 */
	public boolean onBackKeyPressed() {
		boolean ret = false;
		if (mSelectedMarker != null) {
			mSelectedMarker.remove();
			mSelectedMarker = null;
			ret = true;
		}
		return ret;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Picks the icon from getParkingsType() and stores si.toBundle() on each marker, which the
	 * marker click listener later reads back. When the map is null nothing is drawn.
	 */
	public void addMapMarks(Collection<SearchInfoBase> datas) {

		if (mBaiduMap == null) {
			LogUtils.d(TAG, "onGetPointResult map is null");
		} else {
			Iterator<SearchInfoBase> it = datas.iterator();
			SearchInfoBase si;
			OverlayOptions ooA;

			while (it.hasNext()) {
				si = it.next();
				if (si.getParkingsType()) {
					ooA = new MarkerOptions().position(si.getLatLong()).icon(mPublicMarker).zIndex(9).draggable(true);
				} else {
					ooA = new MarkerOptions().position(si.getLatLong()).icon(mPrivateMarker).zIndex(9).draggable(true);
				}
				Marker marker = (Marker) mBaiduMap.addOverlay(ooA);
				marker.setExtraInfo(si.toBundle());
			}
		}
	}

	public void updateMapPosition(LatLng ll) {
		if (mBaiduMap != null) {
			// Pans to the point without changing the zoom.
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);

		}
	}

	/***
	 * 刷新地图上的标识位置
	 * @param ll 更新之后的位置
	 */
	public void updateMapPositionWithMarker(final LatLng ll, final boolean selected) {
		if (mBaiduMap != null) {

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The map is checked again because the runnable runs later, on the UI thread.
					if (mBaiduMap != null) {
						OverlayOptions ooA = null;
						if (selected) {
							if (mSelectedMarker != null) {
								mSelectedMarker.remove();
								mSelectedMarker = null;
							}
							ooA = new MarkerOptions().position(ll).icon(mSelectLocationIcon).zIndex(9).draggable(true);

							mSelectedMarker = (Marker) mBaiduMap.addOverlay(ooA);
							mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
						} else {
							ooA = new MarkerOptions().position(ll).icon(mPublicMarker).zIndex(9).draggable(true);
							mBaiduMap.addOverlay(ooA);
						}

					}
				}
			});

		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Frees the four icons built in onCreate and nulls them.
		mPublicMarker.recycle();
		mSelectedParkIcon.recycle();
		mSelectLocationIcon.recycle();
		mPrivateMarker.recycle();
		mPublicMarker = null;
		mSelectedParkIcon = null;
		mSelectLocationIcon = null;
		mPrivateMarker = null;
	}

	/**
	 * Pans to the parking location; when selected, the park highlight is replaced, otherwise a
	 * public-parking icon is added. Both markers get si.toBundle(), so tapping them works like
	 * tapping markers from addMapMarks.
	 */
	public void updateMapPositionWithMarker(final SearchInfoBase si, final boolean selected) {
		if (mBaiduMap != null) {
			final LatLng ll = si.getLatLong();

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mBaiduMap != null) {
						OverlayOptions ooA = null;
						if (selected) {
							ooA = new MarkerOptions().position(ll).icon(mSelectedParkIcon).zIndex(9).draggable(true);
						} else {
							ooA = new MarkerOptions().position(ll).icon(mPublicMarker).zIndex(9).draggable(true);
						}
						if (selected) {
							if (mSelectedPark != null) {
								mSelectedPark.remove();
								mSelectedPark = null;
							}
							mSelectedPark = (Marker) (mBaiduMap.addOverlay(ooA));
							mSelectedPark.setExtraInfo(si.toBundle());
						} else {
							Marker m = (Marker) (mBaiduMap.addOverlay(ooA));
							m.setExtraInfo(si.toBundle());
						}
					}
				}
			});

		}

	}

	/**
	 * Fills the controller's status bar and makes it visible; title and description may be null
	 * when reverse geocoding found no POI.
	 */
	private void updateStatusBar(String title, String description, LatLng ll) {
		StatusBarView statusBar = mActivity.getController().getStatusBar();
		statusBar.updateTitle(title);
		statusBar.updateDescription(description);
		statusBar.updateLatLng(ll);
		statusBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void requestLocation() {

	}

	@Override
	public void updateSearchKey(String str) {

	}

	public Marker getSelectedMarker() {
		return mSelectedMarker;
	}

	/**
	 * Removes the parking highlight, if any, and forgets it.
	 */
	public void hideSelectedPark() {
		if (mSelectedPark != null) {
			mSelectedPark.remove();
			mSelectedPark = null;
		}
	}

	/**
	 * Only hides the map popup when this class opened one, and clears the reference so later calls
	 * do nothing.
	 */
	private void hideInfoWindow() {

		if (mInfoWindow != null) {
			mBaiduMap.hideInfoWindow();
			mInfoWindow = null;
		}
	}

	@Override
	public void resetMapView() {
		super.resetMapView();

	}
}
