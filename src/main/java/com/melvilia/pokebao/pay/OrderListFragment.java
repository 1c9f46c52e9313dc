/*
 * Lists the user's orders from a content provider, narrows them with a popup filter, and keeps
 * them current through a bound sync service. onCreateView builds the filter bar and list, and
 * onActivityCreated then attaches the cursor adapter, starts the loader and, when online, asks for
 * a refresh. doRefresh binds the service on first use, and the connection callback calls
 * doRefresh(false) again to run the sync off the main thread; mConnection and mService are shared
 * between these paths and released in onDestroy. Tapping an unfinished public-parking order
 * fetches its details and opens the smart control screen, while other orders open a details
 * fragment.
 */
package com.melvilia.pokebao.pay;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.OrderListStateInfo;
import com.melvilia.pokebao.db.PokebaoContracts.OrderListInfo;
import com.melvilia.pokebao.db.PokebaoContracts.SEARCH_TYPE;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.network.NetworkUtils;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.rentmgr.OrderDetailsFragment;
import com.melvilia.pokebao.smartcontrol.SmartControllActivity;
import com.melvilia.pokebao.smartcontrol.SmartControllActivity.MODE;
import com.melvilia.pokebao.sync.ISyncService;
import com.melvilia.pokebao.sync.SyncService;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements OnClickListener,
		LoaderCallbacks<Cursor> {
	private static final String TAG = OrderListFragment.class.getSimpleName();
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	protected static final int REFRESH = 2;
	private ListView mOrderList;
	/**
	 * Set by connectSyncService and cleared on disconnect or in onDestroy; doRefresh treats a null
	 * value here as "not bound yet".
	 */
	private ServiceConnection mConnection;
	private Context mContext;
	/**
	 * Assigned only in onServiceConnected, so it stays null until the first bind completes.
	 */
	private ISyncService mService;
	private TextView mFilterText;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Bundle key for the chosen filter position; when it is absent, onCreateLoader builds the
	 * unfiltered query.
	 */
	private static final String KEY_LOADER_ARGS = "loader_ags";
	private static final int LOADER_ORDERLIST = 0;
	private View mFilterContainer;
	private AsyncTask<Context, Void, Void> mRefresh;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// Runs after onCreateView, which is what makes mOrderList non-null here.
		mContext = getActivity();
		ProgressBar progressBar = new ProgressBar(mContext);
		LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(lp);
		progressBar.setIndeterminate(true);
		// The spinner is the empty view, so it shows until the cursor has rows, and it also stays
		// visible when there are simply no orders.
		mOrderList.setEmptyView(progressBar);

		mOrderList.setOnCreateContextMenuListener(this);
		// The three cursor columns map in order onto the date, address and fee views; the cursor
		// starts as null and arrives through onLoadFinished.
		mAdapter = new OrderListAdapter(mContext, R.layout.order_list_item,
				null, new String[] { "createTime",
						"address",
						"transAmount", },
				new int[] { R.id.order_date, R.id.order_address, R.id.order_fee });

		mOrderList.setAdapter(mAdapter);

		LoaderManager loaderMgr = getLoaderManager();
		// Null args give the unfiltered query; on recreation initLoader reuses an existing loader
		// instead of querying again.
		loaderMgr.initLoader(LOADER_ORDERLIST, null, this);

		final FragmentManager fragMgr = getFragmentManager();
		// When the details fragment is popped and the back stack is empty again, the list screen's
		// action bar background is restored.
		fragMgr.addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (fragMgr.getBackStackEntryCount() == 0)
					getActivity()
							.getActionBar()
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.parkingmanager_bg));

			}
		});

		// With no connection nothing is requested; the user can retry from the Refresh menu item.
		if (NetworkUtils.isNetworkConnected(mContext)) {
			doRefresh(true);
		}
	}

	private void handleDeleteError(String message) {
		Toast.makeText(mContext,
				mContext.getString(R.string.operation_failed) + " ("
						+ message + ")", Toast.LENGTH_SHORT).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.order_list_layout, null);
		mFilterContainer = layout.findViewById(R.id.odrer_filter_container);
		// Each tap builds a new popup anchored to the filter bar.
		mFilterContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderListFilterPopupWindow popup = new OrderListFilterPopupWindow(
						mContext, mFilterContainer);
				popup.show();
			}
		});

		mOrderList = (ListView) layout.findViewById(R.id.order_list);
		mOrderList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's tag is read as the order state; a missing tag, an empty order id, or a
				// missing or finishing activity ends the tap with only a log line.
				OrderListStateInfo ols = (OrderListStateInfo) view.getTag();
				Activity act = getActivity();
				if (ols == null || TextUtils.isEmpty(ols.mOrderId)
						|| act == null || act.isFinishing()) {
					LogUtils.d(TAG, "OnItemClick get ols null !");
					return;
				}
				// A public-parking order is treated as still in progress unless its status is one
				// of the three terminal trade states.
				if ("TYP_PUBLIC".equals(ols.mParkingType)
						&& !"TRADE_SUCCESS".equals(ols.mTransStatus)
						&& !"TRADE_CLOSED".equals(ols.mTransStatus)
						&& !"TRADE_FINISHED".equals(ols.mTransStatus)) {
					HashMap<String, String> params = new HashMap<String, String>(
							1);

					// The request sends only the stored user token.
					params.put("apiToken", DefaultSharePreference.getInstance(
							act).getUserToken());

					final NormalPostRequest post = new NormalPostRequest(
							RequestUtils.getOrderDetails(ols.mOrderId), params,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject jsonObject) {
									try {
										String enterLockId = "", exitLockId = "";
										long feeCountStart = -1, feeCountStop = -1;
										String feeUnit = "";
										JSONObject parkingLockLot = null;
										// Zero means success; any other code goes to the shared
										// error handler with no extra message.
										final int responseResult = jsonObject.getInt("result");

										if (responseResult == 0) {
											JSONObject data = jsonObject
													.getJSONObject("data");
											if (data.has("parkingLot")) {
												parkingLockLot = data
														.getJSONObject("parkingLot");
											}

											// Lock ids and the charging standard come only from
											// the parkingLot object; without it they stay empty
											// strings. If parkingLot exists but lacks either lock
											// id, getString throws and no screen opens.
											if (parkingLockLot != null) {
												enterLockId = parkingLockLot
														.getString("entranceSignoLockId");
												exitLockId = parkingLockLot
														.getString("exitSignoLockId");
												feeUnit = "2:2";
												// A missing chargingStandard keeps the preset
												// default value instead of failing the whole
												// response.
												try {
													feeUnit = parkingLockLot
														.getString("chargingStandard");
												} catch (JSONException e) {
													// keep the default charging standard
												}
											}
											// entranceKey, exitKey and orderId are required; if
											// one is absent, the JSONException is caught below,
											// only a stack trace is printed, and nothing opens.
											String enterKey = data
													.getString("entranceKey");
											String exitKey = data
													.getString("exitKey");
											if (data.has("feeCountStartTime")) {
												feeCountStart = data
														.getLong("feeCountStartTime");
											}
											if (data.has("feeCountStopTime")) {
												feeCountStop = data
														.getLong("feeCountStopTime");
											}
											String orderId = data
													.getString("orderId");
											LogUtils.d(TAG, "get Smart key");

											Bundle bundle = new Bundle();
											bundle.putString(
													SmartControlStatInfo.KEY_ENTERKEY,
													enterKey);
											bundle.putString(
													SmartControlStatInfo.KEY_ENTERLOCKID,
													enterLockId);
											bundle.putString(
													SmartControlStatInfo.KEY_EXITKEY,
													exitKey);
											bundle.putString(
													SmartControlStatInfo.KEY_EXITLOCKID,
													exitLockId);
											bundle.putString(
													SmartControlStatInfo.KEY_ORDERID,
													orderId);
											bundle.putString(
													SmartControlStatInfo.KEY_CHARGESTANDARD,
													feeUnit);
											// -1 marks an absent time, and in that case the key is
											// left out of the bundle rather than stored as -1.
											if (feeCountStart != -1) {
												bundle.putLong(
														SmartControlStatInfo.KEY_FEECOUNTSTART,
														feeCountStart);
											}
											if (feeCountStop != -1) {
												bundle.putLong(
														SmartControlStatInfo.KEY_FEECOUNTSTOP,
														feeCountStop);
											}
											// pick the screen from how far the fee counting has gone
											MODE mode = null;
											// The three branches cover every case, so mode is
											// never null. Start 1000 and stop -1 gives TIMING.
											// Start and stop both set gives CONSUME_CONFIRM. Both
											// -1 gives OPEN_DOOR.
											if (feeCountStop != -1) {
												mode = MODE.CONSUME_CONFIRM;
											} else if (feeCountStart != -1
													&& feeCountStop == -1) {
												mode = MODE.TIMING;
											} else if (feeCountStart == -1) {
												mode = MODE.OPEN_DOOR;
											}
											Intent intent = SmartControllActivity
													.getOpenDoorIntent(bundle,
															mode);
											// act was captured when the row was tapped, so the
											// response may arrive after the user has moved on.
											act.startActivity(intent);
											LogUtils.d(TAG,
													"restor unpaid order done ");
										} else {
											RequestUtils.errorHandle(act, responseResult,
													null);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError volleyError) {
									// Network failures are only logged; the user sees no message.
									LogUtils.d(TAG, "SyncOrder details error "
											+ volleyError.getMessage());
								}
							});
					VolleyController.getInstance(act).getRequestQueue()
							.add(post);

				} else {
					// Replacing the whole content area and adding to the back stack lets Back or
					// Home pop the details view, which fires the listener set in
					// onActivityCreated.
					FragmentManager fMgr = getFragmentManager();
					OrderDetailsFragment mf = OrderDetailsFragment
							.newInstance(ols);
					FragmentTransaction transaction = fMgr.beginTransaction();
					transaction.replace(android.R.id.content,
							mf).addToBackStack("OrderDetailsFragment");
					transaction.commit();
				}
			}
		});
		return layout;
	}

	private class OrderListFilterPopupWindow extends ListPopupWindow {

		public OrderListFilterPopupWindow(Context context, View anchor) {
			super(context);

			// Modal, so touches outside dismiss the popup instead of reaching the list.
			setAnchorView(anchor);
			setModal(true);
			setPromptPosition(POSITION_PROMPT_ABOVE);

			String[] orderFilters = getResources().getStringArray(
					R.array.order_filter);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_list_item_1,
					orderFilters);
			setAdapter(adapter);

			setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LogUtils.d(TAG, "Filter change to "+position);
					// The position is an index into R.array.order_filter, mapped to a search type
					// in onCreateLoader.
					orderFilterSelected(position);
					
					dismiss();

				}
			});

		}

		@Override
		public void show() {
			// Setting this before super.show keeps the popup from asking for the soft keyboard.
			setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
			super.show();
		}

	}

	private void orderFilterSelected(int position) {
		Bundle args = new Bundle();
		args.putInt(KEY_LOADER_ARGS, position);
		// restartLoader drops the current query and runs onCreateLoader again with the new
		// position.
		getLoaderManager().restartLoader(LOADER_ORDERLIST, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ORDERLIST:
			// Position 0 maps to ALL, 1 to PAID and 2 to UNPAY, and any other value stays ALL. For
			// example, position 2 adds filter_type set to UNPAY's string form to the URI.
			if (args != null && args.containsKey(KEY_LOADER_ARGS)) {
				int position = args.getInt(KEY_LOADER_ARGS);
				SEARCH_TYPE type = SEARCH_TYPE.ALL;
				switch (position) {
				case 0:
					type = SEARCH_TYPE.ALL;
					break;
				case 1:
					type = SEARCH_TYPE.PAID;
					break;
				case 2:
					type = SEARCH_TYPE.UNPAY;
					break;
				}
				
				Uri uri = OrderListInfo.CONTENT_URI.buildUpon().appendQueryParameter("filter_type", type.toString()).build();
				loader = new CursorLoader(mContext,
						uri, OrderListInfo.PROJECTIONS, null, null,
						"server_id desc");
			} else {
			// With no filter the plain URI is queried, also sorted by descending server_id so the
			// highest ids come first.
			loader = new CursorLoader(mContext, OrderListInfo.CONTENT_URI,
					OrderListInfo.PROJECTIONS, null, null, "server_id desc");
			}
			break;
		}
		// Any other loader id returns null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Shown at order 1 with no group.
		menu.add(Menu.NONE, REFRESH, 1, getString(R.string.refresh));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item counts as consumed; only unknown ids reach the superclass.
		boolean consumed = true;
		if (item.getItemId() == REFRESH) {
			if (NetworkUtils.isNetworkConnected(mContext)) {
				doRefresh(true);
			} else {
				Toast.makeText(getActivity(), getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == android.R.id.home) {
			// Home pops an open details fragment first and finishes the activity only when nothing
			// is stacked.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	void connectSyncService(final Context context) {
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the connection is cleared, so the next doRefresh binds again even though
				// mService still holds the old proxy.
				mConnection = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ISyncService.Stub.asInterface(service);
				// Runs as a non-forced refresh, so the sync that a bind triggers never shows the
				// spinner.
				doRefresh(false);
			}
		};
		Intent intent = new Intent(context, SyncService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection is delivered later on the
		// main thread.
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	void doRefresh(final boolean force) {
		// The activity's sync spinner doubles as a busy flag, and if it is visible, a forced
		// refresh is already running, so this call returns.
		final ProgressBar progress = (ProgressBar) getActivity().findViewById(
				R.id.syncprocess);
		if (progress != null && progress.getVisibility() == View.VISIBLE) {
			return;
		}
		// A first call only binds and returns; the actual sync runs when onServiceConnected calls
		// back in.
		if (mConnection == null || mService == null) {
			connectSyncService(mContext);
		} else {
			new AsyncTask<Boolean, Void, Void>() {

				@Override
				protected void onPreExecute() {
					// Only forced refreshes show the spinner, which is what later blocks
					// overlapping calls.
					if (force && progress != null) {
						progress.setVisibility(View.VISIBLE);
					}
					LogUtils.d(TAG, "doRefresh begin");
				}

				@Override
				protected Void doInBackground(Boolean... params) {
					try {
						// A RemoteException is only logged, and the spinner is still hidden in
						// onPostExecute.
						mService.syncOrderLists();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					LogUtils.d(TAG, "doRefresh done");
					// The activity is looked up again because the fragment may be detached by the
					// time the sync ends.
					Activity act = getActivity();
					if (force && act != null) {
						ProgressBar progress = (ProgressBar) act
								.findViewById(R.id.syncprocess);
						if (progress != null) {
							progress.setVisibility(View.INVISIBLE);
						}
					}
				}

			}.execute(force);
		}
	}

	@Override
	public void onDestroy() {
		// After a disconnect mConnection is already null, so no unbind is attempted.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		super.onDestroy();
	}
}
