/*
 * Runs a charging timer in portrait while the screen is visible. A main-thread Handler counts
 * while the activity is resumed, stops on pause, and feeds the running total to a
 * ProgressCircleView drawn in time-and-cost mode. Because onResume always restarts from zero, the
 * total covers only the current visible stretch. The exit button hands that total to OpenDoor's
 * intent factory and starts that screen.
 */
package com.melvilia.pokebao.smartcontrol;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.widget.ProgressCircleView;

public class RealTimeChargeActivity extends Activity {
    private final String TAG = "RealTimeChargeActivity";

    private static final int MSG_START_COUNT = 0;
    private static final int MSG_STOP_COUNT = 1;
    private static final int MSG_REPEAT_COUNT = 2;

    public static final String CURRENT_COUNT = "CURRENT_COUNT";
    
    private static String ENTER = "enter";
    private static String EXIT = "exit";

    private long mFeeStart;
    private ProgressCircleView mProgessView;
    private float mTotalCount;
    /**
     * Message-driven counter. START resets the total and schedules the first tick after 1000 ms.
     * Each REPEAT reschedules itself every INTERVAL ms and adds INTERVAL to the total, and STOP
     * cancels pending ticks. Example: the first tick lands 1000 ms after START and sets the total
     * to 500, and two ticks later it reads 1500.
     */
    private Handler mCountHandler = new Handler() {
        private final long INTERVAL = 500;

        @Override
        public void handleMessage(Message msg) {
            // onDestroy sets this field to null, so a message delivered after destruction is
            // dropped here instead of touching the view.
            if (mCountHandler == null) {
                return;
            }
            switch (msg.what) {
            case MSG_START_COUNT:
                Log.d(TAG, "<MSG_START_COUNT>");
                // If another START is still queued, pending ticks are cleared so that only one
                // repeat chain survives the restart.
                if (hasMessages(MSG_START_COUNT)) {
                    removeMessages(MSG_REPEAT_COUNT);
                }
                mTotalCount = 0;
                mProgessView.setCurrentCount(mTotalCount);
                sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
                        1000);
                break;
            case MSG_STOP_COUNT:
                removeMessages(MSG_REPEAT_COUNT);
                mProgessView.setCurrentCount(mTotalCount);
                break;
            case MSG_REPEAT_COUNT:
                // Rescheduling before the update keeps the chain ticking at a fixed rate until
                // STOP or onDestroy removes it.
                sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT), INTERVAL);
                mTotalCount += INTERVAL;
                Log.d(TAG, "<MSG_REPEAT_COUNT> mTotalCount:" + mTotalCount);
                mProgessView.setCurrentCount(mTotalCount);
                break;
            }
        }
    };

    /**
     * Empty or null enter/exit strings are left out of the intent, so any receiver must treat both
     * extras as optional.
     */
    public static Intent createIntent(Context context, String enter, String exit) {
        Intent intent = new Intent(context, RealTimeChargeActivity.class);
        if (!TextUtils.isEmpty(enter)) {
            intent.putExtra(ENTER, enter);
        }
        if (!TextUtils.isEmpty(exit)) {
            intent.putExtra(EXIT, exit);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.realtime_charge_layout);
        setActionBar();
        setExitButton();
        setProgressView();
        // Runs after the views exist and reads only the fee-start extra, so mFeeStart stays 0 when
        // that extra is absent.
        handleIntent();
    }


    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra(SmartControlStatInfo.KEY_FEECOUNTSTART)) {
            mFeeStart = intent.getLongExtra(SmartControlStatInfo.KEY_FEECOUNTSTART, -1);
        }
    }

    @TargetApi(11)
    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        // Title and home icon are hidden so that only the custom view area shows over the
        // charge-screen background.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(this.getResources().getDrawable(
                R.drawable.realtime_charge_actionbar_bg));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // START resets the total, so every return to the screen begins counting again from zero.
        mCountHandler.sendEmptyMessage(MSG_START_COUNT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The last total stays on the view after stopping and is cleared only by the next START.
        mCountHandler.sendEmptyMessage(MSG_STOP_COUNT);
    }

    private void setProgressView() {
        mProgessView = (ProgressCircleView) findViewById(R.id.timerprogress);
        mProgessView.setDrawType(ProgressCircleView.DRAW_TIME_AND_COST);
        // The time-update callback is empty, so the view's reports are ignored here.
        mProgessView.addListener(new ProgressCircleView.Listener() {

            @Override
            public void notifyTimeUpdate(float current) {
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three message kinds are cleared before the reference is dropped, so no queued tick
        // reaches the destroyed activity's view.
        if (mCountHandler != null) {
            mCountHandler.removeMessages(MSG_START_COUNT);
            mCountHandler.removeMessages(MSG_REPEAT_COUNT);
            mCountHandler.removeMessages(MSG_STOP_COUNT);
            mCountHandler = null;
        }
    }

    private void setExitButton() {
        Button button = (Button) findViewById(R.id.exit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "<onClick> mTotalCount:" + mTotalCount);
                // Passes the handler's float total, which is the sum of the 500-unit ticks since
                // the last resume.
                Intent intent = OpenDoor.createIntent(RealTimeChargeActivity.this, mTotalCount);
                startActivity(intent);
            }
        });
    }
}
