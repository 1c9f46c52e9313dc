package com.melvilia.pokebao.navigate;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.melvilia.pokebao.R;

/**
 * 导航引导页
 */
public class BNDemoGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_route_guide);
		setContentView(BNRouteGuideManager.getInstance().onCreate(this));
	}

	@Override
	protected void onDestroy() {
		BNRouteGuideManager.getInstance().onDestroy();
		super.onDestroy();
	}
}
