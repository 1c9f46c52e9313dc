/*
 * Lists parking spaces offered near a chosen address and lets the user reserve one. The launching
 * intent carries the address text, shown in the custom action bar, and a place id. After onCreate
 * the load is posted to the main thread, and beginLoadParkings sends a POST with the user token
 * and place id. Each entry of the JSON reply becomes a string map, which SPArrayAdapter binds into
 * rows with alternating colors. Tapping a row checks the local car-lock table for the same server
 * id and, if no row matches, adds a ReserveLocksFragment on top. That fragment reports back
 * through onFinishedReserve, which reloads the list on success and in both cases pops the whole
 * back stack.
 */
package com.melvilia.pokebao.searchparks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.rentmgr.ReserveLocksFragment;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSPNearbyActivity extends Activity implements ReserveLocksFragment.ReserveFinishedListener {
    private static final String TAG = SearchSPNearbyActivity.class.getSimpleName();

    /**
     * Keys shared by the JSON reply and the row maps. MANDATE_BEGIN, MANDATE_LEN and
     * MANDATE_LOCKPARKINGS are only read from the JSON. MANDATE_PRICEVALUE and MANDATE_TIME are
     * only keys in the row maps. The other three are both read from the JSON and used as map keys.
     */
    static interface LocalParkings_COLUMNS {
        final static String MANDATE_PRICEVALUE = "mandatePriceValue";
        final static String MANDATE_PRICE = "mandatePrice";
        final static String MANDATE_TIME = "mandateTime";
        final static String MANDATE_PSPID = "parkingSpaceId";
        final static String MANDATE_LOCKPARKINGS = "privateParkingSpace";
        final static String MANDATE_LOCKID = "id";
        final static String MANDATE_BEGIN = "mandateBegin";
        final static String MANDATE_LEN = "mandateLength";
    }

    public static final String EXTRA_ADDRESS = "key_address";
    public static final String EXTRA_ADDRESSID = "key_addressid";
    private TextView mABTitle;
    private TextView mHint;
    /**
     * Place id from the launching intent, or -1 when the extra is absent; kept so
     * onFinishedReserve can reload the same list.
     */
    private long mAddrId;
    private ProgressBar mLoading;
    private ListView mList;
    private SimpleAdapter mAdapter;
    // keys mapped to the views of search_sp_listitem.xml
    private final String Projections[] = {
            LocalParkings_COLUMNS.MANDATE_PSPID,
            LocalParkings_COLUMNS.MANDATE_TIME,
            LocalParkings_COLUMNS.MANDATE_PRICE
    };

    /**
     * Builds the intent that starts this screen. Being static with different parameters, it
     * overloads rather than overrides Activity.getIntent(), which onCreate still calls to read
     * these extras back.
     */
    public static Intent getIntent(Context context, String address, long addrId) {
        Intent intent = new Intent(context, SearchSPNearbyActivity.class);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_ADDRESSID, addrId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_actionbar_expanded_bg));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.ab_searchsplist_layout);
        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        // A missing extra gives -1, and that value is still sent as placeId by beginLoadParkings.
        mAddrId = getIntent().getLongExtra(EXTRA_ADDRESSID, -1);
        // The title is set only for a non-empty address; otherwise the custom view keeps its
        // layout text and mABTitle stays null.
        if (!TextUtils.isEmpty(address)) {
            mABTitle = (TextView) actionBar.getCustomView().findViewById(R.id.ab_search_title);
            mABTitle.setText(address);
        }
        actionBar.setHomeAsUpIndicator(R.drawable.quicklogin_back);
        setContentView(R.layout.searchsplist_layout);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        mList = (ListView) findViewById(R.id.splist);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity act = SearchSPNearbyActivity.this;
                @SuppressWarnings ("unchecked")
                HashMap<String, Object> itemData = (HashMap<String, Object>) parent.getItemAtPosition(position);
                String parkingId = String.valueOf(itemData.get(LocalParkings_COLUMNS.MANDATE_LOCKID));
                // Skips the lookup and the fragment transaction when the activity is already
                // finishing or destroyed, since both need a live activity.
                if (!TextUtils.isEmpty(parkingId) && !act.isFinishing() && !act.isDestroyed()) {
                    Cursor c = null;
                    try {
                        // Looks for a local lock row with this server id whose stat is not 1. Any
                        // match blocks the reservation and shows a toast with the matched
                        // serverid.
                        c = act.getContentResolver().query(PokebaoContracts.CarLocksInfo.CONTENT_URI,
                                                           new String[]{"serverid"},
                                                           "serverid=? and stat!=1",
                                                           new String[]{parkingId},
                                                           null);
                        if (c.moveToNext()) {
                            Toast.makeText(act, getString(R.string.dup_lockid) + " " + c.getString(0),
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    // Holds the same integer as the displayed price, stored under a separate key
                    // and passed on as a string.
                    String price = String.valueOf(itemData.get(LocalParkings_COLUMNS.MANDATE_PRICEVALUE));
                    ReserveLocksFragment rlf = ReserveLocksFragment.newInstance(DefaultSharePreference.getInstance(SearchSPNearbyActivity.this).getUserToken(), parkingId, price);
                    // Registers this activity so the fragment's result arrives in
                    // onFinishedReserve.
                    rlf.setmFinishListener(SearchSPNearbyActivity.this);
                    FragmentManager fMgr = getFragmentManager();
                    // Adding to the back stack lets the up button and onFinishedReserve remove the
                    // fragment by popping entries.
                    fMgr.beginTransaction().add(R.id.serach_sp_container, rlf, "ReserveLocksFragment").addToBackStack(null).commit();
                }
                else {
                    LogUtils.d(TAG, "onItemClick failed " + parkingId);
                }
            }
        });
        mHint = (TextView) findViewById(R.id.hint);
        // A Handler made on the main thread posts to its looper, so the request is queued after
        // onCreate and the current message finish.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                beginLoadParkings(mAddrId);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rt = false;
        // Up first closes one stacked fragment, such as an open reservation form, and only
        // finishes the activity when the back stack is empty.
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
            else {
                finish();
            }
            rt = true;
        } else {
            rt = super.onOptionsItemSelected(item);
        }
        return rt;
    }

    /**
     * Posts apiToken and placeId. On result 0 with entries it builds a new adapter and hides the
     * hint; with zero entries it shows the hint and leaves the current adapter in place. Any other
     * result changes neither the list nor the hint. The spinner is hidden after every response and
     * on network errors, but this method never shows it itself.
     */
    void beginLoadParkings(long addrId) {
        RequestQueue rq = VolleyController.getInstance(this).getRequestQueue();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("apiToken", DefaultSharePreference.getInstance(this).getUserToken());
        params.put("placeId", String.valueOf(addrId));
        NormalPostRequest post = new NormalPostRequest(RequestUtils.getSearchSP(),
                params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int result = response.getInt("result");
                            int count;
                            if (result == 0) {
                                JSONArray datas = response.getJSONArray("data");
                                count = datas.length();
                                List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>(count);
                                JSONObject privLock;
                                final int hashLen = Projections.length;
                                long sTimestamp;
                                // Formats in the device's default time zone; Locale.US only fixes
                                // how the digits are written.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
                                String begin, end;
                                long len;
                                for (int i = 0; i < count; i++) {
                                    // The capacity hint is the three projected keys, but five
                                    // entries are put; the map grows as needed.
                                    HashMap<String, String> data = new HashMap<String, String>(hashLen);
                                    JSONObject item = datas.getJSONObject(i);
                                    data.put(LocalParkings_COLUMNS.MANDATE_PRICEVALUE, String.valueOf(item.getInt(LocalParkings_COLUMNS.MANDATE_PRICE)));
                                    data.put(LocalParkings_COLUMNS.MANDATE_PRICE, String.valueOf(item.getInt(LocalParkings_COLUMNS.MANDATE_PRICE)));
                                    // mandateBegin is used as epoch milliseconds and mandateLength
                                    // as a millisecond span added to it. For example, a length of
                                    // 7200000 makes the end two hours after the begin, so a row
                                    // reads like "… 08:00至… 10:00".
                                    sTimestamp = item.getLong(LocalParkings_COLUMNS.MANDATE_BEGIN);
                                    Calendar cc = Calendar.getInstance();
                                    cc.setTimeInMillis(sTimestamp);
                                    begin = dateFormat.format(cc.getTime());
                                    len = item.getLong(LocalParkings_COLUMNS.MANDATE_LEN);
                                    cc.setTimeInMillis(sTimestamp + len);
                                    end = dateFormat.format(cc.getTime());
                                    data.put(LocalParkings_COLUMNS.MANDATE_TIME, begin + "至" + end);
                                    privLock = item.getJSONObject(LocalParkings_COLUMNS.MANDATE_LOCKPARKINGS);
                                    // The display text appends "车位" to parkingSpaceId. The
                                    // separate id stored under MANDATE_LOCKID is what a tap uses
                                    // for the lookup and the reservation.
                                    data.put(LocalParkings_COLUMNS.MANDATE_PSPID, privLock.getString(LocalParkings_COLUMNS.MANDATE_PSPID) + "车位");
                                    data.put(LocalParkings_COLUMNS.MANDATE_LOCKID, privLock.getString(LocalParkings_COLUMNS.MANDATE_LOCKID));
                                    lists.add(data);
                                }
                                // With zero entries the old adapter stays. After a successful
                                // reservation it was already cleared by onFinishedReserve, so the
                                // list is then empty.
                                if (count > 0) {
                                    // update UI

                                    mAdapter = new SPArrayAdapter(SearchSPNearbyActivity.this,
                                            lists,
                                            R.layout.search_sp_listitem,
                                            Projections,
                                            new int[] {
                                                    R.id.sp_placeid,
                                                    R.id.sp_mandatetime,
                                                    R.id.sp_mandateprice
                                            });
                                    if (mList != null) {
                                        mList.setAdapter(mAdapter);
                                    }
                                    mHint.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    mHint.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after success, after a non-zero result and after a
                        // JSONException, so the spinner never stays on once a reply arrives.
                        updateLoadingState(false);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateLoadingState(false);
                    }
                });
        rq.add(post);
    }

    /**
     * INVISIBLE keeps the spinner's layout space, so the surrounding views do not shift.
     */
    void updateLoadingState(boolean visible) {
        if (mLoading != null) {
            mLoading.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * On success the list is cleared, the spinner shown and the same place reloaded. Both branches
     * then pop once per back stack entry counted at the start; popBackStack is asynchronous, so
     * the count does not change while the loop runs.
     */
    @Override
    public void onFinishedReserve(boolean status, String msg) {
        if (status) {
            mList.setAdapter(null);
            updateLoadingState(true);
            beginLoadParkings(mAddrId);
            Toast.makeText(this, getString(R.string.operation_success),
                    Toast.LENGTH_SHORT).show();
            FragmentManager fMgr = getFragmentManager();
            for (int i = fMgr.getBackStackEntryCount(); i > 0; i--) {
                getFragmentManager().popBackStack();
            }
        } else {
            Toast.makeText(this, getString(R.string.operation_failed) + " " + msg,
                    Toast.LENGTH_SHORT).show();
            FragmentManager fMgr = getFragmentManager();
            for (int i = fMgr.getBackStackEntryCount(); i > 0; i--) {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * A SimpleAdapter that binds the Projections keys to the three row views, then recolors every
     * row according to its position.
     */
    private class SPArrayAdapter extends SimpleAdapter {
        private final int RED = Color.rgb(234, 84, 20);
        private final int YELLOW = Color.rgb(243, 151, 0);

        public SPArrayAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Positions 0, 2, 4 and so on take the first branch with a yellow background.
            // Positions 1, 3 and so on take the second branch with the R.color.red background.
            return formatView(position % 2 == 0, v);
        }

        /**
         * Each branch sets every color it touches, so a recycled convertView never keeps the
         * colors of the row it showed before.
         */
        private View formatView(boolean isOdd, View v) {
            if (isOdd) {
                v.setBackgroundColor(YELLOW);
                TextView text = (TextView) v.findViewById(R.id.sp_placeid);
                text.setTextColor(RED);
                text = (TextView) v.findViewById(R.id.sp_mandatetime);
                text.setTextColor(YELLOW);
                text.setBackgroundColor(RED);
            }
            else {
                v.setBackgroundColor(v.getResources().getColor(R.color.red));
                TextView text = (TextView) v.findViewById(R.id.sp_placeid);
                text.setTextColor(YELLOW);
                text = (TextView) v.findViewById(R.id.sp_mandatetime);
                text.setTextColor(RED);
                text.setBackgroundColor(YELLOW);
            }
            return v;
        }
    }

}
