package com.melvilia.pokebao.lbs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvilia.pokebao.R;

/**
 * 搜索结果列表项: 地点名称和地址
 */
public class SearchPoisListItem extends LinearLayout {

	TextView mName;
	TextView mAddress;

	public SearchPoisListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mName = (TextView) findViewById(R.id.search_pois_item_name);
		mAddress = (TextView) findViewById(R.id.search_pois_item_addres);
	}
}
