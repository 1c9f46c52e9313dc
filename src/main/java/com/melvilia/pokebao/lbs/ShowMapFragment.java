/*
 * Shows a Baidu map, centred on a saved city position, where the user taps a plain point or a
 * point of interest to pick a location. onCreate initialises the map SDK before onCreateView
 * inflates the map. Each tap stores the position in mLocation and shows a popup drawn from
 * mPopButton. Tapping that popup sends the position, plus the POI name if there is one, to the
 * registered listener and pops the fragment back stack.
 */
package com.melvilia.pokebao.lbs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;

public class ShowMapFragment extends Fragment {

	public final static String TAG = ShowMapFragment.class.getSimpleName();
	/**
	 * The popup click handlers read this field when they are clicked instead of capturing it, so
	 * they report whatever position the latest tap stored.
	 */
	private LatLng mLocation;
	private MapView mMapView;
	/**
	 * Created at the end of onCreateView. The tap handlers only run after the view has been
	 * returned, so the button is already set when they snapshot it into a bitmap.
	 */
	private Button mPopButton;

	public interface OnMapPostionSelectedListener {
		public void onMapPostionSelected(LatLng location, String addr);
	}

	private OnMapPostionSelectedListener mListener;

	public void setOnMapPostionSelectedListener(
			OnMapPostionSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK must be initialised with the application context before onCreateView inflates
		// the layout that holds the MapView.
		SDKInitializer.initialize(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.lbs_showmaplayout, null);

		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		BaiduMap map = mMapView.getMap();

		map.setMyLocationEnabled(true);
		// Expects at least three entries, with latitude at index 1 and longitude at index 2, both
		// parsable as doubles. A null result leaves the map at its default view with no location
		// marker.
		String[] strLatLng = DefaultSharePreference.getInstance(getActivity())
				.getCityInfo();
		if (strLatLng != null) {
			double lat = Double.parseDouble(strLatLng[1]);
			double lng = Double.parseDouble(strLatLng[2]);

			MyLocationData locData = new MyLocationData.Builder()
					.direction(100)
					.latitude(lat).longitude(lng).build();

			map.setMyLocationData(locData);

			MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
					new LatLng(lat, lng), 16f);
			map.animateMapStatus(update);
		}

		map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				mLocation = poi.getPosition();
				final String address = poi.getName();
				// The popup is a bitmap snapshot of mPopButton, anchored at the POI with a
				// vertical offset of 135.
				InfoWindow window = new InfoWindow(BitmapDescriptorFactory
						.fromView(mPopButton), mLocation, 135,
						new InfoWindow.OnInfoWindowClickListener() {

							@Override
							public void onInfoWindowClick() {
								
								if (mListener != null) {
									mListener.onMapPostionSelected(mLocation,
											address);
								}
								FragmentManager fragmentMgr = getFragmentManager();
								// getFragmentManager returns null once the fragment is detached,
								// so the pop is skipped in that case.
								if (fragmentMgr != null) {
									fragmentMgr.popBackStack();
								}

							}
						});

				mMapView.getMap().showInfoWindow(window);
				return true;

			}

			@Override
			public void onMapClick(LatLng location) {
				mLocation = location;
				InfoWindow window = new InfoWindow(BitmapDescriptorFactory
						.fromView(mPopButton), mLocation, 90,
						new InfoWindow.OnInfoWindowClickListener() {

							@Override
							public void onInfoWindowClick() {
								if (mListener != null) {
									mListener.onMapPostionSelected(mLocation,
											null);
								}
								getFragmentManager().popBackStack();
							}
						});

				mMapView.getMap().showInfoWindow(window);

			}
		});

		mPopButton = new Button(getActivity());
		mPopButton.setBackgroundResource(R.drawable.popup_revert);
		mPopButton.setText(getResources().getString(R.string.lbs_selected));

		return layout;
	}

	

}
