package com.melvilia.pokebao.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.melvilia.pokebao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 停车类型开关: 每个子视图是一页, 点击或左右滑动选择一页
 */
public class SlideButton extends LinearLayout {

    public interface OnScrollListener {
        void onViewScrollFinished(int currentPage);

        void onScroll(int scrollX);

        void onViewSelected(int page);
    }

    private final List<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();
    private final int mTouchSlop;
    private int mPageWidth;
    private int mCurrentPage;
    private float mDownX;
    private boolean mIsSliding;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_melvilia_pokebao_widget_SlideButton);
        mPageWidth = a.getDimensionPixelSize(R.styleable.com_melvilia_pokebao_widget_SlideButton_pageWidth, 0);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mListeners.add(listener);
    }

    public void setCurrentPage(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == page);
        }
        if (page != mCurrentPage) {
            mCurrentPage = page;
            for (OnScrollListener listener : new ArrayList<OnScrollListener>(mListeners)) {
                listener.onViewScrollFinished(page);
                listener.onViewSelected(page);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(mCurrentPage).setSelected(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mIsSliding = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mIsSliding = Math.abs(event.getX() - mDownX) > mTouchSlop;
        }
        return mIsSliding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int dx = (int) (event.getX() - mDownX);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (OnScrollListener listener : mListeners) {
                listener.onScroll(dx);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > mPageWidth / 2) {
            setCurrentPage(dx > 0 ? 1 : 0);
        }
        return true;
    }
}
