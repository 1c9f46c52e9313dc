package com.melvilia.pokebao.rentmgr;

import android.app.Fragment;

/**
 * 地锁状态页的基类: 持有所显示的地锁
 */
public abstract class LockStatFragmentBase extends Fragment {

	protected CarLocksStateHolder mDeviceInfo;
}
