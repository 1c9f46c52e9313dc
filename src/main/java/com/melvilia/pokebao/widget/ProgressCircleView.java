/*
 * Draws a circular progress ring for a count of seconds capped at one day, with the time in its
 * center and, optionally, a cost. Callers push the count through setCurrentCount, which clamps it,
 * notifies the single listener and invalidates the view. onDraw then resets both paints, formats
 * the count as hours and minutes, picks the text layout by the draw type, and sweeps an arc in
 * proportion to count over maximum. onMeasure stores the width and height that every drawing step
 * scales from, so sizes are only valid after a layout pass.
 */
package com.melvilia.pokebao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class ProgressCircleView extends View {

    private static final String TAG = "ProgressView";
    private static final int DAY_TIME = 24 * 3600;
    private static final int HOUR_TIME = 3600;
    /**
     * Gradient stops for the first half of the thick arc, paired one to one with SECTION_PERCENTS,
     * so both arrays must keep the same length.
     */
    private static final int[] FAT_CICLE_COLOR1 = new int[] {
        Color.rgb(255, 255, 255),
        Color.rgb(250, 222, 153),
        Color.rgb(248, 206, 102),
        Color.rgb(248, 206, 102)
    };
    /**
     * Gradient stops for the second half of the arc, from the bottom round to the top.
     */
    private static final int[] FAT_CICLE_COLOR2 = new int[] {
        Color.rgb(243, 173, 0),
        Color.rgb(245, 189, 51),
        Color.rgb(248, 206, 102),
        Color.rgb(248, 206, 102)
    };
    private static final int SLIM_CICLE_COLOR = Color.rgb(247, 181, 44);
    /**
     * Relative positions from 0 to 1 along each gradient line, one per color.
     */
    private static final float[] SECTION_PERCENTS = new float[] {
        0.0F,
        0.5F,
        0.80F,
        1.0F
    };


    /**
     * Values for setDrawType; any other value, including the default 0, draws the ring with no
     * text.
     */
    public static final int DRAW_TIME_AND_COST = 1;
    public static final int DRAW_TIME = 2;
    
    /**
     * Fee per unit used by calculateCost until updateFeeUnit replaces it.
     */
    private static final int DEFAULT_FEE = 2;
    private Paint mPaint;
    private Paint mTextPaint;
    /**
     * Elapsed count in seconds, kept at or below mMaxCount by setCurrentCount.
     */
    private float mCurrentCount;
    private float mMaxCount;
    /**
     * Set in onMeasure and used to scale text sizes, the arc rectangle and the gradient endpoints.
     */
    private int mWidth;
    private int mHeight;
    private Listener mListener;
    private int mDrawType;
    private int mFeeUnit = DEFAULT_FEE;


    public interface Listener {
        void notifyTimeUpdate(float time);
    }

    /**
     * Every constructor ends here, and the maximum is fixed at one day, 86400 seconds, so a full
     * ring means 24 hours.
     */
    public ProgressCircleView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        init(context);
        mMaxCount = DAY_TIME;
    }

    public ProgressCircleView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ProgressCircleView(Context context) {
        this(context, null);
    }

    /**
     * Replaces the listener only when it differs from the current one, and pushes the current
     * count to it at once rather than waiting for the next change.
     */
    public void addListener(Listener l) {
        if (l != null && !l.equals(mListener)) {
            mListener = l;
            mListener.notifyTimeUpdate(mCurrentCount);
        }
    }

    public void removeListener() {
        mListener = null;
    }

    /**
     * Counts above the maximum are clamped first; only a real change notifies the listener with
     * the new value, before the field is updated, and requests a redraw.
     */
    public void setCurrentCount(float currentCount) {
        if (currentCount > mMaxCount) {
            currentCount = mMaxCount;
        }
        if (currentCount != mCurrentCount) {
            if (mListener != null) {
                mListener.notifyTimeUpdate(currentCount);
            }
            mCurrentCount = currentCount;
            invalidate();
        }

    }

    /**
     * No invalidate here, so the new layout shows on the next redraw.
     */
    public void setDrawType(int type) {
        mDrawType = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints are reset every frame because the drawing steps change stroke width, shader and
        // text size.
        initPaint();

        // For 5400 seconds: hours is 1 and minutes (1.5 - 1) * 60 = 30, giving "01:30"; leftover
        // seconds are truncated.
        int hours = (int) (mCurrentCount / HOUR_TIME);
        String formatTime = String.format(Locale.ENGLISH, "%02d:%02d", hours,
                (int) ((mCurrentCount / HOUR_TIME - hours) * 60));

        // Fraction of the maximum; 5400 / 86400 = 0.0625 gives a 22.5 degree arc.
        float section = mCurrentCount / mMaxCount;

        drawText(canvas, formatTime);
        drawCicle(canvas, 360 * section);

    }

    private void init(Context context) {
        mPaint = new Paint();
        mTextPaint = new Paint();
    }

    private void drawText(Canvas canvas, String formatTime) {
        switch (mDrawType) {
            case DRAW_TIME_AND_COST:
                drawTimeAndCost(canvas, formatTime);
                break;
            case DRAW_TIME:
                drawTime(canvas, formatTime);
                break;
            default:
                break;
        }
    }

    /**
     * The time uses a quarter of the width with its baseline at the center; the cost line uses a
     * tenth and sits half a time-line height lower.
     */
    private void drawTimeAndCost(Canvas canvas, String formatTime) {
        mTextPaint.setTextSize(mWidth / 4);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float offsetH = fm.descent - fm.top;
        canvas.drawText(formatTime, mWidth / 2, mHeight / 2, mTextPaint);
        String str = calculateCost(mCurrentCount);
        mTextPaint.setTextSize(mWidth / 10);
        canvas.drawText(str, mWidth / 2, mHeight / 2 + offsetH / 2, mTextPaint);
    }

    /**
     * The time is drawn at a fifth of the width, a third of a line below center; the unit label
     * follows to its right, and the hint label sits left of center a third of a line above, both
     * at a twelfth of the width.
     */
    private void drawTime(Canvas canvas, String formatTime) {
        mTextPaint.setTextSize(mWidth / 5);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float offsetH = fm.descent - fm.top;
        float offsetW = fm.ascent;
        canvas.drawText(formatTime, mWidth / 2, mHeight / 2 + offsetH / 3, mTextPaint);
        float strWidth = mTextPaint.measureText(formatTime);
        mTextPaint.setTextSize(mWidth / 12);
        canvas.drawText("小时", mWidth / 2 + strWidth / 1.5f, mHeight / 2 + offsetH / 3, mTextPaint);
        String hint = "共计";
        canvas.drawText(hint, mWidth / 2 - mTextPaint.measureText(hint), mHeight / 2 - offsetH / 3,
                mTextPaint);
    }

    /**
     * Angles are in degrees clockwise from three o'clock, so a start of 270 is twelve o'clock.
     */
    private void drawCicle(Canvas canvas, float angle) {

        // Inset by 20 pixels so the 40-pixel stroke, centered on the rectangle edge, stays inside
        // the view.
        RectF rectBlackBg = new RectF(20, 20, mWidth - 20, mHeight - 20);
        mPaint.setStrokeWidth(4);
        // Clears the gradient left from the previous frame so the thin full ring uses the plain
        // color.
        mPaint.setShader(null);
        mPaint.setColor(SLIM_CICLE_COLOR);
        canvas.drawArc(rectBlackBg, 0, 360, false, mPaint);
        mPaint.setStrokeWidth(40);
        // Below 180 degrees a single arc from the top uses the first gradient; beyond that, the
        // right half is drawn whole and the rest starts at the bottom with a vertical gradient, so
        // 270 degrees adds a 90-degree arc from six to nine o'clock.
        if (angle < 180) {
            LinearGradient shader1 =  new LinearGradient(mWidth / 2, 0, mWidth, mHeight, FAT_CICLE_COLOR1, 
                    SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(shader1);
            canvas.drawArc(rectBlackBg, 270, angle, false, mPaint);
        } else {
            LinearGradient shader1 =  new LinearGradient(mWidth / 2, 0, mWidth, mHeight, FAT_CICLE_COLOR1, 
                    SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(shader1);
            canvas.drawArc(rectBlackBg, 270, 180, false, mPaint);
            LinearGradient shader2 = new LinearGradient(0, 0, 0, mHeight, FAT_CICLE_COLOR2, 
                    SECTION_PERCENTS, Shader.TileMode.REPEAT);
            mPaint.setShader(shader2);
            canvas.drawArc(rectBlackBg, 90, angle - 180, false, mPaint);
        }
    }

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
     * With fee unit 2 and 5000 seconds: basicCost1 = (int)(10000 / 7200) = 1, basicCost2 =
     * (int)(13598 / 7200) = 1, basicCost3 = (int)(17198 / 7200) = 2, so the second branch gives
     * 17198 / 3600 = 4.777, shown as "￥4.78". When neither rounded count rises, as at 3600
     * seconds, result stays fee times count over 7200, here "￥1.00".
     */
    private String calculateCost(float currentCount) {
        float result = (float) (mFeeUnit * currentCount / 7200);
        int basicCost1 = (int) (mFeeUnit * (currentCount) / 7200);
        int basicCost2 = (int) (mFeeUnit * (currentCount + 30 * 60 - 1) / 7200);
        int basicCost3 = (int) (mFeeUnit * (currentCount + 60 * 60 - 1) / 7200);

        if (basicCost1 < basicCost2) {
            result = (float) (mFeeUnit * (currentCount + 30 * 60 - 1) / 3600);
        } else if (basicCost1 < basicCost3) {
            result = (float) (mFeeUnit * (currentCount + 60 * 60 - 1) / 3600);
        }
        return String.format("￥%.2f", result);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the spec in EXACTLY and AT_MOST modes and is 0 when unspecified; an
        // AT_MOST or UNSPECIFIED height makes the view square up to the limit, so wrap_content in
        // a 1080 by 1920 area measures 1080 by 1080.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (wMode == MeasureSpec.EXACTLY || wMode == MeasureSpec.AT_MOST) {
            mWidth = wSize;
        } else {
            mWidth = 0;
        }
        if (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED) {
            mHeight = hMode == MeasureSpec.AT_MOST ? Math.min(mWidth, hSize) : mWidth;
        } else {
            mHeight = hSize;
        }
        setMeasuredDimension(mWidth, mHeight);
        Log.d(TAG, "<onMeasure> mWidth:" + mWidth + ",mHeight:" + mHeight);
    }

    /**
     * No redraw is requested; the new fee shows in the cost text on the next draw.
     */
    public void updateFeeUnit(int fee) {
        mFeeUnit = fee;
    }

}
