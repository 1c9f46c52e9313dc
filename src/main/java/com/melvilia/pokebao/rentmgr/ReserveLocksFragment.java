/*
 * Lets the user book a parking lock from the next half-hour boundary until an end time they pick,
 * shows the fee, and posts the booking. newInstance packs the API token, lock id and price into
 * the arguments, and onCreate reads them back and sets the begin and end calendars. The end-time
 * row opens a DateTimePicker only while the confirm button is enabled. Confirming disables that
 * button and shows the reserve button. Reserving sends a Volley POST and reports the outcome to
 * the ReserveFinishedListener given through setmFinishListener.
 */
package com.melvilia.pokebao.rentmgr;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.widget.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ReserveLocksFragment.ReserveFinishedListener} interface
 * to handle interaction events.
 * Use the {@link ReserveLocksFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ReserveLocksFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * ARG_PARAM1 holds the API token, ARG_PARAM2 the parking lock id and ARG_PARAM3 the price as
     * an int.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String CURRENT_TIME_FORMAT = "%2d:%2d:%2d";

    private String mApiToken;
    private String mParkingLockId;
    /**
     * Price per hour: the fee is the booked hours multiplied by this value.
     */
    private int mPrice;
    private TextView mTotalFee;

    private ReserveFinishedListener mFinishListener;
    private Button mReserveButton;
    private TextView mBeginTime;
    /**
     * Booking start, set once in onCreate and never changed by the picker.
     */
    private Calendar mBeginCalendar;
    /**
     * Booking end, 30 minutes after the start at first, then replaced by the Calendar the picker
     * returns when it is accepted.
     */
    private Calendar mEndCalendar;
    private SimpleDateFormat mDateFormat;
    private LinearLayout mEndTimeContainer;
    /**
     * The fourth child of the end-time row. Its enabled state decides whether the picker can still
     * open and whether confirming still has any effect.
     */
    private Button mConfirmButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReserveLocksFragment.
     */
    public static ReserveLocksFragment newInstance(String apiToken, String parkingLockId, String price) {
        // Precondition: price must parse as a decimal integer, or Integer.valueOf throws. For
        // example "12" works, but "12.5" or null throws NumberFormatException.
        ReserveLocksFragment fragment = new ReserveLocksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, apiToken);
        args.putString(ARG_PARAM2, parkingLockId);
        args.putInt(ARG_PARAM3, Integer.valueOf(price));
        fragment.setArguments(args);
        return fragment;
    }

    public ReserveLocksFragment() {
        // Required empty public constructor
    }

    /**
     * A reservation result that arrives while no listener is set is silently dropped.
     */
    public void setmFinishListener(ReserveFinishedListener mFinishListener) {
        this.mFinishListener = mFinishListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the token and lock id stay null and the price stays 0, so the fee
        // always shows 0.0.
        if (getArguments() != null) {
            mApiToken = getArguments().getString(ARG_PARAM1);
            mParkingLockId = getArguments().getString(ARG_PARAM2);
            mPrice = getArguments().getInt(ARG_PARAM3);
        }
        mBeginCalendar = Calendar.getInstance();
        // Example: created at 10:47:15, the start becomes 11:00:00. Created at 10:12:40, it
        // becomes 10:30:00.
        mBeginCalendar.setTimeInMillis(fixTime(mBeginCalendar).getTime());
        mEndCalendar = Calendar.getInstance();
        // 1800000 ms is 30 minutes, so the default booking lasts half an hour.
        mEndCalendar.setTimeInMillis(mBeginCalendar.getTimeInMillis() +
                1800000L);
        // HH gives a 24-hour clock, so 3 pm shows as 15:00:00.
        mDateFormat = new SimpleDateFormat("HH:mm:ss");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_reseve_locks, container, false);
        mReserveButton = (Button) layout.findViewById(R.id.rlf_reserve);
        mBeginTime = (TextView) layout.findViewById(R.id.current_time);
        mBeginTime.setText(mDateFormat.format(mBeginCalendar.getTime()));
        mTotalFee = (TextView) layout.findViewById(R.id.total_fee);
        mEndTimeContainer = (LinearLayout) layout.findViewById(R.id.end_time_container);
        mEndTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After confirmation the button is disabled, so taps on the row are ignored and
                // the end time is locked.
                if (mConfirmButton.isEnabled()) {
                    DateTimePicker dt = new DateTimePicker();
                    dt.setTimeInMillis(mEndCalendar.getTimeInMillis());
                    dt.setChangeListener(new DateTimePicker.DateTimeChangeListener() {
                        @Override
                        public void onChanged(Calendar time) {
                            // An end equal to the start is accepted and gives a fee of 0.0. Only a
                            // strictly earlier time is rejected with a toast.
                            if (time.before(mBeginCalendar)) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity,
                                            getString(R.string.select_time_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The field must be assigned before setEndTimeView, because that
                                // method computes the fee from mEndCalendar rather than from its
                                // argument.
                                mEndCalendar = time;
                                setEndTimeView(time);
                            }
                        }
                    });
                    // Passes only "00" and "30" as the picker's display minutes, matching the
                    // half-hour start.
                    dt.updateDisplayMinutes(new String[]{"00", "30"});
                    dt.show(getFragmentManager(), "");
                }
            }
        });
        // This runs before mConfirmButton is looked up, which works because setEndTimeView does
        // not touch that button.
        setEndTimeView(mEndCalendar);

        // Relies on the row's layout: children 0 to 2 are the hour, minute and second TextViews,
        // and child 3 is the confirm button.
        mConfirmButton = (Button) mEndTimeContainer.getChildAt(3);
        mConfirmButton.setOnClickListener(this);
        mReserveButton = (Button) layout.findViewById(R.id.rlf_reserve);
        mReserveButton.setOnClickListener(this);
        return layout;
    }

    /**
     * %2d pads with a space, not a zero, so 9 minutes shows as " 9". Example fee: a 1800000 ms
     * span at price 10 gives 1800000/1000/3600 = 0.5 h, times 10, shown as "5.0".
     */
    private void setEndTimeView(Calendar time) {
        int hours = time.get(Calendar.HOUR_OF_DAY);
        int mintes = time.get(Calendar.MINUTE);
        int seconds = time.get(Calendar.SECOND);
        ((TextView) mEndTimeContainer.getChildAt(0)).setText(String.format("%2d", hours));
        ((TextView) mEndTimeContainer.getChildAt(1)).setText(String.format("%2d", mintes));
        ((TextView) mEndTimeContainer.getChildAt(2)).setText(String.format("%2d", seconds));
        mTotalFee.setText(String.format("%.1f", (mEndCalendar.getTimeInMillis() -
                mBeginCalendar.getTimeInMillis()) / 1000f / 3600 * mPrice));
    }

    // round the time up to the next half hour boundary and drop the seconds
    private Date fixTime(Calendar time) {
        // If the minute is above 30, the time moves to the next full hour, otherwise to the half
        // hour. Minute 30 adds nothing and minute 0 moves forward 30 minutes. For example, minute
        // 47 adds 13 minutes.
        int min = time.get(Calendar.MINUTE);
        long fixTime;
        if (min > 30) {
            fixTime = time.getTimeInMillis() + (60 - min) * 60 * 1000;
        } else {
            fixTime = time.getTimeInMillis() + (30 - min) * 60 * 1000;
        }
        // Subtracts the seconds part of the epoch time, so 11:00:15 becomes 11:00:00. Milliseconds
        // are not removed.
        fixTime -= time.getTimeInMillis() / 1000 % 60 * 1000;
        Date date = new Date();
        date.setTime(fixTime);
        return date;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Response callbacks check for null, so a request that finishes after destruction does not
        // reach the old listener.
        mFinishListener = null;
    }

    @Override
    public void onClick(View view) {
        // Both the confirm button and the reserve button use this same listener, told apart by
        // view id.
        switch (view.getId()) {
            case R.id.confirm_time_button:
                if (mConfirmButton.isEnabled()) {
                    // Alpha 50 out of 255 dims the button. Nothing here enables it again, so
                    // confirmation is one-way.
                    mConfirmButton.getBackground().setAlpha(50);
                    mConfirmButton.setEnabled(false);
                    mReserveButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rlf_reserve:
                // Acts only when the reserve button is visible, which the confirm branch makes it.
                if (mReserveButton.getVisibility() == View.VISIBLE) {
                    Activity activity = getActivity();
                    // Skips the request when the fragment is detached or its activity is closing.
                    if (activity != null && !activity.isFinishing()) {
                        RequestQueue rq = VolleyController.getInstance(activity).getRequestQueue();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("apiToken", mApiToken);
                        params.put("ppSpace.id", mParkingLockId);
                        // Both values are epoch-based milliseconds. bookLength is a duration, for
                        // example 1800000 for half an hour.
                        params.put("bookBegin", String.valueOf(mBeginCalendar.getTimeInMillis()));
                        params.put("bookLength", String.valueOf(mEndCalendar.getTimeInMillis() -
                                mBeginCalendar.getTimeInMillis()));
                        NormalPostRequest post = new NormalPostRequest(RequestUtils.getReserverLocks(),
                                params, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                if (jsonObject != null) {
                                    try {
                                        // A result of 0 means success and any other value means
                                        // failure, and the server's message is passed on in both
                                        // cases. A missing "result" or "message" throws
                                        // JSONException, which is only logged, so the listener is
                                        // never called.
                                        int result = jsonObject.getInt("result");
                                        if (result != 0) {
                                            if (mFinishListener != null) {
                                                mFinishListener.onFinishedReserve(false,
                                                        jsonObject.getString("message"));
                                            }
                                        } else {
                                            if (mFinishListener != null) {
                                                mFinishListener.onFinishedReserve(true,
                                                        jsonObject.getString("message"));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if (mFinishListener != null) {
                                    // Network failures are reported as unsuccessful with Volley's
                                    // message, which can be null.
                                    mFinishListener.onFinishedReserve(false, volleyError.getMessage());
                                }
                            }
                        });
                        rq.add(post);
                    }
                }
                break;
        }
    }

    /**
     * success is true only when the server's result field is 0.
     */
    public interface ReserveFinishedListener {
        void onFinishedReserve(boolean success, String message);
    }

}
