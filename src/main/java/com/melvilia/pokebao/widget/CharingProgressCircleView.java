/*
 * Draws a circular ring that fills with elapsed charging seconds and shows the formatted time in
 * its centre, with an optional cost line under it. updateTotalTime stores the count and calls
 * initMaxCount to pick the ring's full-circle scale (hour, day, week, month or year), then asks
 * for a redraw. onDraw formats the time to suit that scale, turns count/scale into a sweep angle,
 * and draws the text and then the arc. The cost text comes from the callback set with
 * setCalCulateListener, which is called with the current seconds on each draw. All sizes and
 * positions depend on mWidth and mHeight, which are set only in onMeasure.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melvilia.pokebao.utils.LogUtils;

import java.util.Locale;

/**
 * 显示充电时间与对应费用
 */
public class CharingProgressCircleView extends View {


    private static final String TAG = "ProgressView";

    /**
     * Durations in seconds. Each one is both an upper limit in initMaxCount and a divisor in
     * onDraw's formats. MONTH_TIME is four weeks (4 × 604800).
     */
    private static final long MIN_TIME = 60;
    private static final long HOUR_TIME = 3600;
    private static final long DAY_TIME = 86400;
    private static final long WEEK_TIME = 604800;
    private static final long MONTH_TIME = 2419200;
    private static final long YEAR_TIME = 31536000;

    private static final int DEFAULT_FEE = 2;

    private Paint mPaint;
    private Paint mTextPaint;
    /**
     * Seconds that one full turn of the ring stands for. It is always one of HOUR_TIME, DAY_TIME,
     * WEEK_TIME, MONTH_TIME or YEAR_TIME, so onDraw's switch always matches a case.
     */
    private long mMaxCount = DAY_TIME; // 默认一天
    private long mCurrentCount;
    private int mFeeUnit = DEFAULT_FEE;
    private int mWidth;
    private int mHeight;

    private CalculateFeeCallaback mCalculateListener;

    /**
     * Colours for the progress arc's first half, from the top round to the bottom.
     * FAT_CICLE_COLOR2 covers the second half.
     */
    private static final int[] FAT_CICLE_COLOR1 = new int[]{
            Color.rgb(255, 255, 255),
            Color.rgb(250, 222, 153),
            Color.rgb(248, 206, 102),
            Color.rgb(248, 206, 102)};
    private static final int[] FAT_CICLE_COLOR2 = new int[]{
            Color.rgb(243, 173, 0),
            Color.rgb(245, 189, 51),
            Color.rgb(248, 206, 102),
            Color.rgb(248, 206, 102)};
    private static final int SLIM_CICLE_COLOR = Color.rgb(247, 181, 44);
    /**
     * Stop positions for the four colours in each gradient array, so both arrays must keep exactly
     * four entries.
     */
    private static final float[] SECTION_PERCENTS = new float[]{0.0f, 0.5f, 0.8f, 1.0f};

    public final static int DRAW_TIME_AND_COST = 1;
    public final static int DRAW_TIME = 1 << 1;

    public CharingProgressCircleView(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CharingProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CharingProgressCircleView(Context context) {
        this(context, null);
    }

    public interface Listener {
        void notifyTimeUpdate(float time);
    }

    /**
     * Negative values and values equal to the current count are ignored, so they cause no rescale
     * and no redraw.
     */
    public void updateTotalTime(long timeInSecs) {
        if (timeInSecs >= 0 && timeInSecs != mCurrentCount) {
            mCurrentCount = timeInSecs;
            initMaxCount();
            invalidate();
        }
    }

    /**
     * Picks the smallest scale the count is still below; for example 5400 s is at least 3600 but
     * below 86400, so the ring shows a day. At a year or more, none of the branches match and the
     * previous scale is kept.
     */
    private void initMaxCount() {
        if (mCurrentCount < HOUR_TIME) {
            mMaxCount = HOUR_TIME;
        } else if (mCurrentCount < DAY_TIME) {
            mMaxCount = DAY_TIME;
        } else if (mCurrentCount < WEEK_TIME) {
            mMaxCount = WEEK_TIME;
        } else if (mCurrentCount < MONTH_TIME) {
            mMaxCount = MONTH_TIME;
        } else if (mCurrentCount < YEAR_TIME) {
            mMaxCount = YEAR_TIME;
        }
    }

    public interface CalculateFeeCallaback {
        String calculate(long current);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initPaint();
        String timeStr = null;
        // The long constants are cast to int for the switch; every one of them fits in an int.
        switch ((int) mMaxCount) {
            case (int) DAY_TIME:
                // Day scale shows hours:minutes, e.g. 5400 s gives 5400/3600 = 1 and
                // (5400%3600)/60 = 30, so "01:30".
                timeStr = String.format(Locale.ENGLISH, "%02d:%02d", mCurrentCount / HOUR_TIME, (mCurrentCount % HOUR_TIME) / MIN_TIME);
                break;
            case (int) YEAR_TIME:
                timeStr = String.format(Locale.ENGLISH, "%02d月%02d周", mCurrentCount / MONTH_TIME, (mCurrentCount % MONTH_TIME) / WEEK_TIME);
                break;
            case (int) MONTH_TIME:
                timeStr = String.format(Locale.ENGLISH, "%02d周%02d天", mCurrentCount / WEEK_TIME, (mCurrentCount % WEEK_TIME) / DAY_TIME);
                break;
            case (int) WEEK_TIME:
                timeStr = String.format(Locale.ENGLISH, "%02d天%02d小时", mCurrentCount / DAY_TIME, (mCurrentCount % DAY_TIME) / HOUR_TIME);
                break;
            case (int) HOUR_TIME:
                // Hour scale shows minutes:seconds instead, e.g. 125 s gives "02:05".
                timeStr = String.format(Locale.ENGLISH, "%02d:%02d", mCurrentCount / MIN_TIME, (mCurrentCount % MIN_TIME));
                break;
        }
        // The sweep angle in degrees is computed in float, e.g. 5400 s on the day scale gives 360
        // × 5400 / 86400 = 22.5.
        float section = 360.0f * mCurrentCount / mMaxCount;
        LogUtils.d(TAG, "onDraw section " + section + " /current:" + mCurrentCount + " /Max:" + mMaxCount);
        // 画点文本
        drawTimeAndCost(canvas, timeStr);
        // 画园弧
        drawCicle(canvas, section);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mTextPaint = new Paint();
    }

    /**
     * The time is drawn with its baseline at the vertical centre, at a quarter of the width. The
     * cost line is drawn half a line-height lower at a tenth of the width. Both are centred
     * horizontally by the CENTER alignment set in initPaint.
     */
    private void drawTimeAndCost(Canvas canvas, String timeStr) {
        mTextPaint.setTextSize(mWidth / 4);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Line height from the top of the tallest glyph to the bottom of descenders, measured at
        // the time text size.
        float h = fm.descent - fm.top;
        canvas.drawText(timeStr, mWidth / 2, mHeight / 2, mTextPaint);
        // Without a callback, or when it returns an empty string, only the time is drawn.
        if (mCalculateListener != null) {
            String costStr = mCalculateListener.calculate(mCurrentCount);
            if (!TextUtils.isEmpty(costStr)) {
                mTextPaint.setTextSize(mWidth / 10);
                canvas.drawText(costStr, mWidth / 2, mHeight / 2 + h / 2, mTextPaint);
            }
        }
    }

    private void drawTime(Canvas canvas, String timeStr) {
        mTextPaint.setTextSize(mWidth / 5);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float h = fm.descent - fm.top;
        float r = fm.ascent;
        canvas.drawText(timeStr, mWidth / 2, mHeight / 2 + h / 3, mTextPaint);
        float timeLen = mTextPaint.measureText(timeStr);
        mTextPaint.setTextSize(mWidth / 12);
        canvas.drawText("小时", mWidth / 2 + timeLen / 1.5f, mHeight / 2 + h / 3, mTextPaint);
        String dummyString = "共计";
        canvas.drawText(dummyString, mWidth / 2 - mTextPaint.measureText(dummyString), mHeight / 2 - h / 3, mTextPaint);

    }

    private void drawCicle(Canvas canvas, float section) {
        LogUtils.d(TAG, "drawCicle " + section);
        // The ring is inset 20 px on every side so the 40 px round-capped stroke stays inside the
        // view.
        RectF rectBlackBg = new RectF(20, 20, mWidth - 20, mHeight - 20);
        // The shader must be cleared because the previous draw left a gradient on mPaint, which
        // would override the plain background colour.
        mPaint.setShader(null);
        // 画背景
        mPaint.setStrokeWidth(8);
        mPaint.setColor(SLIM_CICLE_COLOR);
        canvas.drawArc(rectBlackBg, 0, 360, false, mPaint);
        mPaint.setStrokeWidth(40);
        // With no progress, a white dot is drawn at the top of the ring where the arc would start.
        // It is round because of the stroke cap set in initPaint.
        if (section == 0) {
            mPaint.setColor(Color.WHITE);
            canvas.drawPoint(mWidth / 2, 20, mPaint);
        }

        // Angles start at 270, the top of the ring, and sweep clockwise. Up to 180 degrees, a
        // single arc with the first gradient covers the right half.
        if (section < 180) {
            LinearGradient fatShader1 = new LinearGradient(mWidth / 2, 0, mWidth,
                    mHeight, FAT_CICLE_COLOR1, SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(fatShader1);
            canvas.drawArc(rectBlackBg, 270, section, false, mPaint);
        } else {
            // Past half way, the right half is drawn in full with the first gradient. The rest
            // starts at 90, the bottom of the ring, with a vertical gradient in the second
            // colours.
            LinearGradient fatShader1 = new LinearGradient(mWidth / 2, 0, mWidth,
                    mHeight, FAT_CICLE_COLOR1, SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(fatShader1);
            canvas.drawArc(rectBlackBg, 270, 180, false, mPaint);
            LinearGradient fatShader2 = new LinearGradient(0, 0, 0, mHeight,
                    FAT_CICLE_COLOR2, SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(fatShader2);
            canvas.drawArc(rectBlackBg, 90, section - 180, false, mPaint);
        }

    }

    /**
     * This runs at the start of each onDraw and resets stroke width and text size. Values changed
     * by the previous draw therefore do not carry over.
     */
    private void initPaint() {
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(4);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(50);
        mTextPaint.setColor(Color.WHITE);
    }

    /**
     * 计算费用
     */
    private String calculateCost(float countInSecs) {
        float fee = countInSecs * mFeeUnit / 2 / HOUR_TIME;
        int last = (int) (countInSecs * mFeeUnit / 2 / HOUR_TIME);
        int next1 = (int) ((countInSecs + HOUR_TIME / 2 - 1) * mFeeUnit / 2 / HOUR_TIME);
        int next2 = (int) ((countInSecs + HOUR_TIME - 1) * mFeeUnit / 2 / HOUR_TIME);
        if (last < next1) {
            fee = (countInSecs + HOUR_TIME / 2 - 1) * mFeeUnit / HOUR_TIME;
        } else if (last < next2) {
            fee = (countInSecs + HOUR_TIME - 1) * mFeeUnit / HOUR_TIME;
        }
        return String.format("￥%.2f", fee);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        } else {
            mWidth = 0;
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(mWidth, heightSize) : mWidth;
        } else {
            mHeight = heightSize;
        }

        setMeasuredDimension(mWidth, mHeight);
        Log.d(TAG, "<onMeasure> mWidth:" + mWidth + ",mHeight:" + mHeight);
    }

    /**
     * 更新计费标准
     */
    public void updateFeeUnit(int feeUnit) {
        mFeeUnit = feeUnit;
    }

    /**
     * The callback is called on every redraw; passing null removes the cost line.
     */
    public void setCalCulateListener(CalculateFeeCallaback callback) {
        mCalculateListener = callback;
    }

}
