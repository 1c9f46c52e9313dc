/*
 * A LinearLayout whose onTouchEvent lets the base class handle each touch and then always reports
 * it as consumed, so those touches are not passed on to parent views.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PopupLinearLayout extends LinearLayout {
	public PopupLinearLayout(Context context) {
		super(context);
	}

	public PopupLinearLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 消费所有触摸事件
		super.onTouchEvent(event);
		return true;
	}

}
