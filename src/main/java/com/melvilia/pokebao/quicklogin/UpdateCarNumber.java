/*
 * Lets the user enter a car plate and save it to the server, or, when started with ACTION_SHOW,
 * only shows the stored plate. A text watcher upper-cases what is typed and mirrors it into
 * mDisplay with a dot after the first two characters. onEnter checks the plate against a
 * seven-character pattern and posts it with the stored API token. On success it saves the plate
 * locally and returns RESULT_OK.
 */
package com.melvilia.pokebao.quicklogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCarNumber extends Activity {
    
    private static final String TAG = UpdateCarNumber.class.getSimpleName();
    /**
     * onCreate compares the incoming action with ACTION_SHOW to pick read-only mode. Any other
     * action, including ACTION_UPDATE, leaves the editable form.
     */
    private static final String ACTION_SHOW = "com.melvilia.pokebao.displaycarinfo";
    private static final String ACTION_UPDATE = "com.melvilia.pokebao.updatecarinfo";
    
    private EditText mInputNumber;
    private TextView mDisplay;
    private ImageButton mClear;
    private Button mEnter;
    private ImageView mBack;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_car_number);
        mDisplay = (TextView)findViewById(R.id.updatecar_display);
        mInputNumber = (EditText)findViewById(R.id.update_car_info);
        mClear = (ImageButton) findViewById(R.id.updatecar_clear);
        mEnter = (Button)findViewById(R.id.update_carinfo_enter);
        mBack = (ImageView)findViewById(R.id.update_carinfo_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // setText("") first fires the watcher, which blanks the display. The fixed sample plate is
        // written after that, so it is what stays on screen.
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputNumber.setText("");
                String usualNumber = "云A·W5505";
                mDisplay.setText(usualNumber);
            }
        });
        
        mInputNumber.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                String toUpper = content.toUpperCase();
                // Text that is already upper-case is only mirrored. For example "云A12345" is shown
                // as "云A·12345", while two characters or fewer are shown unchanged.
                if(content.equals(toUpper)){
                    if(toUpper.length() > 2){
                        toUpper = toUpper.substring(0, 2) + "·" + toUpper.substring(2);
                    }
                    mDisplay.setText(toUpper);
                }else{
                    // The listener is detached while the Editable is rewritten, because clear and
                    // append would otherwise call afterTextChanged again from inside itself. It is
                    // attached again straight after.
                    mInputNumber.removeTextChangedListener(this);
                    s.clear();
                    s.append(content.toUpperCase());
                    mInputNumber.addTextChangedListener(this);
                    // Typing "云a12345" replaces the field with "云A12345" and shows "云A·12345".
                    if(toUpper.length() > 2){
                        toUpper = toUpper.substring(0, 2) + "·" + toUpper.substring(2);
                    }
                    mDisplay.setText(toUpper);
                }
            }
        });
        // Seven characters is exactly the length the plate pattern in onEnter accepts.
        mInputNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
        Intent intent = getIntent();
        // Read-only mode hides every input control and the suggestion text, and swaps the prompt
        // for the intro string.
        if(intent != null && ACTION_SHOW.equals(intent.getAction())){
            mClear.setVisibility(View.GONE);
            mEnter.setVisibility(View.GONE);
            mInputNumber.setVisibility(View.GONE);
            // The field is hidden, but setting its text still runs the watcher, which is how the
            // stored plate reaches mDisplay in dot format.
            mInputNumber.setText(DefaultSharePreference.getInstance(this).getCarInfo());
            findViewById(R.id.updatecar_suggestion).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.updatecar_request)).setText(R.string.updatecar_carintro);
        }
    }
    
    public void onEnter(View view){
        final String carNumber = mInputNumber.getText().toString().trim();
        if(!TextUtils.isEmpty(carNumber) && carNumber.matches("[\u4e00-\u9fa5]{1}[A-Z]{1}[A-Z_0-9]{5}")){
            RequestQueue rq = VolleyController.getInstance(this).getRequestQueue();
            HashMap<String, String> postField = new HashMap<String, String>();
            String userToken = DefaultSharePreference.getInstance(this).getUserToken();
            // The token saved by QuickLoginActivity after login is sent with the plate to identify
            // the user.
            postField.put(RequestUtils.REQUEST_APITOKEN_FILED, userToken);
            postField.put(RequestUtils.REQUEST_CARNUMBER_FILED, carNumber);
            NormalPostRequest normalPost = new NormalPostRequest(RequestUtils.getSaveCarInfoUrl(), postField,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LogUtils.d(TAG, "onResponse " + response.toString());
                    try {
                        int result = response.getInt("result");
                        // The plate is stored locally only after the server returns result 0.
                        if(result == 0){
                            DefaultSharePreference.getInstance(UpdateCarNumber.this).updateCarInfo(carNumber);
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            // A nonzero result shows the error with the plate and closes the
                            // screen without setting a result, so the caller gets its default
                            // result.
                            Toast.makeText(UpdateCarNumber.this,
                                    UpdateCarNumber.this.getResources().getString(R.string.update_carInfo_error) + " :" + carNumber, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When the reply can't be parsed, the screen stays open so the user can
                        // try again.
                        Toast.makeText(UpdateCarNumber.this,
                                UpdateCarNumber.this.getResources().getString(R.string.update_carInfo_error) + " :" + carNumber, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.d(TAG, " update car info error " + error.toString());
                    // A network failure also keeps the screen open with the typed plate intact.
                    Toast.makeText(UpdateCarNumber.this, UpdateCarNumber.this.getResources().getString(R.string.update_carInfo_error) + " :" + carNumber, Toast.LENGTH_SHORT).show();
                }
            });
            rq.add(normalPost);
            rq.start();
        }else{
            Toast.makeText(this, R.string.carnumber_error, Toast.LENGTH_SHORT).show();
        }
    }
     
    /**
     * Carries only the action, so any extras or target component must be added by the caller.
     */
    public static Intent getShowCarNumberIntent(){
        Intent intent = new Intent(ACTION_SHOW);
        return intent;
    }
    
    /**
     * Opens the editable form, since only ACTION_SHOW switches onCreate to read-only mode.
     */
    public static Intent getUpdateCarNumberIntent(){
        Intent intent = new Intent(ACTION_UPDATE);
        return intent;
    }
}
