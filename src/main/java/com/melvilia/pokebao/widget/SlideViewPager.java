/*
 * Turns a ViewPager into a side drawer whose pages are the pager's own inflated child views: page
 * 0 is the main content and page 1 is the drawer, about 78% of the width wide. Touch interception
 * is limited to swipes that start near the right edge or happen while the drawer is open, and
 * setScanScroll can turn it off entirely. On each page change the listener is told whether the
 * drawer is open, and only the selected page's views are left enabled. The page transformer keeps
 * the content page in place and fades it as the drawer slides over, and updateUserInfo fills in
 * the balance and order text views found after inflation.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvilia.pokebao.R;

public class SlideViewPager extends ViewPager {
	/**
	 * Index of the content page; any other current item counts as the drawer being open.
	 */
	private final int DRAWER_CLOSE = 0;
	
	private TextView mBalance;
	private TextView mVoucher;
	private TextView mOrderNumber;

	private DrawerStateListener mDrawerStateListener;
	
	private boolean mCanScroll = true;
	
	private float mLastX;
	/**
	 * Last selected page, so the listener fires only when the position actually changes; it starts
	 * at the content page.
	 */
	private int mPrePageSelected = 0; 

	public SlideViewPager(Context context) {
		this(context, null);
	}

	/**
	 * Besides setting the flag, this hides the drawer_center view while scrolling is disabled.
	 */
	public void setScanScroll(boolean isCanScroll){
		this.mCanScroll = isCanScroll;
		View center = this.findViewById(R.id.drawer_center);
		if(center!=null){
			center.setVisibility(this.mCanScroll?View.VISIBLE:View.GONE);
		}
	}
	
	public boolean checkCanScroll(){
		return this.mCanScroll;
	}
	
	public SlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The adapter serves this view's own children, which are only added during inflation, so
		// onFinishInflate refreshes it once they exist.
		setAdapter(mStaticPagerAdapter);
		setBackgroundColor(getResources().getColor(android.R.color.white));
		setOnPageChangeListener(mOnPageChangeListener);
		setPageMargin(getResources()
				.getDimensionPixelSize(R.dimen.pad_page_margin));
		setPageTransformer(false, mPageTransformer);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mBalance = (TextView) findViewById(R.id.drawer_charge_balance);
		mOrderNumber = (TextView) findViewById(R.id.drawer_order_num);

		// Refreshes the page count now that the layout's children are attached; this is skipped if
		// another adapter has replaced this one.
		if (getAdapter() == mStaticPagerAdapter) {
			mStaticPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// The down position is kept for the whole gesture, so later move events are judged by
			// where the gesture began.
			mLastX = event.getRawX();
		}

		// Only intercept swipes starting near the right edge, or while the drawer is open.
		return mCanScroll && (mLastX > getWidth() - 25 || isDrawerOpen()) ? super
				.onInterceptTouchEvent(event) : false;
	}

	private final PagerAdapter mStaticPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			// Each child of the pager is one page, in layout order.
			return getChildCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the existing child instead of creating a view, and isViewFromObject then
			// matches it by identity.
			return getChildAt(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			removeViewAt(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// The drawer page covers only part of the width.
		@Override
		public float getPageWidth(int position) {
			// On a 720 px wide pager the drawer page is 560 px wide.
			return (position == 1) ? .7777778f : 1f;
		}
	};

	public boolean isDrawerOpen() {
		return DRAWER_CLOSE != getCurrentItem();
	}

	public void CloseDrawer() {
		setCurrentItem(DRAWER_CLOSE);
	}

	public void setDrawerStateListener(DrawerStateListener drawerStateListener) {
		this.mDrawerStateListener = drawerStateListener;
	}

	public interface DrawerStateListener {
		void notifyDrawerState(boolean state);
	}

	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		// Only leaf views are changed; ViewGroups keep their own enabled state while all their
		// descendants are set.
		private void recursivelySetEnabled(View v, boolean enable) {
			if (v instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); ++i) {
					recursivelySetEnabled(vg.getChildAt(i), enable);
				}
			} else {
				v.setEnabled(enable);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (null != mDrawerStateListener
					&& mPrePageSelected != position) {
				// Passes true for any page other than the content page.
				mDrawerStateListener.notifyDrawerState(DRAWER_CLOSE != position);				
			}
			mPrePageSelected = position;

			// Only the views of the selected page stay enabled.
			if (getAdapter() == mStaticPagerAdapter) {
				for (int i = 0; i < getChildCount(); ++i) {
					recursivelySetEnabled(getChildAt(i), i == position);
				}
			}
		}
	};

	private final ViewPager.PageTransformer mPageTransformer = new ViewPager.PageTransformer() {
		@Override
		public void transformPage(View page, float position) {
			if (position < 0) {
				// A negative position means the page lies left of the current one, and shifting it
				// right by the same fraction of the width cancels the scroll so it stays put. At
				// -0.4 the page moves 0.4 of the width and its alpha is 0.6; from -0.5 on, alpha
				// stays at 0.5.
				page.setTranslationX(getWidth() * -position);
				page.setAlpha(Math.max(1 + position, 0.5f));
			} else {
				// Pages at or right of the current one scroll normally at full opacity, which
				// undoes any earlier shift.
				page.setTranslationX(0);
				page.setAlpha(1);
			}
		}
	};

	/**
	 * mBalance and mOrderNumber are only looked up in onFinishInflate, so this must not be called
	 * before inflation has finished.
	 */
	public void updateUserInfo(float chargeBalance, String orderNum) {
		// Truncates toward zero to whole cents: 12.349 becomes 1234 and then 12.34.
		float cents = (int)(chargeBalance*100);
		float balance = cents/100;
		
		if(balance == 0){
			mBalance.setText("0.0\uffe5");
		}else {
			mBalance.setText(balance + "\uffe5");
		}
		// An order number that is null or "0" after trimming shows the placeholder string instead.
		if (orderNum != null && !"0".equals(orderNum.trim())) {
			mOrderNumber.setText(orderNum.trim());
		} else {
			mOrderNumber.setText(getContext().getResources().getString(
					R.string.drawer_order_list_no));
		}
	}
}
