/*
 * Lets a user log in with a phone number and an SMS code. Tapping the code button checks the
 * number, starts a 59-second countdown on mHandler and posts the number to the SMS endpoint.
 * Tapping login posts the number and the typed code to the login endpoint. The mHasRequestSMS flag
 * is shared by the click handler, the countdown and the request callbacks: it blocks a second code
 * request while set and cuts the countdown short when cleared. A successful login stores the phone
 * and token, then either returns RESULT_OK or hands off to UpdateCarNumber, forwarding the result
 * to this activity's caller.
 */
package com.melvilia.pokebao.quicklogin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.ProtocolActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLoginActivity extends Activity implements View.OnClickListener{
    
    private static final String TAG = QuickLoginActivity.class.getSimpleName();
    private static final String EXTRA_KEY_SENT_PHONE = "EXTRA_KEY_SENT_PHONE";
    private static final String EXTRA_KEY_SMS_KEY = "EXTRA_KEY_SMS_KEY";
    
    private ActionBar mActionBar;
    private EditText mPhoneNumber;
    private EditText mSmsKey;
    
    private VolleyController mVolly;
    /**
     * Set when a code request is sent. It is cleared by END_TIME or by a failed request, and until
     * then further taps on the code button are ignored.
     */
    private boolean mHasRequestSMS;
    
    private static final int BEGIN_TIME = 0;
    private static final int TIMING = 1;
    private static final int END_TIME = 2;
    
    /**
     * Runs the resend countdown on the main thread. BEGIN_TIME must arrive first, because it looks
     * up the button that TIMING and END_TIME use; onClick always sends it before any request can
     * fail.
     */
    private Handler mHandler = new Handler(){
        private Button mGetSms;
        private String mButtonStr;
        private int num;
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case BEGIN_TIME:
                // Drops ticks left from an earlier countdown so that only one chain of TIMING
                // messages runs at a time.
                removeMessages(TIMING);
                num = 59;
                mGetSms = (Button)findViewById(R.id.quicklogin_getsms_button);
                mGetSms.setEnabled(false);
                mButtonStr = getString(R.string.quick_login_getsms);
                mGetSms.setText(mButtonStr + "(" + num + ")");
                // The first tick comes one second after the label shows 59.
                sendMessageDelayed(Message.obtain(this, TIMING), 1000);
                break;
                
            case TIMING:
                // Trace: the tick at 1s shows 58, and so on, with the tick at 58s showing 1. The
                // tick at 59s brings num to 0, so END_TIME is posted and the button comes back at
                // about 60s. If the flag is cleared earlier, the next tick ends the chain instead.
                if((--num) > 0 && mHasRequestSMS){
                    sendMessageDelayed(Message.obtain(this, TIMING), 1000);
                    mGetSms.setText(mButtonStr + "(" + num + ")");
                }else{
                    // END_TIME is delayed one second, so the last number stays visible for a full
                    // second before the label resets.
                    sendMessageDelayed(Message.obtain(this, END_TIME), 1000);
                }
                break;
                
            // Restores the plain label, re-enables the button and clears the flag so a new code
            // can be requested.
            case END_TIME:
                mGetSms.setText(mButtonStr);
                mGetSms.setEnabled(true);
                mHasRequestSMS = false;
                break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quicklogin);
        initActionBar();
        findViewById(R.id.quicklogin_clear).setOnClickListener(this);
        findViewById(R.id.quicklogin_getsms_button).setOnClickListener(this);
        findViewById(R.id.quicklogin_login).setOnClickListener(this);
        findViewById(R.id.quicklogin_note).setOnClickListener(this);
        
        mPhoneNumber = (EditText)findViewById(R.id.quicklogin_phone);
        mSmsKey = (EditText)findViewById(R.id.quicklogin_smskey);
        mVolly = VolleyController.getInstance(this);
    };
    
    private void initActionBar() {
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar_quicklogin);
        View back = mActionBar.getCustomView().findViewById(R.id.quicklogin_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.quicklogin_clear:
            mPhoneNumber.setText(null);
            break;
            
        case R.id.quicklogin_getsms_button:
            if(!mHasRequestSMS){
                String number = mPhoneNumber.getText().toString();
                // Any number of at least 11 characters passes. Ten characters or fewer shows the
                // phone error and returns focus to the field.
                if(!TextUtils.isEmpty(number) && number.length() > 10){
                    Utils.hideInputMethod(mPhoneNumber);
                    RequestQueue queue = mVolly.getRequestQueue();
                    // The flag is set and the countdown started before the request is built, so a
                    // second tap during the request is ignored.
                    mHasRequestSMS = true;
                    mHandler.sendEmptyMessage(BEGIN_TIME);
                    String requestUri = RequestUtils.getSmsVeriyUrl();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(RequestUtils.REQUEST_PHONE_FIELD, number);
                    NormalPostRequest jsonRequest = new NormalPostRequest(requestUri, map,
                            new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtils.d(TAG, " request captcha response " + response.toString());
                            // Keeps -1 when "result" can't be read; a result of 0 means the code
                            // was sent.
                            int hasError = -1;
                            String jsonResult = null;
                            String jsonMobileResult = null;
                            try {
                                hasError = response.getInt("result");
                                jsonResult = response.getString("message");
                                if(hasError == 0){
                                    LogUtils.d(TAG, "print number " + jsonResult + "/" + jsonMobileResult);
                                    Toast.makeText(QuickLoginActivity.this, R.string.sent_sms, Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(QuickLoginActivity.this, R.string.sent_sms_error, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            // Reached when the JSON could not be parsed. It shows the send error,
                            // adding the message text if that was read before parsing stopped.
                            if(hasError == -1){
                                Toast.makeText(QuickLoginActivity.this, getString(R.string.sent_sms_error) + " " + jsonResult, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(QuickLoginActivity.this, "訪問服務器異常 " + error.getMessage() + "/" + error.getCause(),
                                    Toast.LENGTH_SHORT).show();
                            // A failed request ends the countdown at once. Clearing the flag also
                            // makes the next pending tick post END_TIME instead of going on.
                            mHasRequestSMS = false;
                            mHandler.sendEmptyMessage(END_TIME);
                        }
                    });
                    queue.add(jsonRequest);
                    queue.start();
                }else{
                    Toast.makeText(this, getString(R.string.quick_login_phone_error), Toast.LENGTH_SHORT).show();
                    mPhoneNumber.requestFocus();
                }
            }
            break;
            
        case R.id.quicklogin_login:
            final String inputPhone = mPhoneNumber.getText().toString();
            // Uses the same length rule as the code button. Login is not tied to mHasRequestSMS,
            // so a code typed from an earlier SMS can still be submitted.
            if(!TextUtils.isEmpty(inputPhone) && inputPhone.length() > 10){
                final String inputKey = mSmsKey.getText().toString();
                if(TextUtils.isEmpty(inputKey)){
                    Toast.makeText(this, getString(R.string.quick_login_smskey_error), Toast.LENGTH_SHORT).show();
                    mSmsKey.requestFocus();
                }else{
                    RequestQueue loginQueue = mVolly.getRequestQueue();
                    String requestLoginUri = RequestUtils.getLoginUrl();
                    HashMap<String, String> loginMap = new HashMap<String, String>();
                    // Trimmed copies of the phone and code are sent, while the length check above
                    // counts the untrimmed text.
                    loginMap.put(RequestUtils.REQUEST_PHONE_FIELD, inputPhone.trim());
                    loginMap.put(RequestUtils.REQUEST_CAPTCHA_FIELD, inputKey.trim());
                    NormalPostRequest jsonLoginRequest = new NormalPostRequest(requestLoginUri, loginMap,
                            new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null){
                                LogUtils.d(TAG, " quicklogin response result " + response.optInt("result"));
                                try {
                                    int result = response.getInt("result");
                                    if(result == 0){
                                        //验证成功， 跳转下一个页面
                                        DefaultSharePreference.getInstance(QuickLoginActivity.this).setFirstBoot(true);
                                        JSONObject data = response.getJSONObject("data");
                                        String token = data.getString("apiToken");
                                        // The phone and apiToken are stored before the plate is
                                        // read, so they are kept even if "carNumberPlate" is
                                        // missing and JSONException is thrown.
                                        DefaultSharePreference.getInstance(QuickLoginActivity.this).updateUserInfo(inputPhone.trim(), token);
                                        String carInfo = data.getString("carNumberPlate");
                                        // Also treats a plate that arrives as the text "null" as
                                        // having no plate.
                                        if(carInfo == null || carInfo.equalsIgnoreCase("null")){
                                            DefaultSharePreference.getInstance(QuickLoginActivity.this).setFirstBoot(false);
                                            Intent intent = new Intent(QuickLoginActivity.this, UpdateCarNumber.class);
                                            // With FLAG_ACTIVITY_FORWARD_RESULT, whatever result
                                            // UpdateCarNumber sets goes to the activity that
                                            // started this one. This activity finishes right
                                            // after, so it is left out of the back stack.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(intent);
                                            finish();
                                        }else{
                                            DefaultSharePreference.getInstance(QuickLoginActivity.this).updateCarInfo(carInfo);
                                            // Tells the caller the login finished and that a plate
                                            // is already stored.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                        
                                    }else{
                                        // A nonzero result means the code was not accepted. Focus
                                        // and the keyboard go back to the code field so the user
                                        // can retype it, and the phone is shown in the toast.
                                        Toast.makeText(QuickLoginActivity.this, "验证不通过, 待验证手机 " + inputPhone, Toast.LENGTH_SHORT).show();
                                        mSmsKey.requestFocus();
                                        Utils.showInputMethod(mSmsKey);
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(QuickLoginActivity.this, "验证异常, 待验证手机 " + inputPhone, Toast.LENGTH_SHORT).show();
                                    mSmsKey.requestFocus();
                                    Utils.showInputMethod(mSmsKey);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server failures are handled like a rejected code: the
                            // user stays on this screen with the code field focused.
                            Toast.makeText(QuickLoginActivity.this, "服务器异常, 待验证手机 " + inputPhone, Toast.LENGTH_SHORT).show();
                            mSmsKey.requestFocus();
                            Utils.showInputMethod(mSmsKey);
                        }
                    });
                    loginQueue.add(jsonLoginRequest);
                    loginQueue.start();
                }
            }else{
                Toast.makeText(this, getString(R.string.quick_login_phone_error), Toast.LENGTH_SHORT).show();
                mPhoneNumber.requestFocus();
            }
            break;
            
        case R.id.quicklogin_note:
            // Opens the protocol screen on top, leaving the login form as it is.
            startActivity(new Intent(this, ProtocolActivity.class));
            break;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
