/*
 * Draws a two-segment toggle from four bitmaps and switches between the segments by tap or
 * horizontal drag, with mSelected true highlighting the left segment. The touch listener installed
 * by the constructors records the press position and tracks the finger while it moves, so onDraw
 * can draw a dragged copy of the other segment's highlighted bitmap under it. On release it
 * decides the new state and tells the listener only if the state changed. The measured size comes
 * entirely from the highlighted bitmaps, so initBitmap must run before measuring or drawing.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melvilia.pokebao.R;

public class SlideActionBar extends View {

    /**
     * True means the left segment is highlighted, false the right.
     */
    private boolean mSelected = true;
    private float mCurX;
    private float mDownX;
    /**
     * True only between a move and the next down, up or cancel; it gates the drag preview in
     * onDraw.
     */
    private boolean mIsSlipping;
    private Bitmap mLeftBitmap;
    private Bitmap mRightBitmap;
    private Bitmap mSelLeftBitmap;
    private Bitmap mSelRightBitmap;
    private OnSelectedChangeListener mNotifySelectedListener;
    /**
     * Set in onMeasure to both highlighted bitmap widths plus MIDDLE_PADDING.
     */
    private int mWidth;
    private float mMoveDistance;
    /**
     * Horizontal gap in pixels between the two segments.
     */
    private static final float MIDDLE_PADDING = 50;
    private Paint mPaint;

    public interface OnSelectedChangeListener {
        void notifySelectedChanged(boolean selected);
    }

    public SlideActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
        initBitmap();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public SlideActionBar(Context context) {
        super(context);
        initListener();
        initBitmap();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener l) {
        mNotifySelectedListener = l;
    }

    /**
     * Changes the state without calling the change listener, unlike a touch.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    public boolean getSelected() {
        return mSelected;
    }

    private void initBitmap() {
        mLeftBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.main_toolbar_poke);
        mSelLeftBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.main_toolbar_poke_pressed);
        mRightBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.main_toolbar_specific);
        mSelRightBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.main_toolbar_specific_pressed);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With two 200-pixel bitmaps mWidth is 450, each half is 200 and the right bitmap starts
        // at 250.
        float drawPicLen = (mWidth - MIDDLE_PADDING) / 2;
        float offsetX = drawPicLen + MIDDLE_PADDING;
        if (mSelected) {
            canvas.drawBitmap(mSelLeftBitmap, 0, 0, mPaint);
            canvas.drawBitmap(mRightBitmap, offsetX, 0, mPaint);
        } else {
            if (mLeftBitmap != null) {
                canvas.drawBitmap(mLeftBitmap, 0, 0, mPaint);
            }
            if (mSelRightBitmap != null) {
                canvas.drawBitmap(mSelRightBitmap, offsetX, 0, mPaint);
            }
        }
        // While dragging, a copy of the segment not yet highlighted follows the finger: with
        // 200-pixel bitmaps and the left selected it shows for x between 200 and 350, and with the
        // right selected for x between 100 and 350.
        if (mIsSlipping) {
            Bitmap toDraw = null;
            if (mSelected) {
                if (mCurX > mSelLeftBitmap.getWidth() && mCurX < mWidth - mSelRightBitmap.getWidth()
                        / 2) {
                    toDraw = mSelRightBitmap;
                }
            } else {
                if (mCurX < (mWidth + MIDDLE_PADDING) / 2 + mSelRightBitmap.getWidth() / 2
                        && mCurX > mSelLeftBitmap.getWidth() / 2) {
                    toDraw = mSelLeftBitmap;
                }
            }
            if (toDraw != null) {

                float drawShadow;
                // Past the right edge the copy is pinned flush right; otherwise it is centered on
                // the finger.
                if (mCurX > mWidth) {
                    drawShadow = mWidth - toDraw.getWidth();
                } else {
                    drawShadow = (mCurX - (toDraw.getWidth() / 2));
                }
                Log.d("KK", "onDraw shadow " + drawShadow);
                canvas.drawBitmap(toDraw, drawShadow, 0, mPaint);

            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's spec does not affect the final size; two 200 by 80 bitmaps give 450 by 80.
        mWidth = (int) (mSelLeftBitmap.getWidth() + MIDDLE_PADDING + mSelRightBitmap.getWidth());
        setMeasuredDimension(mWidth, mSelLeftBitmap.getHeight());
    }

    private void initListener() {

        setOnTouchListener(new OnTouchListener() {
            // Returns true for every event so the view keeps receiving the move and up events of a
            // gesture, and redraws after each one.
            public boolean onTouch(View v, MotionEvent event) {
                boolean originalselected;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsSlipping = false;
                        mDownX = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        mIsSlipping = false;
                        originalselected = mSelected;
                        mCurX = event.getX();
                        mMoveDistance = event.getX() - mDownX;
                        // mWidth / 4 is integer division, so 450 gives 112: a drag of more than
                        // 112 pixels to the right selects the right segment, and one to the left
                        // selects the left, wherever it started.
                        if (mMoveDistance > mWidth / 4) {
                            mSelected = false;
                        } else if (mMoveDistance < mWidth / 4 * -1) {
                            mSelected = true;
                        } else {
                            // Shorter moves count as taps, which flip the state only on the other
                            // segment, past (mWidth + padding) / 2 or before (mWidth - padding) /
                            // 2; taps in the gap change nothing.
                            if (mSelected) {
                                // If current selected is another button
                                if (event.getX() > (mWidth + MIDDLE_PADDING) / 2) {
                                    mSelected = false;
                                }

                            } else {
                                if (event.getX() < (mWidth - MIDDLE_PADDING) / 2 && !mSelected) {
                                    mSelected = true;
                                }

                            }
                        }
                        // Only a real change reaches the listener.
                        if (originalselected != mSelected) {
                            if (mNotifySelectedListener != null) {
                                mNotifySelectedListener.notifySelectedChanged(mSelected);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurX = event.getX();
                        mIsSlipping = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mIsSlipping = false;
                        break;

                }
                invalidate();
                return true;
            }
        });
    }

    /**
     * Passes on View's own state only; no field of this class is added to it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

}
