package com.melvilia.pokebao.searchparks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter for search results. In spinner mode, rows show only the name and distance.
 */
public class SearchParksAdapter extends BaseAdapter {
    private List<SearchInfoBase> mList = new ArrayList<>();
    private Activity mAct;
    private static final String TAG = SearchParksAdapter.class.getSimpleName();
    private boolean DEBUG = true;
    private boolean misSpinner = false;

    public SearchParksAdapter(Activity act) {
        mAct = act;
    }

    public SearchParksAdapter(Activity act, boolean isSpinner) {
        mAct = act;
        misSpinner = isSpinner;
    }

    /**
     * Returns the number of items in the data set held by the adapter.
     *
     * @return The count of items.
     */
    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // position must be in 0..getCount()-1, or the ArrayList throws.
        return mList.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchInfoBase si = mList.get(position);
        if (DEBUG) {
            LogUtils.d(TAG, "getView " + si.toString());
        }

        if (convertView == null) {
            // Rows are reused, so the code below must set every view state it relies on.
            convertView = mAct.getLayoutInflater().inflate(R.layout.search_parks_list_item, null);
        }
        String strDistance;
        // getDistance must return an integer string. "" (the JSON fallback) or a decimal throws
        // NumberFormatException here. "-1" parses and is shown as is.
        int distance = Integer.parseInt(si.getDistance());
        // Above 1000 the value is divided by 1000 and given the longer unit suffix, so 2350
        // becomes "2.35". Exactly 1000 stays in the short unit.
        if (distance > 1000) {
            strDistance = distance / 1000f +
                    "\u5343\u7c73";
        } else {
            strDistance = distance +
                    "\u7c73";
        }

        ((TextView) convertView.findViewById(R.id.list_name)).setText(si.getName() + "(" + strDistance
                + ")");

        if(misSpinner){
            // Returns before the dial setup, so a spinner row never gets a dial listener.
            convertView.findViewById(R.id.tools).setVisibility(View.GONE);
            return convertView;
        }
        View dial = convertView.findViewById(R.id.tools_dial);
        // Both branches set visibility because a recycled row may still carry the previous item's
        // state.
        if (!TextUtils.isEmpty(si.getPhoneNumber())) {
            dial.setVisibility(View.VISIBLE);
            dial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.d(TAG, "tools_dial Clicked");
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + si.getPhoneNumber()));
                    mAct.startActivity(intent);
                }
            });
        } else {
            dial.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void addOriginalDatas(Collection<SearchInfoBase> col) {
        // Does not call notifyDataSetChanged, so the caller must call it before the list shows the
        // new items.
        LogUtils.d(TAG, "addOriginalData " + col.size());
        mList.addAll(col);
    }

    public void addDatas(Collection<SearchInfoBase> col) {
        LogUtils.d(TAG, "addDatas " + col.size());
        mList.addAll(col);
        notifyDataSetChanged();
    }

    public class ItemDataHolder {

    }
}
