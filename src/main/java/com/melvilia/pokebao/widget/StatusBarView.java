/*
 * Shows a title and description for a chosen map point, with one button that runs a cloud search
 * around that point and one that starts navigation to it. The point and the owning activity are
 * passed in through updateLatLng and updateActivity. Both buttons do nothing while no point is
 * set, but once a point is set the activity must also be set before either button is clicked.
 * Every touch is reported as handled by this bar.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.AbstractActivity;
import com.melvilia.pokebao.MainActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.navigate.NavigateActivity;

public class StatusBarView extends LinearLayout {

	private TextView mTitle;
	private TextView mDescription;

	private View mDoPark;
	private View mDoNavigate;

	private LatLng mLatLng;
	private AbstractActivity mActivity;

	public StatusBarView(Context context) {
		super(context);
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTitle = (TextView) findViewById(R.id.status_info_title);
		mDescription = (TextView) findViewById(R.id.status_info_description);
		mDoPark = findViewById(R.id.search_poke);
		if (null != mDoPark) {
			mDoPark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mLatLng) {

						mActivity.doSearchCloud(mLatLng);
					}
				}
			});
		}
		mDoNavigate = findViewById(R.id.navigate_to);
		if (null != mDoNavigate) {
			mDoNavigate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Navigation runs from the controller's current position to the stored point
					// and uses the title text as the destination name; a null intent means nothing
					// is started.
					if (null != mLatLng) {
						// 导航
						Intent intent = NavigateActivity.getNavigationIntent(
								mActivity.getController().getLatLng(),
								new double[] { mLatLng.latitude,
										mLatLng.longitude }, mTitle.getText()
										.toString());
						if (null != intent) {
							mActivity.startActivityForResult(intent, MainActivity.REQUEST_NAVIGATE_CODE);
						}
					}
				}
			});
		}
	}

	public void updateTitle(String title) {
		mTitle.setText(title);
	}

	public void updateDescription(String title) {
		mDescription.setText(title);
	}

	public void updateLatLng(LatLng ll) {
		mLatLng = ll;
	}

	public void updateActivity(AbstractActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children still receive the event, but returning true reports it as handled whatever they
		// did, so it is not passed to views behind the bar.
		super.dispatchTouchEvent(ev);
		return true;
	}
}
