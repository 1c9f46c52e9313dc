/*
 * Fills the drawer header with the stored user name, car number and last payment as soon as its
 * child views are inflated. All three values are read from DefaultSharePreference each time the
 * layout is inflated. An empty user or car value falls back to fixed placeholder text instead.
 */
package com.melvilia.pokebao.center;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;

public class UserDrawerLayout extends LinearLayout {

    private TextView mUserName;
    private TextView mCarInfo;
    private TextView mBalance;

    public UserDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserDrawerLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate (){
        super.onFinishInflate();

        mUserName = (TextView) findViewById(R.id.drawer_name);
        mCarInfo  = (TextView) findViewById(R.id.drawer_car_number);
        mBalance  = (TextView) findViewById(R.id.drawer_charge_balance);

        DefaultSharePreference shares = DefaultSharePreference.getInstance(getContext());
        String strUser  = shares.getUserInfo();
        String strCarInfo = shares.getCarInfo();

        if (!TextUtils.isEmpty(strUser)) {
            // Only the text before the first colon is shown, e.g. "name:extra" shows "name".
            mUserName.setText(strUser.split(":")[0]);
        } else {
            mUserName.setText("Unknown");
        }

        if (!TextUtils.isEmpty(strCarInfo)) {
            // Inserts a middle dot after the first two characters, e.g. "AB12345" becomes
            // "AB·12345"; the value is assumed to have at least two characters.
            strCarInfo = strCarInfo.substring(0,2) + "·" + strCarInfo.substring(2); 

            mCarInfo.setText(strCarInfo);
        } else {
            mCarInfo.setText(getResources().getString(R.string.drawer_carnumber_no));
        }

        // A missing last payment counts as "0"; a non-numeric value makes parseFloat throw
        // NumberFormatException.
        String lastPay = shares.getLastPay();
        if (lastPay == null)
            lastPay = "0";
        // truncate to two decimal places
        float fBalance = (int)(Float.parseFloat(lastPay) * 100)/100.0F;
        // Worked example: "12.349" times 100 is 1234.9, the int cast gives 1234, divided by 100
        // gives 12.34; a zero result is printed as "0.0￥" directly.
        if (fBalance == 0)
           mBalance.setText("0.0￥");
        else
           mBalance.setText(fBalance + "￥");
    }
}
