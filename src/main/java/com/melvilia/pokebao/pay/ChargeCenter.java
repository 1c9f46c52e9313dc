/*
 * Lets the user type or pick a charge amount and pay it through Alipay or WeChat Pay. The keypad
 * and the preset buttons all route to onClick, which edits the amount text. The submit button
 * strips leading zeros and dispatches on mPayChannel, which is read from DefaultSharePreference at
 * creation and changed through showTypeChooser, which also saves it back. Both pay paths post the
 * user token and fee to a server order endpoint on the shared Volley queue. When the JSON result
 * is 0, they pass the returned order to the matching SDK, and the WeChat API registered along the
 * way is unregistered in onDestroy.
 */
package com.melvilia.pokebao.pay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeCenter extends Activity implements View.OnClickListener{
    private static final String TAG = ChargeCenter.class.getSimpleName();
    
    /**
     * Keypad ids: the first ten are keys whose shown text is appended to the amount, and the last
     * two open the pay type chooser and delete a character.
     */
    private static final int[] BUTTONS = new int[] {
            R.id.pay_panel_1, R.id.pay_panel_2, R.id.pay_panel_3,
            R.id.pay_panel_4, R.id.pay_panel_5, R.id.pay_panel_6,
            R.id.pay_panel_7, R.id.pay_panel_8, R.id.pay_panel_9,
            R.id.pay_panel_0, R.id.pay_panel_type, R.id.pay_panel_clear,
    };
    
    /**
     * Preset amount buttons; each index must line up with CHARGE_VALUES, which onClick uses to
     * turn a press into an amount.
     */
    private static final int[] CHARGE_UNITS = new int[] {
            R.id.pay_100, R.id.pay_300, R.id.pay_500,
            R.id.pay_1000, R.id.pay_3000,
    };
    
    /**
     * Same order and length as CHARGE_UNITS; for example, index 2 (pay_500) sets the amount to
     * 500.
     */
    private static final int[] CHARGE_VALUES = new int[] {
        100, 300, 500, 1000, 3000,        
    };

    private TextView mInputNumber;
    private Button  mPayChargeSubmit;
    private ImageView mPayType;
    /**
     * Serves both as a PAY_CHANNEL_TYPE value and as an index into mPayTypes and the chooser rows,
     * so the two numberings must agree (Alipay is row 0).
     */
    private int mPayChannel;
    private String[] mPayTypes;
    /**
     * Set up only for channels chosen while this screen is open, so this or mAliPayController may
     * be null; the pay methods check before use.
     */
    private IWXAPI mWxApi;
    private AliPayController mAliPayController;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.charge_center);
        
        mInputNumber = (TextView) findViewById(R.id.charge_number);
        mPayChargeSubmit = (Button) findViewById(R.id.pay_charge_submit);
        mPayType = (ImageView) findViewById(R.id.pay_img_type);
        
        mPayChargeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                String fee = mInputNumber.getText().toString().trim();
                // Strips leading zeros: "0050" becomes "50", while "000" becomes empty and shows
                // the error toast instead of paying.
                fee = fee.replaceAll("^0*", "");
                if(TextUtils.isEmpty(fee.trim())) {
                    Toast.makeText(ChargeCenter.this, R.string.pay_error, Toast.LENGTH_SHORT).show();
                } else {
                    // A channel value matching neither case does nothing on submit.
                    switch (mPayChannel) {
                        case DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_ALI: {
                            doAlipay(fee);
                        } break;
                        
                        case DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_WX: {
                            doWechatPay(fee);
                        } break;
                    }
                }
            }
        });
        
        // The custom action bar layout supplies its own back button, which cancels the result just
        // like the system back key.
        final ActionBar actionBar =  getActionBar();
        actionBar.setCustomView(R.layout.pay_actionbar);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.pay_charge);
        actionBar.getCustomView().findViewById(R.id.pay_ab_back).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        mPayChannel = DefaultSharePreference.getInstance(this).getPayChannel();
        mPayTypes = getResources().getStringArray(R.array.charge_type_array);
        // Any saved channel other than Alipay is treated as WeChat, so only one SDK is set up at
        // start.
        if(mPayChannel == DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_ALI) {
            //do alipay
            initAliPay();
            mPayType.setBackgroundResource(R.drawable.alipay);
            mPayType.setContentDescription(mPayTypes[0]);
        } else {
            //do wepay
            initWxPay();
            mPayType.setBackgroundResource(R.drawable.wepay);
            mPayType.setContentDescription(mPayTypes[1]);
        }
        
        initClickListener();
    }
    
    private void initWxPay() {
        // The null guard lets repeated calls reuse the existing API object and register the app id
        // only once.
        if(mWxApi == null) {
            mWxApi = WXAPIFactory.createWXAPI(this, Constants.getWXId(), false);
            mWxApi.registerApp(Constants.getWXId());
        }
    }
    
    private void initAliPay() {
        if(mAliPayController == null) {
            mAliPayController = new AliPayController(this);
        }
    }
    
    @Override
    public void onBackPressed(){
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    

    private void initClickListener() {
        for(int id : BUTTONS) {
            View btn = findViewById(id);
            btn.setOnClickListener(this);
        }
        
        // A long press on the delete key clears the whole amount; returning true consumes the
        // event so no click is also delivered.
        findViewById(R.id.pay_panel_clear).setOnLongClickListener(
                new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mInputNumber.setText("");
                return true;
            }
        });
        
        for(int id : CHARGE_UNITS) {
            findViewById(id).setOnClickListener(this);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
            setResult(RESULT_CANCELED);
            finish();
        } break;
        
        case R.id.pay_ab_back: {
            setResult(RESULT_CANCELED);
            finish();
        } break;
        
        default :
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onClick(View v) {
        // Looks up the pressed view's index in BUTTONS; if it is not there, its index in
        // CHARGE_UNITS picks a preset from CHARGE_VALUES, which replaces the text rather than
        // being appended.
        boolean isButton = false;
        int i = 0;
        String inputContent = mInputNumber.getText().toString();
        
        for(int id : BUTTONS) {
            if(id == v.getId()) {
                isButton = true;
                break;
            }
            i++;
        }
        
        if(!isButton) {
            i = 0;
            for(int id : CHARGE_UNITS) {
                if(id == v.getId()) {
                    isButton = false;
                    break;
                }
                i++;
            }
            
            if(!isButton) {
                // For example, a press on pay_1000 stops the loop at index 3 and sets the amount
                // to "1000".
                mInputNumber.setText("" + CHARGE_VALUES[i]);
                return;
            }
        }

        if(v.getId() == R.id.pay_panel_type) {
            // showTypeDialog
            this.showTypeChooser();
        } else if(v.getId() == R.id.pay_panel_clear) {
            // remove lastCharater
            int contentLen = inputContent.length();
            // Drops the last character when at least two are present, so "123" becomes "12"; a
            // one-character or empty amount is cleared.
            if(contentLen - 2 >= 0) {
                mInputNumber.setText(inputContent.subSequence(0, contentLen - 1));
            } else {
                mInputNumber.setText("");
            }
        } else {
            // add a charater
            String addStr = ((TextView) v).getText().toString();
            mInputNumber.setText(inputContent + addStr);
        }
    }    
    
    private void showTypeChooser() {
        // The current channel is preselected, and the tapped row index is treated directly as a
        // channel value.
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.pay_type_hint)
            .setSingleChoiceItems(mPayTypes, mPayChannel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking the channel that is already selected only closes the dialog.
                    if(which != mPayChannel) {
                        int icon;
                        
                        if(which == DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_ALI) {
                            icon = R.drawable.alipay;
                        } else {
                            icon = R.drawable.wepay;
                        }
                        mPayType.setBackgroundResource(icon);
                        mPayType.setContentDescription(mPayTypes[which]);
                        mPayChannel = which;
                        DefaultSharePreference sp = DefaultSharePreference.getInstance(ChargeCenter.this);
                        // Saves the choice so the next visit to this screen starts on the same
                        // channel.
                        sp.updatePayChannel(which);
                        
                        // The matching SDK is set up on the first switch to it; an object made
                        // earlier is kept, so switching back needs no new setup.
                        switch (which) {
                            case DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_ALI:
                                if(mAliPayController == null) {
                                    initAliPay();
                                }
                                break;
                            case DefaultSharePreference.PAY_CHANNEL_TYPE.PAY_CHANNEL_WX:
                                if(mWxApi == null) {
                                    initWxPay();
                                }
                              break;

                            default:
                                break;
                        }
                    }
                    dialog.dismiss();
                }
            }).create();
            dlg.show();
    }
    
    
    private void doAlipay(String total_fee) {
        // Null when Alipay was never the chosen channel during this activity's life, in which case
        // the user gets the not-supported toast.
        if(mAliPayController == null) {
            Toast.makeText(this, R.string.app_nosupport_tip, Toast.LENGTH_SHORT).show();
        } else {
            RequestQueue rq = VolleyController.getInstance(this).getRequestQueue();
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The order request carries the stored user token and the fee string as entered after
            // zero stripping.
            hashMap.put(RequestUtils.REQUEST_APITOKEN_FILED, 
                    DefaultSharePreference.getInstance(this).getUserToken());
            hashMap.put(RequestUtils.REQUEST_CHARGEFEE_FILED, total_fee);
            NormalPostRequest post = new NormalPostRequest(
                    RequestUtils.getAliPayOrderUrl(), 
                    hashMap, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtils.d(TAG, "getAliPay Order " + response.toString());
                            
                            try {
                                // A result of 0 means the server made an order, and its data
                                // string goes straight to the Alipay controller. Any other result
                                // or a missing field falls through to log the server message, and
                                // the user sees nothing.
                                int result = response.getInt("result");
                                if(result == 0) // success
                                {
                                    String orderInfo = response.getString("data");
                                    mAliPayController.pay(orderInfo);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            try {
                                LogUtils.d(TAG, "getAliPay Order Error:"
                                        + response.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and parse failures, including a reply that is not a JSON
                            // object, show the verification error toast.
                            LogUtils.d(TAG, "getAliPay Order Error: " + error.toString());
                            Toast.makeText(ChargeCenter.this, R.string.verify_key_error, Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                );
            
            rq.add(post);
            rq.start();
        }
    }
    
    
    private void doWechatPay(String total_fee) {
        // Shows the not-supported toast and requests no order when the API was never created or
        // the installed WeChat does not support this API.
        if(mWxApi == null || !mWxApi.isWXAppSupportAPI())
        {
            Toast.makeText(this, R.string.app_nosupport_tip, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Tells the user the order is being fetched before the request goes out.
            Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
            
            /*
             * 访问订单接口
             */
            RequestQueue rq = VolleyController.getInstance(this).getRequestQueue();
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(RequestUtils.REQUEST_APITOKEN_FILED, 
                    DefaultSharePreference.getInstance(this).getUserToken());
            hashMap.put(RequestUtils.REQUEST_CHARGEFEE_FILED, total_fee);
            
            NormalPostRequest post = new NormalPostRequest(
                    RequestUtils.getWxPayOrderUrl(), 
                    hashMap, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtils.d(TAG, "getWxPay Order " + response.toString());
                            
                            try {
                                int result = response.getInt("result");
                                if(result == 0) // success
                                {
                                    // Here data is itself a JSON-encoded string, so it is parsed a
                                    // second time into the order object.
                                    String order = response.getString("data");
                                    JSONObject jsonOrder = new JSONObject(order);
                                    requestWechatPay(jsonOrder);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            try {
                                LogUtils.d(TAG, "getWxPay Order Error:"
                                        + response.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.d(TAG, "Wechat Pay Order Error: " + error.toString());
                            Toast.makeText(ChargeCenter.this, R.string.verify_key_error, Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                );
            
            rq.add(post);
            rq.start();
        } // end of wepay
    }
    
    private void requestWechatPay(JSONObject json) {
        // Checks the API again when the reply arrives; a reply carrying a retcode key is treated
        // as a server error and reported instead of paid.
        if(mWxApi != null && json != null && mWxApi.isWXAppSupportAPI()) {
            try{
                if(json != null){
                    if(!json.has("retcode") ){
                        PayReq req = new PayReq();
                        // Copies each signed field from the server order into the SDK request; a
                        // missing key throws, and the catch below reports it in a toast.
                        req.appId        = json.getString("appid");
                        req.partnerId    = json.getString("partnerid");
                        req.prepayId    = json.getString("prepayid");
                        req.packageValue = json.getString("app_package");
                        req.nonceStr    = json.getString("noncestr");
                        req.timeStamp   = json.getString("timestamp");
                        req.sign        = json.getString("sign");
                        
                        mWxApi.sendReq(req);
                    }else{
                        Log.d("PAY_GET", "服务器请求错误");
                        Toast.makeText(ChargeCenter.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Log.d("PAY_GET", "服务器请求错误");
                    Toast.makeText(ChargeCenter.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
                }
                
            }catch(Exception e){
                Log.e("PAY_GET", "异常："+e.getMessage());
                Toast.makeText(ChargeCenter.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregisters only if WeChat was set up during this activity's life.
        if(mWxApi != null)
            mWxApi.unregisterApp();
    }

}
