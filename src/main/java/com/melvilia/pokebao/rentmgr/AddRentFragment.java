/*
 * Collects a parking lock's address, map position, lock and space ids and two passwords, and
 * checks that none is empty. It then posts them with the user token to the add-rent URL through
 * the shared Volley queue. On a zero result it stores the same values, plus the server id, in the
 * car-lock content provider and pops back. The map fragment fills mLocation and the address box,
 * and CaptureActivity fills the lock-id box, so the submit listener can pass only after a point
 * has been picked on the map. mProgress is shown while the request is in flight and hidden after
 * the response or error is handled.
 */
package com.melvilia.pokebao.rentmgr;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.lbs.ShowMapFragment;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddRentFragment extends Fragment {
    private static final String TAG = AddRentFragment.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private static final int REQUEST_CAPTURE = 0;

    private EditText mInputAddr;
    private EditText mInputCarId;
    private EditText mInputPoId;
    private EditText mInputSysPsw;
    private EditText mInputUsrPsw;

    /**
     * Set only by the map picker callback and cleared each time the map is opened; while it is
     * null, submission is refused.
     */
    private LatLng mLocation;

    private View mCapture;

    private LinearLayout mShowMap;

    private Button mSubmit;

    private ProgressBar mProgress;

    /**
     * Clears the host's menu items so none show over this form; this callback only runs because
     * onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.addrentlayout, null);

        mSubmit = (Button)layout.findViewById(R.id.add_carlock);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while the fragment is not resumed, including clicks forwarded
                // from the Enter key handler below.
                if(!isResumed()) return;

                final String addr  = mInputAddr.getText().toString();
                final String carid = mInputCarId.getText().toString();
                final String poid  = mInputPoId.getText().toString();
                final String usrpsw= mInputUsrPsw.getText().toString();
                final String syspsw= mInputSysPsw.getText().toString();
                // Format string that receives the label of the first empty field. The checks run
                // in screen order and stop at the first failure, moving focus to that box, except
                // for a missing location, which has no box to focus.
                String invalid = getString(R.string.invalid_field);
                if(TextUtils.isEmpty(addr)) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.parkings_address)),
                            Toast.LENGTH_SHORT).show();
                    mInputAddr.requestFocus();
                } else if(null == mLocation) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.address_mark)),
                            Toast.LENGTH_SHORT).show();
                } else if(TextUtils.isEmpty(carid)) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.parkings_carid)),
                            Toast.LENGTH_SHORT).show();
                    mInputCarId.requestFocus();
                } else if(TextUtils.isEmpty(poid)) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.parkings_poi)),
                            Toast.LENGTH_SHORT).show();
                    mInputPoId.requestFocus();
                } else if(TextUtils.isEmpty(usrpsw)) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.parkings_usrpsw)),
                            Toast.LENGTH_SHORT).show();
                    mInputUsrPsw.requestFocus();
                } else if(TextUtils.isEmpty(syspsw)) {
                    Toast.makeText(
                            getActivity(),
                            String.format(invalid, getString(R.string.parkings_syspsw)),
                            Toast.LENGTH_SHORT).show();
                    mInputSysPsw.requestFocus();
                } else {
                    mProgress.setVisibility(View.VISIBLE);
                    // start upload request.
                    RequestQueue rq = VolleyController
                            .getInstance(getActivity()).getRequestQueue();
                    // Every value is sent as a string; a latitude of 31.2 is sent as "31.2".
                    HashMap<String, String> postParams = new HashMap<String, String>();
                    // The user token from shared preferences is sent under the API token field
                    // name so the server can tell who adds the lock.
                    postParams.put(RequestUtils.REQUEST_APITOKEN_FILED,
                            DefaultSharePreference.getInstance(getActivity()).getUserToken());
                    postParams.put("place.address", addr);
                    postParams.put("latitude", String.valueOf(mLocation.latitude));
                    postParams.put("longitude", String.valueOf(mLocation.longitude));
                    postParams.put("parkingLockId", carid);
                    postParams.put("parkingSpaceId", poid);
                    postParams.put("usrpsw", usrpsw);
                    postParams.put("syspsw", syspsw);
                    NormalPostRequest postRequest = new NormalPostRequest(
                            RequestUtils.getAddRentUrl(),
                            postParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    LogUtils.d(TAG, "onResponse "+response.toString());
                                    try {
                                        // A result of 0 means the lock was added; any other value
                                        // only hides the progress bar and shows no message.
                                        int result = response.getInt("result");
                                        if(result == 0) {
                                            // The server's id for the new lock is stored with the
                                            // local row so the two can be matched later.
                                            String sid = response.getJSONObject("data").getString("id");
                                            Context context = getActivity();
                                            // The activity may be gone by the time the response
                                            // arrives; then nothing is stored.
                                            if(null == context) return;
                                            ContentValues cv = new ContentValues();
                                            cv.put("address", addr);
                                            // Stored as latitude:longitude, so 31.2 and 121.5 give
                                            // "31.2:121.5".
                                            String locationStr = String.valueOf(mLocation.latitude)+":"
                                                    +String.valueOf(mLocation.longitude);
                                            cv.put("coordinate", locationStr);
                                            cv.put("lockid", carid);
                                            cv.put("posid", poid);
                                            cv.put("usrpsw", usrpsw);
                                            cv.put("syspsw", syspsw);
                                            cv.put("serverid", sid);
                                            // The values stored are the ones captured at click
                                            // time, not the current box contents, so edits made
                                            // during the request are not saved.
                                            context.getContentResolver().insert(PokebaoContracts.CarLocksInfo.CONTENT_URI, cv);
                                            // Leaves the form only after the row is inserted,
                                            // returning to the previous back-stack entry.
                                            getFragmentManager().popBackStack();
                                            Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                                        }
                                        mProgress.setVisibility(View.INVISIBLE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mProgress.setVisibility(View.INVISIBLE);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The toast needs a live activity, but the progress bar is
                                    // hidden either way.
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), "提交失败 "+error.getMessage(), Toast.LENGTH_SHORT).show();
                                    mProgress.setVisibility(View.INVISIBLE);
                                }
                            });
                    // Queued asynchronously; one of the two listeners above runs when the request
                    // completes.
                    rq.add(postRequest);
                }
            }
        });

        // These lookups run after the submit listener is attached but before any click can reach
        // it, so the fields it reads are set by then.
        mProgress = (ProgressBar)layout.findViewById(R.id.addingrent);

        mInputAddr = (EditText)layout.findViewById(R.id.input_addr);
        mInputCarId = (EditText)layout.findViewById(R.id.input_carid);
        mInputPoId = (EditText)layout.findViewById(R.id.input_poi);
        mCapture = layout.findViewById(R.id.addrent_capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned text comes back in onActivityResult under REQUEST_CAPTURE.
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class),
                        REQUEST_CAPTURE);
            }
        });
        mInputUsrPsw = (EditText)layout.findViewById(R.id.input_userpsw);
        mInputSysPsw = (EditText)layout.findViewById(R.id.input_syspsw);
        mInputSysPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only key events with the Enter key submit; editor actions that arrive with a
                // null event return false so the default handling still applies.
                boolean ret = false;
                if(null != event) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        mSubmit.performClick();
                        ret = true;
                    }
                }

                return ret;
            }
        });
        mShowMap = (LinearLayout)layout.findViewById(R.id.addrent_lbs);
        mShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is added over R.id.subpanel and pushed on the back stack, so Back
                // returns to this form; the callback runs later, when the user picks a point.
                ShowMapFragment fragment = new ShowMapFragment();
                fragment.setOnMapPostionSelectedListener(new ShowMapFragment.OnMapPostionSelectedListener() {
                    @Override
                    public void onMapPostionSelected(LatLng latlng, String addr) {
                        mLocation = latlng;
                        // The address box is always filled, so once a point is picked the
                        // empty-address check passes even without a resolved address.
                        if(!TextUtils.isEmpty(addr)) {
                            mInputAddr.setText(addr);
                        } else {
                            mInputAddr.setText("unknown");
                        }
                    }
                });
                FragmentManager fmgr = getFragmentManager();
                fmgr.beginTransaction().add(R.id.subpanel, fragment)
                    .addToBackStack(ShowMapFragment.TAG).commit();
                // Cleared right after the commit so that an earlier pick is not submitted if the
                // user leaves the map without choosing; the callback sets it again on a new pick.
                mLocation = null; // reset to null first.
            }
        });

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only a successful scan that returned an Intent fills the lock id, which is read from the
        // "unique" extra.
        if(requestCode == REQUEST_CAPTURE
                && resultCode == Activity.RESULT_OK && null != data) {
            mInputCarId.setText(data.getExtras().getString("unique"));
        }
    }
}
