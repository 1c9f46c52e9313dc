/*
 * Binds car-lock cursor rows to list item views, mapping each named column to a view id much as
 * SimpleCursorAdapter does. The status column is treated specially: its integer is shown as text
 * from PokebaoContracts.formatStat and also sets the row's colors, icon and background. Each bound
 * row view also gets a CarLocksStateHolder built from the cursor as its tag, so the full record
 * travels with the view.
 */
package com.melvilia.pokebao.rentmgr;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;

public class CarLocksListAdapter extends SimpleCursorAdapter {
    /**
     * Kept in this subclass because the overridden bindView reads the column names and target ids
     * from here.
     */
    protected String[] mStrFrom;
    protected int[] mToId;

    public CarLocksListAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
        mStrFrom = from;
        mToId = to;
    }

    public CarLocksListAdapter(Context context, int layout, Cursor c,
            String[] from) {
        // Builds a target array sized to match from, with every entry left at its default of zero.
        this(context, layout, c, from, new int[from.length]);
    }

    /**
     * Resolves column names to indexes on every call. A name missing from the cursor throws
     * IllegalArgumentException, and a null cursor yields null.
     */
    private final int[] findAllColumns(Cursor c, String[] from) {
        int[] retFrom = new int[from.length];
        if (c != null) {
            int count = from.length;
            for (int i = 0; i < count; i++) {
                retFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            retFrom = null;
        }

        return retFrom;
    }

    /**
     * Every branch sets text color, icon and background, because list rows are reused and a row
     * must not keep the styling of its previous status.
     */
    private void formatView(Context context, View view, int stat) {
        if(null == view) return;
        TextView tv = (TextView)view.findViewById(R.id.carlocks_item_addr);
        TextView stv = (TextView)view.findViewById(R.id.carlocks_item_stat);
        ImageView iv = (ImageView)view.findViewById(R.id.carlocks_item_enter);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarLocksStateHolder civ = (CarLocksStateHolder) v.getTag();
            }
        });
        // RESERVED and MANDATE share the yellow background with white text. RENT uses a red
        // background with orange text, rgb(243, 151, 0). Any other status gets black text on a
        // white background.
        switch(stat) {
        case PokebaoContracts.STAT_CARLOCKS.RESERVED:
        case PokebaoContracts.STAT_CARLOCKS.MANDATE:
            if(null != tv) {
                tv.setTextColor(Color.WHITE);
            }
            if(null != stv) {
                stv.setTextColor(Color.WHITE);
            }
            if(null != iv) {
                iv.setImageResource(R.drawable.carlocks_item_enter_white);
            }
            view.setBackgroundResource(R.drawable.carlocks_listitem_yellow);
            break;
        case PokebaoContracts.STAT_CARLOCKS.RENT:
            if(null != tv) {
                tv.setTextColor(Color.rgb(243, 151, 0));
            }
            if(null != stv) {
                stv.setTextColor(Color.rgb(243, 151, 0));
            }
            if(null != iv) {
                iv.setImageResource(R.drawable.carlocks_item_enter_yellow);
            }
            view.setBackgroundResource(R.drawable.carlocks_listitem_red);
            break;
        default:
            if(null != tv) {
                tv.setTextColor(Color.BLACK);
            }
            if(null != stv) {
                stv.setTextColor(Color.BLACK);
            }
            if(null != iv) {
                iv.setImageResource(R.drawable.carlocks_item_enter);
            }
            view.setBackgroundResource(R.drawable.carlocks_listitem_white);
            break;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indexes are looked up for every bound row, so the cursor must contain every name
        // in mStrFrom.
        final int count = mStrFrom.length;
        final int[] from =  findAllColumns(cursor, mStrFrom);
        final int[] to = mToId;

        // The tag is replaced on each bind, so a reused row view carries the record it now shows.
        CarLocksStateHolder civ = CarLocksStateHolder.from(cursor);
        view.setTag(civ);

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                String text = cursor.getString(from[i]);

                // The status column must hold an integer string, because parseInt throws on a null
                // or non-numeric value.
                if(to[i] == R.id.carlocks_item_stat) {
                    final int stat = Integer.parseInt(text);
                    text = PokebaoContracts.formatStat(stat);
                    formatView(context, view, stat);
                }
                // Null column values are replaced with an empty string before they are handed to
                // the view setters.
                if (text == null) {
                    text = "";
                }

                if (v instanceof TextView) {
                    setViewText((TextView) v, text);
                } else if (v instanceof ImageView) {
                    setViewImage((ImageView) v, text);
                } else {
                    // Only TextView and ImageView targets are supported; any other view type found
                    // for a mapped id stops binding with an exception.
                    throw new IllegalStateException(v.getClass().getName()+" is not a  view that can be bounds by this SimpleCursorAdapter");
                }
            }
        }
    }
}
