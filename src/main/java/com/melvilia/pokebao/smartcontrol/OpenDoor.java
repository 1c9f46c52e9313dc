/*
 * Runs a standalone enter/exit gate screen that opens Bluetooth doors through the Miaodou SDK and
 * times the stay. Each successful open reported to onComplete flips mEntered, swaps the visible
 * button with a scale animation and starts or stops a handler-driven counter. The counter adds 5
 * every five seconds and feeds the progress view, whose listener turns the count into a fee
 * string. The SDK is initialised and registered in onCreate, the listener is set again in every
 * onResume, and onDestroy stops the tick chain and unregisters.
 */
package com.melvilia.pokebao.smartcontrol;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.widget.ProgressCircleView;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDAction;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public class OpenDoor extends Activity implements MDActionListener {
	private ImageButton mOpenDoor;
	private String mEnterKey;
	private String mExitKey;
	private static String EXIT = "exit";
	private static String ENTER = "enter";
	private static final String CURRENT_COUNT = "currentcount";

	/**
	 * Seconds on the timer, since the handler adds INTERVAL (5) every INTERVAL * 1000 ms; seeded
	 * from the intent and reset to 0 on start or stop.
	 */
	private float mTotalCount;
	private ProgressCircleView mProgessView;
	private TextView mTotalFee;
	/**
	 * Starts false and flips on every successful open, so odd-numbered successes count as entering
	 * and even ones as leaving.
	 */
	private boolean mEntered;
	private TextView mLeave;
	
	private static final int MSG_START_COUNT = 0;
	private static final int MSG_STOP_COUNT = 1;
	private static final int MSG_REPEAT_COUNT = 2;

	/**
	 * Ticks run on the main thread, so they can touch mProgessView directly; one pending
	 * MSG_REPEAT_COUNT keeps the chain alive until a stop message or onDestroy removes it.
	 */
	private Handler mCountHandler = new Handler() {
		private static final long INTERVAL = 5;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_COUNT:
				// Repeat ticks already queued are dropped only when another start message is still
				// waiting; otherwise a start does not clear an existing chain.
				if (hasMessages(MSG_START_COUNT)) {
					removeMessages(MSG_REPEAT_COUNT);
				}
				mTotalCount = 0;
				mProgessView.setCurrentCount(mTotalCount);
				sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
						INTERVAL * 1000);
				break;

			case MSG_STOP_COUNT:
				removeMessages(MSG_REPEAT_COUNT);
				mTotalCount = 0;
				mProgessView.setCurrentCount(mTotalCount);
				break;

			case MSG_REPEAT_COUNT:
				// The next tick is queued before the count is updated, so the chain goes on even
				// if the view update throws.
				sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
						INTERVAL * 1000);

				mTotalCount += INTERVAL;
				mProgessView.setCurrentCount(mTotalCount);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.opendoor);

		mOpenDoor = (ImageButton) findViewById(R.id.opendoor);
		mOpenDoor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String userId = "13000000000";
				final String keyName = "BLZXA150401078";
				final String comminuty = "Pokebao";
				MiaodouKeyAgent.openDoor(OpenDoor.this, userId, keyName,
						comminuty, mEnterKey);
			}
		});

		mLeave = (TextView) findViewById(R.id.leave);
		mLeave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String userId = "13000000000";
				final String keyName = "BLZXA150401078";
				final String comminuty = "Pokebao";
				MiaodouKeyAgent.openDoor(OpenDoor.this, userId, keyName,
						comminuty, mExitKey);
				// The stop is sent at tap time, before the SDK reports the result, so the timer
				// resets even if opening fails.
				mCountHandler.sendEmptyMessage(MSG_STOP_COUNT);
			}
		});

		handleIntent();
		setProgressView();
		MiaodouKeyAgent.init(this);
		MiaodouKeyAgent.registerBluetooth(this);
	}
	
	/**
	 * Carries only the starting count; the keys stay null, and both buttons then pass a null key.
	 */
	public static Intent createIntent(Context context, float currentCount) {
		Intent it = new Intent(context, OpenDoor.class);
		it.putExtra(CURRENT_COUNT, currentCount);
		return it;
	}

	/**
	 * Keys are added only when non-empty, so handleIntent reads null for any missing key.
	 */
	public static Intent getOpenDoor(Context context, String enterKey,
			String exitKey) {
		Intent it = new Intent(context, OpenDoor.class);
		if (!TextUtils.isEmpty(enterKey)) {
			it.putExtra(ENTER, enterKey);
		}

		if (!TextUtils.isEmpty(exitKey)) {
			it.putExtra(EXIT, exitKey);
		}

		return it;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCountHandler.removeMessages(MSG_REPEAT_COUNT);
		MiaodouKeyAgent.unregisterMiaodouAgent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume so callbacks come back to this screen after it returns to the
		// foreground.
		MiaodouKeyAgent.setMDActionListener(this);
	}

	@Override
	public void onComplete(int action, MDVirtualKey key) {
		if (action == MDAction.ACTION_OPEN_DOOR) {
			mEntered = !mEntered;
			playShowEnterLeaveButtonAnimation(!mEntered);
			String show = String.format("开启%s门禁成功",
					mEntered ? "入口" : "出口");

			Toast.makeText(OpenDoor.this, show, Toast.LENGTH_SHORT).show();

			mCountHandler.sendEmptyMessage(mEntered ? MSG_START_COUNT
					: MSG_STOP_COUNT);
		}
	}

	@Override
	public void onError(int action, int errorCode) {
		if (action == MDAction.ACTION_OPEN_DOOR) {
			String tips = "";
			switch (errorCode) {	
			case -2002:
				tips = "蓝牙未开启";
				break;
			case -2009:
				tips = "附近没有可用设备";
				break;
			case -2004:
				tips = "与设备建立连接失败";
				break;
			case -2005:
				tips = "开门失败";
				break;
			case -2003:
				tips = "设备失效 ";
				break;
			case -2006:
				tips = "与设备断开连接   ";
				break;
			case 0:
				tips = "未知";
				break;
			}

			Toast.makeText(OpenDoor.this, "" + tips, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void scaningDevices() {

	}

	@Override
	public void findAvaliableKey(MDVirtualKey key) {
	}

	/**
	 * Missing extras give null keys and a count of 0.
	 */
	private void handleIntent() {
		Intent it = getIntent();
		mEnterKey = it.getStringExtra(ENTER);
		mExitKey = it.getStringExtra(EXIT);
		mTotalCount = it.getFloatExtra(CURRENT_COUNT, 0);
	}

	/**
	 * Hide and show run one after the other, 500 ms each, so for a full second neither button is
	 * at full width.
	 */
	private void playShowEnterLeaveButtonAnimation(boolean isEnterButton) {
		AnimatorSet wholeSet = new AnimatorSet();
		ObjectAnimator hide = ObjectAnimator.ofFloat(isEnterButton ? mLeave
				: mOpenDoor, "scaleX", 1f, 0f);
		hide.setDuration(500);
		hide.setInterpolator(new AccelerateInterpolator());

		ObjectAnimator show = ObjectAnimator.ofFloat(isEnterButton ? mOpenDoor
				: mLeave, "scaleX", 0f, 1f);
		show.setDuration(500);
		show.setInterpolator(new DecelerateInterpolator());

		wholeSet.playSequentially(hide, show);
		wholeSet.start();
	}

	private void setProgressView() {
		mProgessView = (ProgressCircleView) findViewById(R.id.timerprogress);
		mProgessView.setDrawType(ProgressCircleView.DRAW_TIME);
		mTotalFee = (TextView) findViewById(R.id.total_fee);
		mProgessView.addListener(new ProgressCircleView.Listener() {

			@Override
			public void notifyTimeUpdate(float newTime) {
				// The count is turned into half-hour units rounded to the nearest whole, then
				// priced at 2 each. For 2700 s that is 1.5, which rounds up to 2, giving 4.00; 800
				// s gives 0.44, which rounds to 0, giving 0.00.
				float floatHour = (newTime * 2f / 3600f);
				int intHour = (int) floatHour;
				if (floatHour - intHour >= 0.5f) {
					floatHour = intHour + 1;
				} else {
					floatHour = intHour;
				}
				mTotalFee.setText(String.format("￥%.2f", floatHour * 2f));
			}
		});
		mProgessView.setCurrentCount(mTotalCount);
	}
}
