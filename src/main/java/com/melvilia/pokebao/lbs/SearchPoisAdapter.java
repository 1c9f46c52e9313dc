/*
 * Backs the POI results list with an in-memory list of PoiInfo, showing each entry's name and
 * address in a row. clear, add and addAll change the list under mLock and notify the list view at
 * once, and getView reuses recycled rows.
 */
package com.melvilia.pokebao.lbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.mapapi.search.core.PoiInfo;
import com.melvilia.pokebao.R;

import java.util.ArrayList;
import java.util.Collection;

public class SearchPoisAdapter extends BaseAdapter{

	private Context mContext;
	/**
	 * Package-private, so other classes in this package can change it without the lock or a
	 * notification.
	 */
	ArrayList<PoiInfo> mListData = new ArrayList<PoiInfo>();
	private Object mLock =  new Object();

	public SearchPoisAdapter(Context context) {
		super();
		mContext = context;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchPoisListItem view = null;
		if(convertView == null){
			// The cast requires the root of search_pois_list_item to be a SearchPoisListItem
			// exposing mName and mAddress.
			view = (SearchPoisListItem) LayoutInflater.from(mContext).inflate(R.layout.search_pois_list_item, null);
		}else{
			view = (SearchPoisListItem) convertView;
		}
		PoiInfo poi = mListData.get(position);
		view.mAddress.setText(poi.address);
		view.mName.setText(poi.name);
		return view;
	}

	public void clear() {
		synchronized (mLock) {
			mListData.clear();
			notifyDataSetChanged();
		}
	}

	public void addAll(Collection<PoiInfo> collection) {
		synchronized (mLock) {
			// The collection must be non-null.
			mListData.addAll(collection);
			notifyDataSetChanged();
		}
	}

	public void add(PoiInfo record) {
		synchronized (mLock) {
			mListData.add(record);
			notifyDataSetChanged();
		}
	}

}
