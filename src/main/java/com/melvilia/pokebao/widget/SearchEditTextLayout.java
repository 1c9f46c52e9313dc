package com.melvilia.pokebao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvilia.pokebao.R;

/**
 * 标题栏的搜索框: 收起时是一个入口, 展开后可以输入
 */
public class SearchEditTextLayout extends FrameLayout {

    public interface Callback {
        void onSearchViewClicked();

        void onBackButtonClicked();
    }

    private Callback mCallback;
    private OnKeyListener mPreImeKeyListener;
    private View mCollapsed;
    private View mExpanded;
    private EditText mSearchView;
    private boolean mIsExpanded;

    public SearchEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setPreImeKeyListener(OnKeyListener listener) {
        mPreImeKeyListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCollapsed = findViewById(R.id.search_box_collapsed);
        mExpanded = findViewById(R.id.search_box_expanded);
        mSearchView = (EditText) findViewById(R.id.search_view);
        mCollapsed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSearchViewClicked();
                }
            }
        });
        findViewById(R.id.search_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onBackButtonClicked();
                }
            }
        });
        findViewById(R.id.search_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setText(null);
            }
        });
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mPreImeKeyListener != null && mPreImeKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void expand(boolean animate, boolean requestFocus) {
        mCollapsed.setVisibility(GONE);
        mExpanded.setVisibility(VISIBLE);
        mIsExpanded = true;
        if (requestFocus) {
            mSearchView.requestFocus();
        }
    }

    public void collapse(boolean animate) {
        mExpanded.setVisibility(GONE);
        mCollapsed.setVisibility(VISIBLE);
        mIsExpanded = false;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }
}
