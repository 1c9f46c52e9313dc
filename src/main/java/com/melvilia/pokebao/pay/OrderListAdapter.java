/*
 * Binds order rows from a cursor the way SimpleCursorAdapter does, but formats two columns itself.
 * On each call, bindView resolves the column indexes and tags the row with an OrderListStateInfo
 * read from the cursor. It turns the order_date column from milliseconds into a yyyy-MM-dd date.
 * For order_fee, it shows the amount with its unit only for settled trades.
 */
package com.melvilia.pokebao.pay;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.OrderListStateInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OrderListAdapter extends SimpleCursorAdapter{
    /**
     * Column names and target view ids are paired by index, so both arrays must have the same
     * length.
     */
    protected String[] mStrFrom;
    protected int[] mToId;
    private SimpleDateFormat mFormat;
    private Calendar mCalendar;
    public OrderListAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to) {
        super(context, layout, c, from, to);
        mStrFrom = from;
        mToId = to;
        mCalendar = Calendar.getInstance();
        // Shared by every bind; Locale.US keeps the digits Latin whatever the device locale is.
        mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public OrderListAdapter(Context context, int layout, Cursor c, String[] from) {
        // Each target id defaults to 0 in this form.
        this(context, layout, c, from, new int[from.length]);
    }

    /**
     * Maps each name to its cursor index, throwing IllegalArgumentException when a column is
     * missing, and returns null for a null cursor.
     */
    private final int[] findAllColumns(Cursor c, String[] from)
    {
        int count = from.length;
        int[] retFrom = new int[count];
        if(c != null)
        {
            for (int i = 0; i < count; i++) 
            {
                retFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        }
        else
            retFrom = null;
        
        return retFrom;
    }
    
    
    public void bindView(View view, Context context, Cursor cursor) 
    {
        final int count = mStrFrom.length;
        final int[] from = findAllColumns(cursor, mStrFrom);
        final int[] to = mToId;
        // Tags the row view with the order state read from the current cursor row; that state also
        // decides the fee display below.
        OrderListStateInfo ols = new OrderListStateInfo(cursor);
        view.setTag(ols);
        
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                String text = cursor.getString(from[i]);

                if(to[i] == R.id.order_date)
                {
                    // The column holds epoch milliseconds as text, formatted in the default time
                    // zone; text that is not a number throws NumberFormatException.
                    long mills = Long.parseLong(text);
                    mCalendar.setTimeInMillis(mills);
                    text = mFormat.format(mCalendar.getTime());
                }
                
                if(to[i] == R.id.order_fee)
                {
                    try{
                        if(!TextUtils.isEmpty(text))
                            Double.parseDouble(text);
                    } catch(NumberFormatException e) {
                    }
                    
                    // Only the success, closed and finished statuses show the unit next to the
                    // fee; any other status hides it and replaces the fee with a fixed unpaid
                    // label.
                    if("TRADE_SUCCESS".equals(ols.mTransStatus) 
                            || "TRADE_CLOSED".equals(ols.mTransStatus)
                            || "TRADE_FINISHED".equals(ols.mTransStatus))
                    {
                        view.findViewById(R.id.ls_unit).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        view.findViewById(R.id.ls_unit).setVisibility(View.GONE);
                        text = "未支付";
                    }
                            
                }
                
                // A null column binds as empty text.
                if (text == null) {
                    text = "";
                }
                
                if (v instanceof TextView) {
                    setViewText((TextView) v, text);
                } else if (v instanceof ImageView) {
                    // SimpleCursorAdapter reads the text as an image resource id, or as a URI if
                    // it is not a number.
                    setViewImage((ImageView) v, text);
                } else {
                    throw new IllegalStateException(v.getClass().getName() +
                            " is not a " +
                            " view that can be bounds by this SimpleCursorAdapter");
                       }
                   }
               }

    }
    

}
