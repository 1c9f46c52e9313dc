/*
 * Runs a parking door-access flow in one of four modes, each shown as a fragment in the content
 * panel. The mode comes first from the launch intent's ordinal extra, then from saved state on
 * recreation. On a fresh start the fragment for that mode is built. On recreation the fragment
 * manager restores the existing one. The Bluetooth key agent is initialized and registered in
 * onCreate, gets this activity as its listener in onResume, and is unregistered in onDestroy. A
 * successful door opening moves entry to the live-charge screen and exit to the consume
 * confirmation.
 */
package com.melvilia.pokebao.smartcontrol;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDAction;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public class SmartControllActivity extends Activity implements MDActionListener {
	private static String ENTER = "enter_key";
	private static String EXIT = "exit_key";
	private static String MODESTATE = "mode_state";
	private static String ENTERLOCKID = "enterlockid";
	private static String EXITLOCKID = "exitlockid";

	private static String ACTION_OPEN_DOOR = "com.melvilia.pokebao.smartcontroll.opendoor";
	private static String EXTRA_MODESTATE = "extr_mode_state";
	public enum MODE {OPEN_DOOR, TIMING, EXIT_DOOR, CONSUME_CONFIRM };
	private MODE mMode = MODE.OPEN_DOOR;

	/**
	 * Builds the launch intent from the given extras plus the mode's ordinal. A null mode adds no
	 * mode extra, so the activity keeps its default OPEN_DOOR.
	 */
	public static Intent getOpenDoorIntent(Bundle extra, MODE mode){
		Intent it = new Intent(ACTION_OPEN_DOOR);
		it.putExtras(extra);
		if(mode != null)
			it.putExtra(EXTRA_MODESTATE, mode.ordinal());
		return it;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The mode is stored as an ordinal and read back by indexing MODE.values(), so reordering
		// the enum constants changes what saved and intent values mean.
		outState.putInt(MODESTATE, mMode.ordinal());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartcontrolactivity);

		handleIntent();

		// After recreation the fragment manager re-adds the previous fragment, so prepareFragment
		// is skipped to avoid stacking a second one. The saved mode overrides the one taken from
		// the intent.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(MODESTATE))
				mMode = MODE.values()[savedInstanceState.getInt(MODESTATE)];
		}else
			prepareFragment();
		MiaodouKeyAgent.init(SmartControllActivity.this);
		MiaodouKeyAgent.registerBluetooth(this);
	}

	private void prepareFragment(){
		Fragment fragment = null;
		// Every MODE constant has a case, so fragment is never null when it reaches replace.
		switch (mMode) {
			case OPEN_DOOR:
				fragment = new OpenDoorFragment();
				break;
			case TIMING:
				fragment = new RealTimeChargeFragment();
				break;
			case EXIT_DOOR:
				fragment = new LeaveParkingsFragment();
				break;
			case CONSUME_CONFIRM:
				fragment = new ConsumeConfirm();
				break;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.contentpanel, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		final ActionBar bar = getActionBar();
		Intent it = getIntent();
		// The mode is derived from whichever fragment actually attaches, which keeps mMode in step
		// after onComplete swaps fragments. Door fragments also receive their lock id and key from
		// the intent extras.
		if(fragment instanceof OpenDoorFragment) {
			mMode = MODE.OPEN_DOOR;
			bar.hide();
			((OpenDoorFragment) fragment).updateKey(it.getStringExtra(ENTERLOCKID), it.getStringExtra(ENTER));
		}else if(fragment instanceof RealTimeChargeFragment){
			mMode = MODE.TIMING;
			bar.show();
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.realtime_charge_actionbar_bg));
		}else if(fragment instanceof LeaveParkingsFragment) {
			bar.hide();
			mMode = MODE.EXIT_DOOR;
			((LeaveParkingsFragment) fragment).updateKey(it.getStringExtra(EXITLOCKID), it.getStringExtra(EXIT));
		}else if(fragment instanceof ConsumeConfirm){
			bar.hide();
			mMode = MODE.CONSUME_CONFIRM;
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		MiaodouKeyAgent.setMDActionListener(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		MiaodouKeyAgent.unregisterMiaodouAgent();
	}

	@Override
	public void findAvaliableKey(MDVirtualKey mdvk) {

	}

	@Override
	public void onComplete(int from, MDVirtualKey mdvk) {
		// Only door-open results act, and only in the two door modes. For example, in OPEN_DOOR a
		// success swaps in RealTimeChargeFragment, whose attach sets TIMING, so a repeated success
		// callback then does nothing.
		if(from == MDAction.ACTION_OPEN_DOOR){
			FragmentTransaction ft;
			switch (mMode) {
				case OPEN_DOOR:
					Toast.makeText(this, "开启入口门禁成功", Toast.LENGTH_SHORT).show();

					Fragment fragment = new RealTimeChargeFragment();
					ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.contentpanel, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// commitAllowingStateLoss lets the swap happen even if the callback arrives
					// after state was saved, at the cost of that change possibly not being
					// restored.
					ft.commitAllowingStateLoss();
					break;
				case EXIT_DOOR:
					Toast.makeText(this, "开启出口门禁成功", Toast.LENGTH_SHORT).show();

					fragment = new ConsumeConfirm();
					ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.contentpanel, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commitAllowingStateLoss();
					break;
			}
		}
	}

	private void getOrderDetails() {

	}

	@Override
	public void onError(int from, int error_code) {
		if(from == MDAction.ACTION_OPEN_DOOR){
			String services = "";
			// Codes not listed here leave the message as the empty string.
			switch(error_code){
				case 0:
					services = "未知";
					break;
				case -2002:
					services = "蓝牙未开启";
					break;
				case -2003:
					services = "设备失效 ";
					break;
				case -2004:
					services = "与设备建立连接失败";
					break;
				case -2005:
					services = "开门失败";
					break;
				case -2006:
					services = "与设备断开连接   ";
					break;
				case -2009:
					services = "附近没有可用设备";
					break;
			}
			Toast.makeText(this, services + "", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void scaningDevices() {

	}

	private void handleIntent(){
		Intent it = getIntent();
		if(it.hasExtra(EXTRA_MODESTATE)){
			// The extra must be a valid MODE ordinal; the default 0 is never used, because
			// hasExtra is checked first.
			mMode = MODE.values()[it.getIntExtra(EXTRA_MODESTATE, 0)];
		}
		if(!TextUtils.isEmpty(it.getAction())){

		}
	}

}
