package com.melvilia.pokebao.rentmgr;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.OrderListStateInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 订单详情: 已支付、已关闭或预订的订单
 */
public class OrderDetailsFragment extends Fragment {

    private static final String KEY_ORDER = "order";

    public static OrderDetailsFragment newInstance(OrderListStateInfo order) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.order_details_fragment, container, false);
        OrderListStateInfo order = getArguments().getParcelable(KEY_ORDER);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ((TextView) layout.findViewById(R.id.order_address)).setText(order.mAddress);
        ((TextView) layout.findViewById(R.id.order_time)).setText(format.format(new Date(order.mCreateTime)));
        if (order.mBookLength > 0) {
            ((TextView) layout.findViewById(R.id.order_booklen)).setText(
                    String.format(Locale.US, "%.1f", order.mBookLength / 3600000f) + getString(R.string.time_hours));
        } else {
            layout.findViewById(R.id.order_booklen).setVisibility(View.GONE);
        }
        ((TextView) layout.findViewById(R.id.order_consume)).setText(order.mTransAmount < 0
                ? "未支付" : String.format(Locale.US, "%.2f", order.mTransAmount)
                + getString(R.string.ls_feeunit));
        return layout;
    }
}
