/*
 * Shows POI search results in a list and, over it, a panel that mixes saved search history with
 * live suggestion keys. LoadHistoryData reads history off the UI thread into mHistoryData; the
 * suggestion adapter is rebuilt from that history plus suggestion keys and filtered by mSearchKey.
 * Tapping a panel entry asks the host activity to search, and tapping a result passes its location
 * to the registered OnNotifyPoiLatLngListener. Views are built in onCreateView and adapters and
 * loader in onActivityCreated, so most public methods assume both have run.
 */
package com.melvilia.pokebao.lbs;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.melvilia.pokebao.AbstractActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PoiResultsFragment extends Fragment implements MapListener {
	private static final String TAG = PoiResultsFragment.class.getSimpleName();
	private AbstractActivity mBaseActivity;
	/**
	 * Holds history entries followed by suggestion keys; its filter narrows what is displayed to
	 * entries matching mSearchKey.
	 */
	private ArrayAdapter<String> mHistoryWSuggestAdapter;

	private ListView mList;
	private SearchPoisAdapter mPoisAdapter;
	private ListView mHistoryList;
	private View mHistoryListContainer;
	private View mHistoryListHeaderView;
	private View mClearHistoryFooterView;
	private ProgressBar mLoadingBar;
	private OnNotifyPoiLatLngListener mPoiNotify;
	/**
	 * Replaced with a new instance for each reload, because an AsyncTask can be executed only
	 * once.
	 */
	private LoadHistoryData mHistoryDataloader;
	/**
	 * Newest search first, since updateHistoryData puts it at index 0; replaced wholesale when a
	 * load finishes.
	 */
	private ArrayList<String> mHistoryData = new ArrayList<String>();
	/**
	 * An empty key means no filtering.
	 */
	private String mSearchKey = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.poi_result_fragment, null);
		mList = (ListView) parent.findViewById(R.id.pois_list);
		mLoadingBar = (ProgressBar) parent.findViewById(R.id.loading);
		mHistoryListContainer = parent.findViewById(R.id.pois_search_suggest);
		mHistoryList = (ListView) parent.findViewById(R.id.pois_history_list);
		// Footer and header are inflated once and then attached to or detached from the history
		// list as history and suggestion loading change.
		mClearHistoryFooterView = inflater.inflate(R.layout.search_pois_suggest_footer_view, null);
		mHistoryListHeaderView = inflater.inflate(R.layout.search_pois_suggest_header_view, null);
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBaseActivity = (AbstractActivity) getActivity();

		mHistoryWSuggestAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_pois_suggest_list_item,
				R.id.data_item);
		mClearHistoryFooterView.findViewById(R.id.search_suggest_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearHistory();
			}
		});
		mHistoryList.setAdapter(mHistoryWSuggestAdapter);
		mHistoryList.setDivider(getResources().getDrawable(R.drawable.search_pois_suggest_divider));
		mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.d(TAG, "onItemClicked " + position);
				// The footer row is added without data, so a tap on it returns null here and
				// starts no search.
				if (parent.getItemAtPosition(position) != null) {
					String search = parent.getItemAtPosition(position).toString();
					// The search runs in the city held by the host activity's controller.
					mBaseActivity.doSearchPoi(search, mBaseActivity.getController().getCity());
					updateHistoryListVisibility(false);
					Utils.hideInputMethod(view);
				}

			}
		});

		mPoisAdapter = new SearchPoisAdapter(getActivity());
		mList.setAdapter(mPoisAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because mPoisAdapter stores only PoiInfo, and the results list
				// has no header, so the position maps straight to the data.
				PoiInfo poi = (PoiInfo) parent.getItemAtPosition(position);
				if (mPoiNotify != null) {
					mPoiNotify.notifyPoiLatLng(poi.location);
				}
			}
		});
		mHistoryDataloader = new LoadHistoryData();
		mHistoryDataloader.execute(getActivity());

	}

	public void setOnNotifyPoiLatLngListener(OnNotifyPoiLatLngListener listner) {
		this.mPoiNotify = listner;
	}

	public interface OnNotifyPoiLatLngListener {
		public void notifyPoiLatLng(LatLng latLng);
	}

	/**
	 * Writes an empty history to preferences, then restarts the loader so mHistoryData and the
	 * footer reflect it; the reload happens only if a loader already exists.
	 */
	private void clearHistory() {
		DefaultSharePreference.getInstance(getActivity()).updateSearchHistoryData("");
		if (mHistoryDataloader != null) {
			// A cancelled AsyncTask skips onPostExecute, so a load still in flight cannot
			// overwrite the cleared history.
			mHistoryDataloader.cancel(true);
			mHistoryDataloader = new LoadHistoryData();
			mHistoryDataloader.execute(getActivity());
		}
	}

	public void showLoading(boolean show) {
		if (show) {
			mLoadingBar.setVisibility(View.VISIBLE);
			// The suggestion panel is hidden while results are loading.
			updateHistoryListVisibility(false);
		} else {
			mLoadingBar.setVisibility(View.GONE);
		}
	}

	public void showSuggestLoading(boolean show) {
		if (mHistoryList != null) {
			if (show) {
				// The count checks keep the header from being added twice or removed when it is
				// not attached.
				if (mHistoryList.getHeaderViewsCount() == 0) {
					mHistoryList.addHeaderView(mHistoryListHeaderView, null, false);
				}
			} else {
				if(mHistoryList.getHeaderViewsCount() > 0){
					mHistoryList.removeHeaderView(mHistoryListHeaderView);
				}
			}
		}
	}

	/**
	 * Rebuilds the panel as history first, then each non-null suggestion key, then filters by the
	 * current key; a null result or suggestion list leaves it unchanged. Example: history [mall],
	 * keys [mall A, null, park] give mall, mall A, park before filtering. Change notification is
	 * off during the rebuild so the list is not refreshed on every add.
	 */
	public void updateAdapter(SuggestionResult res) {
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		mHistoryWSuggestAdapter.setNotifyOnChange(false);
		mHistoryWSuggestAdapter.clear();

		mHistoryWSuggestAdapter.addAll(mHistoryData);
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			if (info.key != null) {
				mHistoryWSuggestAdapter.add(info.key);
			}
		}
		mHistoryWSuggestAdapter.setNotifyOnChange(true);
		mHistoryWSuggestAdapter.getFilter().filter(mSearchKey);
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

	}

	@Override
	public void handleGetPoiDetailResult(PoiDetailResult poiDetailResult) {
	}

	@Override
	public void requestLocation() {
	}

	@Override
	public void resetMapView() {
	}

	@Override
	public void onCityUpdated(String city) {
	}

	@Override
	public void requestLocate() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mPoisAdapter == null) {
			// restored hidden before its views are set up
			return;
		}
		// On hiding, the results and search key are dropped and the panel goes back to history
		// only.
		if (hidden) {
			mPoisAdapter.clear();
			mHistoryWSuggestAdapter.clear();
			mSearchKey = "";
			mHistoryWSuggestAdapter.addAll(mHistoryData);
		} else {
			// On showing, the clear footer and the panel appear only when there is history to
			// show.
			if (mHistoryData.size() > 0) {
				if (mHistoryList.getFooterViewsCount() == 0) {
					mHistoryList.addFooterView(mClearHistoryFooterView);
				}
				updateHistoryListVisibility(true);
			} else {
				if (mHistoryList.getFooterViewsCount() != 0) {
					mHistoryList.removeFooterView(mClearHistoryFooterView);
				}
				updateHistoryListVisibility(false);
			}
			mPoisAdapter.notifyDataSetChanged();
			// An empty filter shows every entry again.
			mHistoryWSuggestAdapter.getFilter().filter("");
			mHistoryWSuggestAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads only when the current loader was cancelled; a loader that is running or finished
		// is kept.
		if (mHistoryDataloader.isCancelled()) {
			LogUtils.d(TAG, "History Loader started onStart");
			mHistoryDataloader = new LoadHistoryData();
			mHistoryDataloader.execute(getActivity());
		}
	}

	@Override
	public void handleGetPoiResult(PoiResult result) {
		LogUtils.d(TAG, "handleGetPoiResult " + result);
		// Old results are cleared first, so the list ends up empty on a not-found result as well.
		mPoisAdapter.clear();
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(getActivity(), "未找到结果", Toast.LENGTH_LONG).show();
			return;
		}
		updateHistoryListVisibility(false);
		// Only NO_ERROR fills the list; any other error code leaves it empty.
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<PoiInfo> dataList = result.getAllPoi();
			mPoisAdapter.addAll(dataList);

		}

		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
			String strInfo = "在";
			// Example: suggested cities A and B give "在A,B,找到结果", keeping the comma after the last
			// city.
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			Toast.makeText(getActivity(), strInfo, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void updateSearchKey(String key) {
		// A null or empty key is ignored, so the filter and panel stay as they are; the key is
		// stored only once the adapter exists, but the panel is shown regardless.
		if (!TextUtils.isEmpty(key)) {
			if (mHistoryWSuggestAdapter != null) {
				mSearchKey = key;
				mHistoryWSuggestAdapter.getFilter().filter(key);
			}
			updateHistoryListVisibility(true);
		}
	}

	/**
	 * With history loaded, appends the history and then the collection to whatever the adapter
	 * already holds; otherwise starts a loader that adds the collection once the history arrives.
	 */
	public void refreshHistoryWSuggestData(Collection<String> collection) {
		if (mHistoryData == null) {
			// if history not loaded yet
			if(mHistoryDataloader == null){
				mHistoryDataloader = new LoadHistoryData();
				mHistoryDataloader.addAfterLoaded = collection;
				mHistoryDataloader.execute(getActivity());
			}else{
				// A loader that is still running is left alone and does not receive this
				// collection.
				if(mHistoryDataloader.isCancelled()){
					mHistoryDataloader = new LoadHistoryData();
					mHistoryDataloader.addAfterLoaded = collection;
					mHistoryDataloader.execute(getActivity());
				}
			}
		} else {
			mHistoryWSuggestAdapter.setNotifyOnChange(false);
			mHistoryWSuggestAdapter.addAll(mHistoryData);
			mHistoryWSuggestAdapter.addAll(collection);
			if (!TextUtils.isEmpty(mSearchKey)) {
				mHistoryWSuggestAdapter.getFilter().filter(mSearchKey);
			}
			mHistoryWSuggestAdapter.setNotifyOnChange(true);
			mHistoryWSuggestAdapter.notifyDataSetChanged();
		}
	}

	public void updateHistoryListVisibility(boolean visible) {
		if (visible) {
			mHistoryListContainer.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the panel's layout space, unlike GONE.
			mHistoryListContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns to an empty result list and a history-only panel with no key, with the panel hidden.
	 */
	public void resetSearchContent() {
		mPoisAdapter.clear();
		mHistoryWSuggestAdapter.clear();
		mSearchKey = "";
		mHistoryWSuggestAdapter.getFilter().filter("");
		mHistoryWSuggestAdapter.addAll(mHistoryData);
		updateHistoryListVisibility(false);
	}

	/**
	 * Persists the search, then moves it to the front of the in-memory history. Example: [a, b, c]
	 * with search b becomes [b, a, c]. The adapter is not touched and only picks up the change on
	 * its next rebuild.
	 */
	public void updateHistoryData(String search) {
		DefaultSharePreference.getInstance(getActivity()).updateSearchHistoryAdd(search);
		ArrayList<String> newData = new ArrayList<String>();
		newData.add(search);
		// remove drops only the first equal entry.
		if(mHistoryData.contains(search)){
			mHistoryData.remove(search);
		}
		newData.addAll(mHistoryData);
		mHistoryData = newData;
	}

	/**
	 * Reads stored history on a background thread, then applies it to the footer, mHistoryData and
	 * the adapter on the UI thread.
	 */
	private class LoadHistoryData extends AsyncTask<Context, Void, ArrayList<String>> {
		/**
		 * When set, the loaded history and these keys are both appended to the adapter after the
		 * load finishes.
		 */
		public Collection<String> addAfterLoaded;

		@Override
		protected ArrayList<String> doInBackground(Context... params) {
			// params[0] must be a Context; every execute call here passes getActivity().
			DefaultSharePreference df = DefaultSharePreference.getInstance(params[0]);
			return df.loadSearchHistoryData();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// The fragment may have been detached during the load, and its views must not be
			// touched then.
			if (!isAdded()) {
				return;
			}
			// The result must be non-null, as its size is read here.
			if(result.size()>0){
				if (mHistoryList.getFooterViewsCount() == 0) {
					mHistoryList.addFooterView(mClearHistoryFooterView);
				}
			}else{
				if (mHistoryList.getFooterViewsCount() > 0) {
					mHistoryList.removeFooterView(mClearHistoryFooterView);
				}
			}

			mHistoryData = result;
			if (addAfterLoaded != null) {
				// add history/suggest search keys add into the suggest list
				mHistoryWSuggestAdapter.setNotifyOnChange(false);
				mHistoryWSuggestAdapter.addAll(mHistoryData);
				mHistoryWSuggestAdapter.addAll(addAfterLoaded);
				mHistoryWSuggestAdapter.setNotifyOnChange(true);
				mHistoryWSuggestAdapter.notifyDataSetChanged();

			} else {
				// With no extra keys, an empty history hides the panel, and a non-empty one is
				// appended to the adapter.
				if (mHistoryData.size() == 0) {
					updateHistoryListVisibility(false);
				}else{
					mHistoryWSuggestAdapter.addAll(mHistoryData);
				}
			}
		}

	}
}
