/*
 * Pulls the signed-in user's parking locks, orders and profile from the server and reconciles them
 * into the app's content provider, serving as the binder side of ISyncService. Each sync posts the
 * stored apiToken as a form field and parses a JSON reply whose "result" must be 0. It then
 * matches the "data" entries to local rows by server id. Local rows the server no longer lists,
 * duplicate rows and rows without a server id are deleted, changed rows are updated and new ones
 * inserted. These writes go out as ContentProviderOperation batches through checkOperations. The
 * lock and profile syncs keep their last start times in one private preferences file, so calls
 * within 30 seconds of the last one are skipped unless forced.
 */
package com.melvilia.pokebao.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.LockLesseeInfo;
import com.melvilia.pokebao.db.LockLessorInfo;
import com.melvilia.pokebao.db.LockParkingsStateInfo;
import com.melvilia.pokebao.db.OrderListStateInfo;
import com.melvilia.pokebao.db.PokebaoContracts.CarLocksInfo;
import com.melvilia.pokebao.db.PokebaoContracts.LesseeInfo;
import com.melvilia.pokebao.db.PokebaoContracts.LessorInfo;
import com.melvilia.pokebao.db.PokebaoContracts.OrderListInfo;
import com.melvilia.pokebao.db.PokebaoContracts.STAT_CARLOCKS;
import com.melvilia.pokebao.db.PokebaoContracts.UserInfo;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder stub for the ISyncService AIDL interface, so the overridden methods below are the entry
 * points clients reach through the binder.
 */
public class SyncServiceImpl extends ISyncService.Stub {
    private static final String TAG = SyncServiceImpl.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between unforced runs of the lock and profile syncs: 30000 ms is
     * 30 seconds.
     */
    private static final long SYNC_INTERVAL = 30000;

    /**
     * Preference key holding the wall-clock time at which the last lock sync started;
     * KEY_UI_SYNCINTERVAL plays the same role for the profile sync.
     */
    private static final String KEY_SP_SYNCINTERVAL = "key_sp_sync_interval";
    private static final String KEY_SP_SYNCWAKETIME = "key_sp_sync_wakeup";
    private static final String KEY_UI_SYNCINTERVAL = "key_ui_sync_interval";

    private Context mContext;
    protected long mNextSyncTime = Long.MAX_VALUE;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Builds the instance and attaches the context whose content resolver, preferences and
     * resources every sync uses; it also creates a partial wake lock, which keeps the CPU running
     * while held but lets the screen turn off.
     */
    protected static SyncServiceImpl newInstance(Context context) {
        SyncServiceImpl service = new SyncServiceImpl();
        service.mContext = context;
        service.mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncServiceImpl");

        return service;
    }

    /**
     * Opens a private preferences file named after this class, where the two throttled syncs read
     * and write their timestamps.
     */
    SharedPreferences getPreference() {
        return mContext.getSharedPreferences(SyncServiceImpl.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reconciles the local car lock table, with its lessor and lessee child rows, against the
     * server's list of the user's parkings. Local rows are scanned first, then the remote list is
     * fetched and each entry is sorted into insert or update while matched locals are struck off
     * the map. Deletes, updates and inserts are then written in that order. Any network, status or
     * parse failure returns before the database is touched.
     */
    @Override
    public void syncSpecificParkings(boolean force) throws RemoteException {
        LogUtils.d(TAG, "Sync syncSpecificParkings Begin");
		SharedPreferences sf = getPreference();
		// Throttle check. A stored time of 0 means no earlier run, so the sync proceeds.
		// Otherwise, with a last run at 100000 ms and now at 120000 ms, the 20000 ms gap is below
		// 30000 and the call returns early.
		if (!force) {
			long syncTime = sf.getLong(KEY_SP_SYNCINTERVAL, 0);
			if (syncTime != 0) {
				if ((System.currentTimeMillis() - syncTime) < SYNC_INTERVAL) {
					return;
				}
			}
		}

        try {
            // The timestamp is stored before the request, so a run that later fails on the network
            // still counts against the 30 second throttle.
            sf.edit().putLong(KEY_SP_SYNCINTERVAL, System.currentTimeMillis()).apply();
            Cursor localParkingsCursor = null;
            ContentResolver contentResolver = mContext.getContentResolver();

            // Local locks keyed by server id. Entries still here after the remote pass have no
            // remote counterpart and are deleted.
            HashMap<String, LockParkingsStateInfo> localParkingsMap
                    = new HashMap<String, LockParkingsStateInfo>();
            // Row ids of local locks deleted whatever the server says: rows with an empty server
            // id and later duplicates of a server id already in the map.
            List<Long> abandonParkingsMap = new ArrayList<Long>();

            HashMap<String, LockParkingsStateInfo> remoteParkingMap
                    = new HashMap<String, LockParkingsStateInfo>();

            try {
                localParkingsCursor = contentResolver.query(CarLocksInfo.CONTENT_URI,
                        CarLocksInfo.PROJECTIONS, null, null, "serverid ASC");
                if (localParkingsCursor != null) {
                    LogUtils.d(TAG, "sync service local count " + localParkingsCursor.getCount());
                }

                while (localParkingsCursor != null && localParkingsCursor.moveToNext()) {
                    LockParkingsStateInfo local = new LockParkingsStateInfo(localParkingsCursor);

					// Each need-insert flag is true unless the lock has the one status that owns
					// that child table. For RENT or RESERVED the flag is then settled by whether a
					// child row whose ref_id equals this lock's row id already exists.
					if (local.mStat != STAT_CARLOCKS.RENT) {
						local.mNeedInsertLessor = true;
					}
					if (local.mStat != STAT_CARLOCKS.RESERVED) {
						local.mNeedInsertLessee = true;
					}
					if (local.mStat == STAT_CARLOCKS.RENT || local.mStat == STAT_CARLOCKS.RESERVED) {
						Cursor lessCs;
						if (local.mStat == STAT_CARLOCKS.RENT) {
							// A rented lock loads its lessor row. When none exists, an empty
							// LockLessorInfo is attached and the lessor is marked for insert
							// later.
							lessCs = contentResolver.query(LessorInfo.CONTENT_URI,
									LessorInfo.PROJECTIONS, "ref_id=?",  new String[] {
										String.valueOf(local.mId) }, null);
							if (lessCs.moveToNext()) {
								local.mLessorInfo = new LockLessorInfo(lessCs);
								local.mNeedInsertLessor = false;
							} else {
								local.mLessorInfo = new LockLessorInfo();
								local.mNeedInsertLessor = true;
							}
							lessCs.close();
						} else 	if (local.mStat == STAT_CARLOCKS.RESERVED) {
							// A reserved lock does the same lookup against the lessee table.
							lessCs = contentResolver.query(LesseeInfo.CONTENT_URI,
									LesseeInfo.PROJECTIONS, "ref_id=?",  new String[] {
										String.valueOf(local.mId) }, null);
							if (lessCs.moveToNext()) {
								local.mLesseeInfo = new LockLesseeInfo(lessCs);
								local.mNeedInsertLessee = false;
							} else {
								local.mLesseeInfo = new LockLesseeInfo();
								local.mNeedInsertLessee = true;
							}
							lessCs.close();
						}
					}

                    LogUtils.d(TAG, "local " + local.mStat + "/" +
                            local.mServerid + " lessor " + "=" +
                            (local.mLessorInfo != null ? local.mLessorInfo : null));

                    // The cursor is sorted by serverid, and the first row returned for a server id
                    // is the one kept. Each later row with the same id is queued for deletion; for
                    // example, of two rows both with server id "A", whichever comes first stays
                    // and the other is abandoned.
                    if (!TextUtils.isEmpty(local.mServerid)) {
                        if (!localParkingsMap.containsKey(local.mServerid)) {
                            localParkingsMap.put(local.mServerid, local);
                        } else {
                            abandonParkingsMap.add(local.mId);
                        }
                    } else {
                        abandonParkingsMap.add(local.mId);
                    }
                }
            } finally {
                if (localParkingsCursor != null) {
                    localParkingsCursor.close();
                }
            }

            // Remote entries with no local row, which are inserted, and remote entries whose local
            // row differs, which are updated.
            ArrayList<LockParkingsStateInfo> unSyncedRemoteParkings
                    = new ArrayList<LockParkingsStateInfo>();
            ArrayList<LockParkingsStateInfo> needUpdateRemoteParkings
                    = new ArrayList<LockParkingsStateInfo>();

			// The request is a form-encoded POST carrying only the stored apiToken. If building
			// the UTF-8 entity fails, the POST goes out with no body.
			HttpPost httpRequest = new HttpPost(RequestUtils.getMySpecificParkings());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("apiToken",
					DefaultSharePreference.getInstance(mContext).getUserToken()));
			HttpEntity httpEntity = null;
			try {
				httpEntity = new UrlEncodedFormEntity(params, "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (httpEntity != null) {
			    httpRequest.setEntity(httpEntity);
			}
            try{
                // An IOException from sending the request or reading the body is caught below and
                // ends the sync with no local change.
                HttpResponse httpResponse = HttpManager.execute(mContext, httpRequest);
                // Only HTTP 200 is parsed. Any other status shows the connect_failed toast and
                // returns with the lock table untouched.
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    LogUtils.ds(TAG, "syncSpecificParkings res:" + strResult);
                    try {
						JSONObject response = new JSONObject(strResult);
						// Any result other than 0 returns before a single local write, so local
						// rows stay as they were rather than being wiped.
						if (response.getInt("result") == 0) {
							JSONArray datas = response.getJSONArray("data");
							int count = datas.length();
							for (int i = 0; i < count; i++) {
							    LockParkingsStateInfo parkings = null;
							    // An entry that fails to parse is logged and skipped. Because it
							    // is never matched, a local row with its server id stays in the
							    // map and is deleted later.
							    try {
							        parkings = new LockParkingsStateInfo(datas.getJSONObject(i));
							        if (parkings != null) {
							            if (parkings.mStat == STAT_CARLOCKS.RENT) {
							                LogUtils.d(TAG, "remote rent begin " + parkings.mServerid + "/"
							                        + parkings.mLessorInfo.mRentBegin);
							            }
							        }
							    } catch (JSONException e) {
							        LogUtils.d(TAG, "LocalParkingsInfo from JSON Error " + e.getMessage());
							        continue;
							    }
							        // Matching is by server id. A matched local is removed from
							        // the map whether or not it changed, so only unmatched locals
							        // are left for deletion. A second remote entry with the same
							        // server id then finds no key and is queued for insert.
							        if (!localParkingsMap.containsKey(parkings.mServerid)) {
							            unSyncedRemoteParkings.add(parkings);
							        } else {
							            LockParkingsStateInfo localParkings
							            = localParkingsMap.get(parkings.mServerid);
							            if (localParkings != null) {
							                // When compareRemote returns false, the remote object
							                // takes over the local row id and points its child
							                // info at that id through mRefId. It also inherits the
							                // local need-insert flags, so the write loop knows
							                // whether to insert or update the child row.
							                if (!localParkings.compareRemote(parkings)) {
							                    parkings.setId(localParkings.mId);
							                    if (parkings.mLesseeInfo != null) {
							                        parkings.mNeedInsertLessee = localParkings.mNeedInsertLessee;
							                        parkings.mLesseeInfo.mRefId = parkings.mId;
							                    }

							                    if (parkings.mLessorInfo != null) {
													parkings.mLessorInfo.mRefId = parkings.mId;
													parkings.mNeedInsertLessor = localParkings.mNeedInsertLessor;
												}
							                    needUpdateRemoteParkings.add(parkings);
							                }
							                localParkingsMap.remove(parkings.mServerid);
							            }
							        }
							    }
							} else {
								return;
							}
					} catch (JSONException e) {
						LogUtils.d(TAG, "syncSpecificParkings JSONObject error " + e.getMessage());
						e.printStackTrace();
						return;
					}
                }else{
                    LogUtils.d(TAG, "SyncServiceImpl error " + httpResponse.getStatusLine());
                    if (mContext != null) {
                        Toast.makeText(mContext, mContext.getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } catch (IOException e) {
                LogUtils.d(TAG, "SyncServiceImpl Exception " + e.getMessage());
                return;
            }

        // Deletes go first: unmatched locals, then abandoned rows, with checkOperations sending a
        // batch each time five operations are queued.
        ArrayList<ContentProviderOperation> updateOperations
                = new ArrayList<ContentProviderOperation>();
        Iterator<LockParkingsStateInfo> itLocal = localParkingsMap.values().iterator();
            while (itLocal.hasNext()) {
                LockParkingsStateInfo info = itLocal.next();
                updateOperations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(CarLocksInfo.CONTENT_URI, info.mId)).build());
                checkOperations(contentResolver, updateOperations, false);
            }

            if (abandonParkingsMap.size() > 0) {
                Iterator<Long> itAbandon = abandonParkingsMap.iterator();
                while (itAbandon.hasNext()) {
                    long abandonId = itAbandon.next();
                    updateOperations.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(CarLocksInfo.CONTENT_URI, abandonId)).build());
                    checkOperations(contentResolver, updateOperations, false);
                }
            }

            // The forced flush commits the remaining deletes before any update or insert is
            // queued, so later batches start from an empty list unless that batch failed.
            checkOperations(contentResolver, updateOperations, true);

            // One ContentValues is reused for every row and cleared before each fill, so no key
            // from the previous row carries over.
            ContentValues cv = new ContentValues();
            Iterator<LockParkingsStateInfo> itLocalNew = needUpdateRemoteParkings.iterator();
            while (itLocalNew.hasNext()) {
                LockParkingsStateInfo info = itLocalNew.next();
                cv.clear();
                info.toContentValues(cv);
                updateOperations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(CarLocksInfo.CONTENT_URI, info.mId))
                        .withValues(cv).build());
                // Only one child table is written per changed lock, and lessee info is checked
                // first when both are set. An existing child row is updated by selecting ref_id
                // equal to the lock's row id; a missing one is inserted.
                if (info.mLesseeInfo != null) {
                    cv.clear();
                    info.mLesseeInfo.toContentValues(cv);
					if (info.mNeedInsertLessee) {
						updateOperations.add(ContentProviderOperation.newInsert(LesseeInfo.CONTENT_URI)
						        .withValues(cv).build());
					} else {
						updateOperations.add(ContentProviderOperation.newUpdate(LesseeInfo.CONTENT_URI)
						        .withSelection("ref_id=?", new String[] { String.valueOf(info.mId) })
						        .withValues(cv).build());
					}
                } else if (info.mLessorInfo != null) {
                    cv.clear();
                    info.mLessorInfo.toContentValues(cv);
					if (info.mNeedInsertLessor) {
						updateOperations.add(ContentProviderOperation.newInsert(LessorInfo.CONTENT_URI)
						        .withValues(cv).build());
					} else {
						updateOperations.add(ContentProviderOperation.newUpdate(LessorInfo.CONTENT_URI)
						        .withSelection("ref_id=?", new String[] { String.valueOf(info.mId) })
						        .withValues(cv)
						        .build());
					}
                }
                // The check runs only after the lock update and its child operation are both
                // queued.
                checkOperations(contentResolver, updateOperations, false);
            }

            // New remote locks are inserted, each followed by its lessor or lessee row, with
            // lessor info checked first here.
            itLocalNew = unSyncedRemoteParkings.iterator();
            while (itLocalNew.hasNext()) {
                LockParkingsStateInfo info = itLocalNew.next();
                cv.clear();
                info.toContentValues(cv);
                LogUtils.d(TAG, "unSyncedRemoteParkings lock values " + cv.toString());
                updateOperations.add(ContentProviderOperation.newInsert(CarLocksInfo.CONTENT_URI)
                        .withValues(cv).build());
                if (info.mLessorInfo != null) {
                    cv.clear();
                    info.mLessorInfo.toContentValues(cv);
                    LogUtils.d(TAG, "unSyncedRemoteParkings lessor values " + cv.toString());
                    // The child row gets its ref_id from the lock insert through a back reference
                    // to that operation's index in the same batch. For example, with two
                    // operations already queued, the lock insert lands at index 2 and backValue is
                    // 2. The child insert goes to index 3, and its ref_id becomes the row id
                    // produced by the insert at index 2.
                    int backValue = updateOperations.size() - 1;
                    updateOperations.add(ContentProviderOperation.newInsert(LessorInfo.CONTENT_URI)
                            .withValues(cv).withValueBackReference("ref_id", backValue).build());
                } else if (info.mLesseeInfo != null) {
                    cv.clear();
                    info.mLesseeInfo.toContentValues(cv);
                    int backValue = updateOperations.size() - 1;
                    updateOperations.add(ContentProviderOperation.newInsert(LesseeInfo.CONTENT_URI)
                            .withValues(cv).withValueBackReference("ref_id", backValue).build());
                }
                // Flushing only after both inserts are queued keeps the back-referenced index
                // inside the batch it points to; a flush between the two would leave backValue
                // pointing outside the batch.
                checkOperations(contentResolver, updateOperations, false);
            }

            // Final batch for whatever the last loop left below five. An
            // OperationApplicationException is logged, while a RemoteException leaves the method
            // through its throws clause.
            if (updateOperations.size() > 0) {
                try {
                    contentResolver.applyBatch("com.melvilia.pokebao", updateOperations);
                } catch (OperationApplicationException e) {
                    LogUtils.d(TAG, "delete old parkings error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } finally {
            LogUtils.d(TAG, "Sync syncSpecificParkings end");
        }
    }

    // Applies the pending operations once five are queued, or all of them when forced.
    private void checkOperations(ContentResolver cr, ArrayList<ContentProviderOperation> list,
            boolean isForce) {
        // If the batch fails, the exception is logged and the list is not cleared, so those
        // operations are sent again with the next batch attempt.
        if (list.size() >= 5 || (isForce && list.size() > 0)) {
            try {
                cr.applyBatch("com.melvilia.pokebao", list);
                list.clear();
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.d(TAG, "checkOperations delete old parkings error " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same reconcile pattern to the order table, but with no throttle and no child
     * tables. Duplicate orders and orders without a server id are deleted, as are local orders the
     * server no longer lists. Changed orders are updated by local row id and new ones are
     * inserted.
     */
    @Override
    public void syncOrderLists() throws RemoteException {
        LogUtils.d(TAG, "Sync syncOrderLists Begin");

        try {
            Cursor localOrdersCursor = null;
            ContentResolver contentResolver = mContext.getContentResolver();

            HashMap<String, OrderListStateInfo> localOrdersMap
                    = new HashMap<String, OrderListStateInfo>();
            List<Long> abandonOrdersMap = new ArrayList<Long>();

            HashMap<String, OrderListStateInfo> remoteOrdersMap
                    = new HashMap<String, OrderListStateInfo>();

            try {
                localOrdersCursor = contentResolver.query(OrderListInfo.CONTENT_URI,
                        OrderListInfo.PROJECTIONS, null, null,
                        "server_id ASC");
                if (localOrdersCursor != null) {
                    LogUtils.d(TAG, "sync service local count " + localOrdersCursor.getCount());
                }

                while (localOrdersCursor != null && localOrdersCursor.moveToNext()) {
                    OrderListStateInfo local = new OrderListStateInfo(localOrdersCursor);
                    LogUtils.d(TAG, "local " + local.mId + "/" +
                            local.mServerid);
                    // An order without a server id, or a later duplicate of one, is marked for
                    // deletion; the first row returned for each server id is kept.
                    if (!TextUtils.isEmpty(local.mServerid)) {
                        if (!localOrdersMap.containsKey(local.mServerid)) {
                            localOrdersMap.put(local.mServerid, local);
                        } else {
                            abandonOrdersMap.add(local.mId);
                        }
                    } else {
                        abandonOrdersMap.add(local.mId);
                    }
                }
            } finally {
                if (localOrdersCursor != null) {
                    localOrdersCursor.close();
                }
            }

            ArrayList<OrderListStateInfo> unSyncedRemoteOrders
                    = new ArrayList<OrderListStateInfo>();
            ArrayList<OrderListStateInfo> needUpdateRemoteOrders
                    = new ArrayList<OrderListStateInfo>();

			HttpPost httpRequest = new HttpPost(RequestUtils.getMyOrders());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("apiToken",
					DefaultSharePreference.getInstance(mContext).getUserToken()));
			HttpEntity httpEntity = null;
			try {
				httpEntity = new UrlEncodedFormEntity(params, "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (httpEntity != null) {
			    httpRequest.setEntity(httpEntity);
			}
            try{
                HttpResponse httpResponse = HttpManager.execute(mContext, httpRequest);
                // Same status handling as the lock sync: a non-200 reply shows the toast and
                // returns before any write.
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    LogUtils.ds(TAG, "syncOrderLists res:" + strResult);
                    try {
						JSONObject response = new JSONObject(strResult);
						if (response.getInt("result") == 0) {
							JSONArray datas = response.getJSONArray("data");
							int count = datas.length();
							for (int i = 0; i < count; i++) {
							    OrderListStateInfo order = null;
							    try {
							        order = new OrderListStateInfo(datas.getJSONObject(i));
							    } catch (JSONException e) {
							        LogUtils.d(TAG, "LocalOrdersInfo from JSON Error " + e.getMessage());
							        continue;
							    }
							    // An order whose server id matches no local row is new. A matched
							    // one is updated only when compareRemote returns false, and it is
							    // removed from the map either way.
							    if (!localOrdersMap.containsKey(order.mServerid)) {
							        unSyncedRemoteOrders.add(order);
							    } else {
							        OrderListStateInfo localOrder
							        = localOrdersMap.get(order.mServerid);
							        if (localOrder != null) {
							            if (!localOrder.compareRemote(order)) {
							                order.setId(localOrder.mId);
							                needUpdateRemoteOrders.add(order);
							            }
							            localOrdersMap.remove(order.mServerid);
							        }
							    }
							}
						} else {
							// A non-zero result returns before any delete, keeping the local
							// orders as they were.
							return;
						}
					} catch (JSONException e) {
						LogUtils.d(TAG, "syncSpecificOrders JSONObject error " + e.getMessage());
						e.printStackTrace();
						return;
					}
                }else{
                    LogUtils.d(TAG, "syncSpecificOrders error " + httpResponse.getStatusLine());
                    if (mContext != null) {
                        Toast.makeText(mContext, mContext.getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } catch (IOException e) {
                LogUtils.d(TAG, "syncSpecificOrders Exception " + e.getMessage());
                return;
            }

        ArrayList<ContentProviderOperation> updateOperations
                = new ArrayList<ContentProviderOperation>();
        // Leftover map entries are local orders the server no longer lists, and they are deleted
        // in batches of five.
        Iterator<OrderListStateInfo> itLocal = localOrdersMap.values().iterator();
            while (itLocal.hasNext()) {
                OrderListStateInfo info = itLocal.next();
                updateOperations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(OrderListInfo.CONTENT_URI, info.mId)).build());
                checkOperations(contentResolver, updateOperations, false);
            }

            if (abandonOrdersMap.size() > 0) {
                Iterator<Long> itAbandon = abandonOrdersMap.iterator();
                while (itAbandon.hasNext()) {
                    long abandonId = itAbandon.next();
                    updateOperations.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(OrderListInfo.CONTENT_URI, abandonId)).build());
                    checkOperations(contentResolver, updateOperations, false);
                }
            }

            // Deletes are committed before updates and inserts are queued.
            checkOperations(contentResolver, updateOperations, true);

            ContentValues cv = new ContentValues();
            Iterator<OrderListStateInfo> itLocalNew = needUpdateRemoteOrders.iterator();
            while (itLocalNew.hasNext()) {
                OrderListStateInfo info = itLocalNew.next();
                cv.clear();
                info.toContentValues(cv);
                updateOperations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(OrderListInfo.CONTENT_URI, info.mId))
                        .withValues(cv).build());
                checkOperations(contentResolver, updateOperations, false);
            }

            // Orders have no child rows, so each insert stands alone and the five-operation flush
            // can fall between any two of them.
            itLocalNew = unSyncedRemoteOrders.iterator();
            while (itLocalNew.hasNext()) {
                OrderListStateInfo info = itLocalNew.next();
                cv.clear();
                info.toContentValues(cv);
                LogUtils.d(TAG, "unSyncedRemoteOrders lock values " + cv.toString());
                updateOperations.add(ContentProviderOperation.newInsert(OrderListInfo.CONTENT_URI)
                        .withValues(cv).build());
                checkOperations(contentResolver, updateOperations, false);
            }

            // Sends the remainder below five; only OperationApplicationException is caught here.
            if (updateOperations.size() > 0) {
                try {
                    contentResolver.applyBatch("com.melvilia.pokebao", updateOperations);
                } catch (OperationApplicationException e) {
                    LogUtils.d(TAG, "delete old orders error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } finally {
            LogUtils.d(TAG, "Sync syncOrderLists end");
        }
    }

    /**
     * Fetches the user's profile and upserts it into the user table keyed by phone number. The
     * throttle works as in the lock sync, under its own preference key.
     */
    @Override
    public void syncUserInfos(boolean force) throws RemoteException {
        SharedPreferences sf = getPreference();
        if (!force) {
            long syncTime = sf.getLong(KEY_UI_SYNCINTERVAL, 0);
            if (syncTime != 0) {
                if ((System.currentTimeMillis() - syncTime) < SYNC_INTERVAL) {
                    return;
                }
            }
        }
        // Stored before the request, so a failed fetch still delays the next unforced run by 30
        // seconds.
        sf.edit().putLong(KEY_UI_SYNCINTERVAL, System.currentTimeMillis()).apply();

        HttpPost httpRequest = new HttpPost(RequestUtils.getUserCenterInfoUrl());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiToken",
                DefaultSharePreference.getInstance(mContext).getUserToken()));
        HttpEntity httpEntity = null;
        try {
            httpEntity = new UrlEncodedFormEntity(params, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (httpEntity != null) {
            httpRequest.setEntity(httpEntity);
        }
        try {
            HttpResponse httpResponse = HttpManager.execute(mContext, httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                JSONObject response = new JSONObject(strResult);
                if (response.getInt("result") == 0) {
                    JSONObject data = response.getJSONObject("data");
                    String contact = data.getString("mobile");
                    // The phone number is the match key, and an empty one ends the sync with
                    // nothing written.
                    if (!TextUtils.isEmpty(contact)) {
                        boolean isInsert = true;
                        long serverId = -1;
                        long recordId = -1;
                        Cursor cursor = null;
                        ContentResolver cr = mContext.getContentResolver();
                        try {
                            cursor = cr.query(UserInfo.CONTENT_URI,
                                    new String[] { "phone", "server_id", "_id"},
                                    null, null, null);
                            // Every user row is scanned. If several hold the same phone, the last
                            // one read supplies recordId; if none matches, the values are inserted
                            // as a new row.
                            while (cursor.moveToNext()) {
                                if (contact.equals(cursor.getString(0))) {
                                    isInsert = false;
                                    serverId = cursor.getLong(1);
                                    recordId = cursor.getLong(2);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // getString, getDouble and getInt throw JSONException when a key is
                        // missing, which jumps to the catch below before anything is written.
                        String name = data.getString("nickname");
                        String carNum = data.getString("carNumber");
                        String sex = data.getString("gender");
                        double money = data.getDouble("money");
                        double coupons = data.getDouble("coupons");
                        int orders = data.getInt("orders");
                        // The server id is read as an int and widened to long.
                        long serv_id = data.getInt("id");

                        // Only non-empty strings and positive numbers are stored, so a value of 0
                        // is never written. On update the column keeps its previous value; for
                        // example, a balance that drops to 0 leaves the old remains in place.
                        ContentValues cv = new ContentValues();
                        if (!TextUtils.isEmpty(contact)) {
                            cv.put("phone", contact);
                        }
                        if (!TextUtils.isEmpty(name)) {
                            cv.put("name", name);
                        }
                        if (!TextUtils.isEmpty(carNum)) {
                            cv.put("carnum", carNum);
                        }
                        if (!TextUtils.isEmpty(sex)) {
                            cv.put("sex", sex);
                        }
                        if (money > 0) {
                            cv.put("remains", money);
                        }
                        if (coupons > 0) {
                            cv.put("voucher", coupons);
                        }
                        if (orders > 0) {
                            cv.put("order_count", orders);
                        }
                        if (serv_id > 0) {
                            cv.put("server_id", serv_id);
                        }

                        // cv always holds the phone at this point, because an empty contact never
                        // gets here, so the insert or update always runs.
                        if (cv.size() > 0) {
                            if (isInsert) {
                                cr.insert(UserInfo.CONTENT_URI, cv);
                            } else {
                                // The update targets the single matched row by appending recordId
                                // to the table URI.
                                cr.update(
                                        Uri.withAppendedPath(UserInfo.CONTENT_URI, String.valueOf(recordId)),
                                        cv, null, null);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (JSONException e) {
            // Parse errors are printed, an IOException from the request is dropped without a log,
            // and in both cases no user row is written.
            e.printStackTrace();
        }
    }
}
