/*
 * Serves the app's parking-lock, lessor, lessee, user and order tables through content URIs, and
 * forwards refresh requests to a bound sync service. Each read or write resolves the URI with
 * findMatch and picks the table by shifting the match code right by SHIFTOFFSET into TABLE_NAMES.
 * It then runs the SQL on one lazily opened shared database and registers or fires change
 * notifications on the contract URIs, so observing cursors requery. onCreate must run first: it
 * registers the URI patterns, initialises the contract classes, starts the background handler
 * thread and schedules the service bind. call() posts refresh requests to that thread, and they
 * reach the service only once its binding has arrived.
 */
package com.melvilia.pokebao.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvilia.pokebao.db.PokebaoContracts.CarLocksInfo;
import com.melvilia.pokebao.db.PokebaoContracts.LesseeInfo;
import com.melvilia.pokebao.db.PokebaoContracts.LessorInfo;
import com.melvilia.pokebao.db.PokebaoContracts.OrderListInfo;
import com.melvilia.pokebao.db.PokebaoContracts.SEARCH_TYPE;
import com.melvilia.pokebao.db.PokebaoContracts.UserInfo;
import com.melvilia.pokebao.sync.ISyncService;
import com.melvilia.pokebao.sync.SyncService;
import com.melvilia.pokebao.utils.LogUtils;

import java.util.Locale;

public class PokebaoContentProvider extends ContentProvider {
	/**
	 * Filled by init() from onCreate; an unmatched URI yields NO_MATCH (-1), which findMatch turns
	 * into an exception.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private HandlerThread mHandlerThread;
	/**
	 * Handler on mHandlerThread; call() and postConnectSyncService post work here, so binder calls
	 * to the sync service leave the caller's thread free.
	 */
	private Handler mHander;
	private SQLiteOpenHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	private ServiceConnection mConnection;
	/**
	 * Set when the binding arrives and cleared on disconnect; while it is null, refresh requests
	 * do nothing.
	 */
	private ISyncService mService;
	
	private static final String TAG = PokebaoContentProvider.class.getSimpleName();
	
	/**
	 * Match codes carry the table index in the bits from SHIFTOFFSET upward, e.g. 0x1000 >>> 12 =
	 * 1 selects carlock_lessor_tbl, while the low bits tell the collection form from the
	 * single-row form.
	 */
	private static final int CP_RENTPARKING_LESSOR_INFO = 0x1000;		//单车位出租者信息
	private static final int CP_RENTPARKING_LESSOR_INFO_ID = 0x1001;	//单车位基本信息ID
	
	private static final int CP_RENTPARKING_LESSEE_INFO = 0x2000;		//单车位承租者信息
	private static final int CP_RENTPARKING_LESSEE_INFO_ID = 0x2001;	//单车位基本信息ID	
	
	/**
	 * Base 0 keeps both lock codes at table index 0, carlock_tbl, since 0x1 >>> 12 = 0.
	 */
	private static final int CP_PARKINGLOCKS_BASE = 0x0;
	private static final int CP_PARKINGLOCKSINFOS = CP_PARKINGLOCKS_BASE;		//所有车位锁信息
	private static final int CP_PARKINGLOCK_ID = CP_PARKINGLOCKS_BASE + 1;	//单车位基本信息ID
	
	private static final int CP_USERINFO_BASE = 0x3000;
	private static final int CP_USERINFOS = CP_USERINFO_BASE;
	private static final int CP_USERINFO_ID = CP_USERINFO_BASE + 1;

	
	/**
	 * Order codes start at base + 1, but both 0x4001 and 0x4002 still shift down to index 4,
	 * order_tbl.
	 */
	private static final int CP_ORDERLIST_BASE = 0x4000;
	private static final int CP_ORDERLIST = CP_ORDERLIST_BASE  + 1;
	private static final int CP_ORDERLIST_ID = CP_ORDERLIST_BASE + 2;
	
	/**
	 * Keys 0 to 4 are put in order, so valueAt(i) and get(i) return the same table name; the
	 * match-code shift relies on this.
	 */
	private static final SparseArray<String> TABLE_NAMES = new SparseArray<>(11);
	
	// the table index is stored in the match code bits above this offset
	private static final int SHIFTOFFSET = 0xC;
	
	static {
		TABLE_NAMES.put(0, "carlock_tbl");
		TABLE_NAMES.put(1, "carlock_lessor_tbl");
		TABLE_NAMES.put(2, "carlock_lessee_tbl");
		TABLE_NAMES.put(3, "user_info");
		TABLE_NAMES.put(4, "order_tbl");
	}

	/**
	 * Resolves the URI to a match code, throwing IllegalArgumentException for any URI that fits no
	 * registered pattern, and logs the code when debug logging is on.
	 */
	private static int findMatch(Uri uri, String methodName) {
        final int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, methodName + ": uri=" + uri + ", match is " + match);
        }
        return match;
    }
    
    /**
     * Builds a WHERE clause that pins the row id and ANDs any caller selection in parentheses,
     * e.g. id "7" with selection "stat=1" gives "_id=7 AND (stat=1)", and a null selection gives
     * just "_id=7". The id comes from a path segment accepted by the matcher's # wildcard, so it
     * is numeric.
     */
    private static String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(40);
        sb.append("_id=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
    
    /**
     * Static lock so only one thread opens the database; later calls return the cached handle.
     */
    private static final Object sDatabaseLock = new Object();
    
    /**
     * Opens a writable database through a new DatabaseHelper on first use and caches it in
     * mDatabase; every read, write and RESET_DATABASE goes through here, so they all share one
     * connection.
     */
    public SQLiteDatabase getDatabase(Context context) {
		synchronized (sDatabaseLock) {
			if (mDatabase != null)	return mDatabase;
			
			DatabaseHelper dbHelper = new  DatabaseHelper(context);
			mDatabase = dbHelper.getWritableDatabase();
			return mDatabase;
		}
	}
    
	/**
	 * Registers the ten URI patterns; each collection path has a path/# form whose id is read back
	 * as path segment 1.
	 */
	private void init() {
		sURIMatcher.addURI("com.melvilia.pokebao", "rentparkings", CP_PARKINGLOCKSINFOS);
		sURIMatcher.addURI("com.melvilia.pokebao", "rentparkings/#", CP_PARKINGLOCK_ID);
		
		sURIMatcher.addURI("com.melvilia.pokebao", "lessorinfo", CP_RENTPARKING_LESSOR_INFO);
		sURIMatcher.addURI("com.melvilia.pokebao", "lessorinfo/#", CP_RENTPARKING_LESSOR_INFO_ID);
		
		sURIMatcher.addURI("com.melvilia.pokebao", "lesseeinfo", CP_RENTPARKING_LESSEE_INFO);
		sURIMatcher.addURI("com.melvilia.pokebao", "lesseeinfo/#", CP_RENTPARKING_LESSEE_INFO_ID);
		
		sURIMatcher.addURI("com.melvilia.pokebao", "userinfos", CP_USERINFOS);
		sURIMatcher.addURI("com.melvilia.pokebao", "userinfos/#", CP_USERINFO_ID);
		
		sURIMatcher.addURI("com.melvilia.pokebao", "orderlist", CP_ORDERLIST);
		sURIMatcher.addURI("com.melvilia.pokebao", "orderlist/#", CP_ORDERLIST_ID);	
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		// Patterns must be registered before any query, insert, update or delete, since findMatch
		// rejects every URI until then.
		init();
		PokebaoContracts.UserInfo.init();
		PokebaoContracts.CarLocksInfo.init();
		PokebaoContracts.LessorInfo.init();
		PokebaoContracts.LesseeInfo.init();
		PokebaoContracts.OrderListInfo.init();
		
		// The thread is started before the Handler is built on its looper, and
		// postConnectSyncService needs mHander non-null, so this order matters.
		mHandlerThread = new HandlerThread("AsyncServiceThread");   
        mHandlerThread.start();
        mHander = new Handler(mHandlerThread.getLooper());
        postConnectSyncService();
		return true;
	}

	/**
	 * Reads the table chosen by the match code, with an optional row limit, and sets a
	 * notification URI so the cursor refreshes when insert, update or delete notifies that URI.
	 * Item URIs narrow the rows with whereWithId.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
        final String uriString;
        int match;
        try {
            match = findMatch(uri, "query");
        } catch (IllegalArgumentException ex) {
            uriString = uri.toString();
            LogUtils.d(TAG, "failed to find " + uriString);
            throw ex;
        }
		
        // A missing limit parameter gives null, which means no LIMIT clause.
        String limit = uri.getQueryParameter("limit");
		SQLiteDatabase db = getDatabase(getContext());
		// Table index from the match code, e.g. 0x2001 (lessee item) >>> 12 = 2 gives
		// carlock_lessee_tbl.
		String tableName = TABLE_NAMES.valueAt(match >>> SHIFTOFFSET);
		
		ContentResolver cr = getContext().getContentResolver();
		switch (match) {
		case CP_PARKINGLOCKSINFOS:
			c = db.query(tableName, projection, selection, selectionArgs, null,
                    null, sortOrder, limit);
			c.setNotificationUri(cr, CarLocksInfo.CONTENT_URI);
			break;
		case CP_PARKINGLOCK_ID:
			 {
	                // Segment 1 is the id in rentparkings/<id>; Long.valueOf turns it into the
	                // item notification URI.
	                String id = uri.getPathSegments().get(1);
	                c = db.query(tableName, projection, whereWithId(id, selection),
	                        selectionArgs, null, null, sortOrder, limit);
	                c.setNotificationUri(cr, ContentUris.withAppendedId(CarLocksInfo.CONTENT_URI, Long.valueOf(id)));
	            }
			break;
		
		case CP_RENTPARKING_LESSOR_INFO:
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
			 c.setNotificationUri(cr, LessorInfo.CONTENT_URI);
			break;
		case CP_RENTPARKING_LESSOR_INFO_ID:
		case CP_RENTPARKING_LESSEE_INFO_ID:
			{
				String id = uri.getPathSegments().get(1);
                c = db.query(tableName, projection, whereWithId(id, selection), 
                        selectionArgs, null, null, sortOrder, limit);
               
                // This CarLocksInfo URI is replaced by the item URI set just below, because a
                // cursor keeps only its last notification URI.
                c.setNotificationUri(cr, CarLocksInfo.CONTENT_URI);
                if (match == CP_RENTPARKING_LESSEE_INFO_ID) {
                	c.setNotificationUri(cr, ContentUris.withAppendedId(LesseeInfo.CONTENT_URI, Long.valueOf(id)));
                }else if (match == CP_RENTPARKING_LESSOR_INFO_ID) {
                    c.setNotificationUri(cr, ContentUris.withAppendedId(LessorInfo.CONTENT_URI, Long.valueOf(id)));
                }
			}																
			break;
			
		case CP_RENTPARKING_LESSEE_INFO:
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
			c.setNotificationUri(cr, LesseeInfo.CONTENT_URI);
			break;
		case CP_USERINFOS:
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
			c.setNotificationUri(cr, UserInfo.CONTENT_URI);
			break;
		case CP_USERINFO_ID:
			{
                String id = uri.getPathSegments().get(1);
                c = db.query(tableName, projection, whereWithId(id, selection), 
                        selectionArgs, null, null, sortOrder, limit);
               
                c.setNotificationUri(cr, UserInfo.CONTENT_URI);
			}
			break;
		case CP_ORDERLIST:
			// filter_type must name a SEARCH_TYPE constant, or valueOf throws
			// IllegalArgumentException. PAID keeps rows whose transStatus is TRADE_SUCCESS or
			// TRADE_FINISHED, UNPAY keeps WAIT_BUYER_PAY, and any other constant adds no filter.
			// When the caller gave a selection, the condition is appended after AND.
			String status = uri.getQueryParameter("filter_type");
			if (!TextUtils.isEmpty(status)) {
				SEARCH_TYPE searchType = SEARCH_TYPE.valueOf(status);
				switch(searchType) {
				case PAID:
					if (TextUtils.isEmpty(selection))
						selection = "transStatus='TRADE_SUCCESS' OR transStatus = 'TRADE_FINISHED'";
					else 
						selection += " AND (transStatus='TRADE_SUCCESS' OR transStatus = 'TRADE_FINISHED')";
					break;
				case UNPAY:
					if (TextUtils.isEmpty(selection))
						selection = "transStatus='WAIT_BUYER_PAY'";
					else 
						selection += " AND (transStatus='WAIT_BUYER_PAY')";
					break;
				default:
					break;
				}
			}
			
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
			c.setNotificationUri(cr, OrderListInfo.CONTENT_URI);
			break;
		case CP_ORDERLIST_ID:
			{
                String id = uri.getPathSegments().get(1);
                c = db.query(tableName, projection, whereWithId(id, selection), selectionArgs, null, null, sortOrder, limit);
               
                c.setNotificationUri(cr, ContentUris.withAppendedId(OrderListInfo.CONTENT_URI, Long.valueOf(id)));
			}
			break;
		// Unreachable for URIs findMatch accepts, since every registered code has a case; a null
		// cursor would be returned.
		default:
			break;
		}

		return c;
	}

	/**
	 * Only the user item, lock collection and lock item codes have MIME types; every other URI,
	 * matched or not, gets null.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sURIMatcher.match(uri)) {
		case CP_USERINFO_ID:
			type = "vnd.android.cursor.item/userinfo";
			break;
		case CP_PARKINGLOCKSINFOS:
			type= "vnd.android.cursor.dir/rentparks";
			break;
		case CP_PARKINGLOCK_ID:
			type = "vnd.android.cursor.item/rentparking_id";
			break;
		}
		return type;
	}

	/**
	 * Accepts only collection URIs; item URIs throw. The result is the request URI with the row id
	 * appended, e.g. rentparkings plus id 12 gives rentparkings/12. "foo" is passed as the
	 * null-column hack, so an empty ContentValues still makes a valid INSERT.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String uriString;
        int match;
        try {
            match = findMatch(uri, "insert");
        } catch (IllegalArgumentException ex) {
            uriString = uri.toString();
            LogUtils.d(TAG, "failed to find " + uriString);
            throw ex;
        }
        
        Context context = getContext();
		SQLiteDatabase db = getDatabase(getContext());
		String tableName = TABLE_NAMES.valueAt(match >>> SHIFTOFFSET);
		long rowId = -1;
        Uri result = null;
		switch (match) {
		case CP_PARKINGLOCKSINFOS:
			LogUtils.d(TAG, "insert locks "+values.toString());
			rowId = db.insert(tableName, "foo", values);
            result = ContentUris.withAppendedId(uri, rowId);
            
            // The notification fires before the rowId check below, so observers are told even when
            // the insert failed.
            context.getContentResolver().notifyChange(CarLocksInfo.CONTENT_URI, null);
			break;
		case CP_RENTPARKING_LESSEE_INFO:
			rowId = db.insert(tableName, "foo", values);
            result = ContentUris.withAppendedId(uri, rowId);
            
            context.getContentResolver().notifyChange(LesseeInfo.CONTENT_URI, null);
            
			break;
		case CP_RENTPARKING_LESSOR_INFO:
			LogUtils.d(TAG, "insert Lessor "+values.toString());
			rowId = db.insert(tableName, "foo", values);
            result = ContentUris.withAppendedId(uri, rowId);
            
            context.getContentResolver().notifyChange(LessorInfo.CONTENT_URI, null);
            
			break;
		case CP_USERINFOS:
			rowId = db.insert(tableName, "foo", values);
            result = ContentUris.withAppendedId(uri, rowId);
            
            context.getContentResolver().notifyChange(UserInfo.CONTENT_URI, null);
            break;
		case CP_ORDERLIST:
			LogUtils.d(TAG, "insert orderlist "+values.toString());
			rowId = db.insert(tableName, "foo", values);
            result = ContentUris.withAppendedId(uri, rowId);
            context.getContentResolver().notifyChange(OrderListInfo.CONTENT_URI, null);
            break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure instead of throwing; turning that into an
		// exception means callers never receive a URI ending in -1.
		if (rowId == -1) {
            LogUtils.d(TAG, "inser failde "+tableName+":"+values.toString());
            throw new IllegalArgumentException("insert error "+tableName+":"+values.toString());
        }
		return result;
	}

	/**
	 * Deletes only by item URI for locks, user info and orders; every other matched URI falls
	 * through and returns 0 without touching the database. Observers of the collection URI are
	 * notified only when at least one row was removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final String uriString;
        int match;
        try {
            match = findMatch(uri, "delete");
        } catch (IllegalArgumentException ex) {
            uriString = uri.toString();
            LogUtils.d(TAG, "failed to find " + uriString);
            throw ex;
        }
        
        int result = 0;
        SQLiteDatabase db = getDatabase(getContext());
        String tableName = TABLE_NAMES.valueAt(match >>> SHIFTOFFSET);
        switch (match) {
		case CP_PARKINGLOCK_ID:
			 {
	                String id = uri.getPathSegments().get(1);
	                
	                int count = db.delete(tableName, whereWithId(id, selection), selectionArgs);
	                result = count;
	                if (count > 0) {
						LogUtils.d(TAG, "delete lock " + id + " count " + count);
						getContext().getContentResolver().notifyChange(CarLocksInfo.CONTENT_URI, null);
					}
	            }
			break;
		case CP_USERINFO_ID:
			{
		        String id = uri.getPathSegments().get(1);
		        
		        result = db.delete(tableName, whereWithId(id, selection), selectionArgs);
		        if (result > 0) {
					getContext().getContentResolver().notifyChange(UserInfo.CONTENT_URI, null);
				}
        	}
			break;
		case CP_ORDERLIST_ID:
			{
		        String id = uri.getPathSegments().get(1);
		        
		        result = db.delete(tableName, whereWithId(id, selection), selectionArgs);
		        if (result > 0) {
					getContext().getContentResolver().notifyChange(OrderListInfo.CONTENT_URI, null);
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Updates one row by item URI for locks, user info, lessors, lessees and orders and returns
	 * the changed count; collection URIs return 0 with no write. The collection URI is notified
	 * only when rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final String uriString;
        int match;
        try {
            match = findMatch(uri, "update");
        } catch (IllegalArgumentException ex) {
            uriString = uri.toString();
            LogUtils.d(TAG, "failed to find " + uriString);
            throw ex;
        }

        int result = 0;
		SQLiteDatabase db = getDatabase(getContext());
		String tableName = TABLE_NAMES.valueAt(match >>> SHIFTOFFSET);
		switch (match) {
		case CP_PARKINGLOCK_ID:
			String id = uri.getPathSegments().get(1);
            result = db.update(tableName, values, whereWithId(id, selection), selectionArgs);
            if (result > 0) {
				getContext().getContentResolver().notifyChange(CarLocksInfo.CONTENT_URI, null);
			}
            // A stat value of 0 or more also notifies lessee and lessor observers, even when
            // result is 0.
            if (values.containsKey("stat")) {
				int stat = values.getAsInteger("stat");
				if (stat >= 0) {
					getContext().getContentResolver().notifyChange(LesseeInfo.CONTENT_URI, null);
					getContext().getContentResolver().notifyChange(LessorInfo.CONTENT_URI, null);
				}
			}
			break;
		case CP_USERINFO_ID:
			 {
	                id = uri.getPathSegments().get(1);
	                result = db.update(tableName, values, whereWithId(id, selection), selectionArgs);
	                if (result > 0) {
						getContext().getContentResolver().notifyChange(UserInfo.CONTENT_URI, null);
					}
	            }
			break;
		case CP_RENTPARKING_LESSOR_INFO_ID:
			id = uri.getPathSegments().get(1);
            result = db.update(tableName, values, whereWithId(id, selection), selectionArgs);
            if (result > 0) {
				getContext().getContentResolver().notifyChange(LessorInfo.CONTENT_URI, null);
			}
			break;
		case CP_RENTPARKING_LESSEE_INFO_ID:
			id = uri.getPathSegments().get(1);
            result = db.update(tableName, values, whereWithId(id, selection), selectionArgs);
            if (result > 0) {
				getContext().getContentResolver().notifyChange(LesseeInfo.CONTENT_URI, null);
			}
			break;
		case CP_ORDERLIST_ID:
			id = uri.getPathSegments().get(1);
			result = db.update(tableName, values, whereWithId(id, selection), selectionArgs);
			if (result > 0)
				getContext().getContentResolver().notifyChange(OrderListInfo.CONTENT_URI, null);
			break;
		}
		
		return result;
	}
	
    /**
     * Method names accepted by call(); any other name goes to the base ContentProvider.call.
     */
    private static final String REFRESH_USERINFO = "refresh_userinfo";
    private static final String REFRESH_PARKINGLOCKS = "refresh_parkinglocks";
    private static final String RESET_DATABASE = "reset_database";
    private static final String REFRESH_ORDERS = "refreshOrders";
	/**
	 * The three refresh methods only post work to the handler thread and return null at once, so
	 * the caller neither waits for nor learns the sync outcome. RESET_DATABASE runs synchronously
	 * on the caller's thread.
	 */
	@Override
	public Bundle call(String method, final String arg, Bundle extras) {
		Bundle result = null;
		if (REFRESH_USERINFO.equals(method)) {
			// Here the service is checked when call() runs, not when the runnable runs, so a
			// request made before binding completes is dropped rather than queued.
			if (mService != null) {
				mHander.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							mService.syncUserInfos(false);
						} catch (RemoteException e) {
							LogUtils.d(TAG, "REFRESH_USERINFO Error "+e.getMessage());
							e.printStackTrace();
						}
						
					}
				});
			}
		} else if(REFRESH_PARKINGLOCKS.equals(method)) {
			mHander.post(new Runnable() {
				@Override
				public void run() {
					if (mService == null) {
						return;
					}
					try {
						mService.syncSpecificParkings(true);
					} catch (RemoteException e) {
						LogUtils.d(TAG, "REFRESH_PARKINGLOCKS Error "+e.getMessage());
						e.printStackTrace();
					}		
				}
			});
		} else if (RESET_DATABASE.equals(method)) {
			SQLiteDatabase db = getDatabase(getContext());
			
			// execSQL runs a single statement, so each table is cleared separately
			for (int i = 0; i< TABLE_NAMES.size(); i++) {
				// get(i) relies on the keys being 0 to size - 1; each statement empties a table's
				// rows but keeps the table and its schema.
				db.execSQL(String.format(Locale.US, "delete from %s", TABLE_NAMES.get(i)));
			}
		} else if (method.equals(REFRESH_ORDERS)) {
			mHander.post(new Runnable() {
				
				@Override
				public void run() {
					if(mService != null) {
						try {
							mService.syncOrderLists();
						} catch (RemoteException e) {
							LogUtils.d(TAG, "REFRESH_ORDERS Error "+e.getMessage());
							e.printStackTrace();
						}
					}					
				}
			});
		} else {
			result= super.call(method, arg, extras);
		}
		return result;
	}
	
	/**
	 * Schedules the bind 100 ms later on the handler thread; it does nothing if the handler has
	 * not been created yet, which is why onCreate calls it last.
	 */
	void postConnectSyncService() {
		if (mHander != null) {
			mHander.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					connectSyncService(getContext());
				}
			}, 100L);
		}
	}
	
	/**
	 * Binds to SyncService with BIND_AUTO_CREATE when no live binding is known, creating a fresh
	 * ServiceConnection each time. mService stays null until onServiceConnected delivers the
	 * binder.
	 */
	void connectSyncService(Context context) {
    	if (mConnection == null || mService == null) {
    		mConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Clearing both fields lets the next connectSyncService call bind again.
					mConnection = null;
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Wraps the binder through the AIDL stub; the refresh runnables then call it
					// from the handler thread.
					mService = ISyncService.Stub.asInterface(service);		
				}
    			
    		};
    		
    		Intent intent = new Intent(context, SyncService.class);	
    		context.bindService(intent, mConnection , Context.BIND_AUTO_CREATE);
		}
    }

}
