/*
 * Builds the navigation drawer's content: an entry that opens CheckUpdate, a log-off entry, a
 * charge entry, a feedback entry, and a label showing the first colon-separated field of the
 * stored user string. That same field is sent as the mobile value with feedback. Feedback runs in
 * order: a dialog collects text, the send button posts it to the handle domain's
 * processrequest.php through the shared Volley queue, and the listeners report success or failure
 * with a toast.
 */
package com.melvilia.pokebao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.Welcome;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.pay.ChargeCenter;
import com.melvilia.pokebao.update.CheckUpdate;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerFragment extends Fragment {
	/**
	 * Keys read from the feedback reply: RESULT must hold an integer, where 0 means success, and
	 * MESSAGE is optional text appended to the success toast.
	 */
	private interface Feedback_Response {
		String RESULT = "result";
		String MESSAGE = "message";
	}

	private static String TAG = DrawerFragment.class.getSimpleName();
	private View mUpdate;
	private View mLogOff;
	private TextView mFeedback;
	private TextView mCharge;
	private TextView mUserName;
	/**
	 * Request code passed to startActivityForResult for the charge screen; onActivityResult only
	 * hands the result to the superclass.
	 */
	private int REQUEST_CHAGE = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout parameters are not resolved against
		// the container; the framework attaches the returned view itself.
		View root = inflater.inflate(R.layout.drawer_fragment_content, null);
		mUpdate = root.findViewById(R.id.drawer_update);
		mUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CheckUpdate.class));
			}
		});
		mLogOff = root.findViewById(R.id.drawer_logoff);
		mLogOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored user info is cleared before going to Welcome, and finishing the host
				// activity removes it from the back stack.
				DefaultSharePreference.getInstance(getActivity()).resetUserInfos();
				startActivity(new Intent(getActivity(), Welcome.class));
				getActivity().finish();
			}
		});

		mUserName = (TextView) root.findViewById(R.id.drawer_name);
		String strUser = DefaultSharePreference.getInstance(getActivity()).getUserInfo();

		if (strUser != null) {
			// A stored value "alice:xyz" shows "alice"; a value with no colon is shown whole.
			String mobileStr = strUser.split(":")[0];
			mUserName.setText(mobileStr);
		} else {
			mUserName.setText("Unknown");
		}

		mCharge = (TextView) root.findViewById(R.id.drawer_charge);
		mCharge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChargeCenter.class);
				// The charge screen's result comes back through onActivityResult with this request
				// code.
				startActivityForResult(intent, REQUEST_CHAGE);
			}
		});
		mFeedback = (TextView) root.findViewById(R.id.drawer_feedback);
		mFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFeedbackDialog();
			}
		});

		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showFeedbackDialog() {
		// Shows nothing when the fragment has no activity or that activity is finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			final View v = getActivity().getLayoutInflater().inflate(
					R.layout.drawer_feedback_dialog, null);
			final EditText feedbackEdit = (EditText) v
					.findViewById(R.id.feedback_content);
			// The activity is captured here so the response listeners can still build toasts if
			// getActivity() later returns null.
			final Activity act = getActivity();
			String strUser = DefaultSharePreference.getInstance(act).getUserInfo();
			String mobileStr = null;

			if (strUser != null) {
				mobileStr = strUser.split(":")[0];
			} else {
				// With no stored user there is no mobile value to send, so no dialog appears.
				return;
			}
			final String mobile = mobileStr;
		    
			new AlertDialog.Builder(getActivity()).setView(v)
					.setTitle(R.string.drawer_feedback)
					.setPositiveButton(R.string.drawer_dlg_send,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									RequestQueue requestQueue = VolleyController.getInstance(getActivity()).getRequestQueue();
									String url = RequestUtils.getHandleDomain()
											+ "/processrequest.php";
								    Map<String, String> params = new HashMap<String, String>();
									params.put(RequestUtils.TOKEN,
											RequestUtils.getRequestToken());
									params.put(RequestUtils.REQUEST,
											RequestUtils.REQUEST_VALUE_FEEDBACK);
									params.put(RequestUtils.DATA, feedbackEdit
											.getText().toString());
									params.put(RequestUtils.KEY_FEEDBACK_MOBILE, mobile);
									NormalPostRequest normalPostRequest = new NormalPostRequest(
											url, params,
											new Listener<JSONObject>() {
												@Override
												public void onResponse(
														JSONObject response) {
												    LogUtils.d(TAG, " feedback response " + response.toString());
													// Starts at -1 so that any path that never reads a
													// result ends in the error toast.
													int hasError = -1;
													String jsonResult = null;
													String jsonMobileResult = null;
													try {
														// getInt throws when result is absent or not
														// numeric, leaving hasError at -1; optString returns
														// an empty string for a missing message.
														hasError = response
																.getInt(Feedback_Response.RESULT);
														jsonResult = response.optString(Feedback_Response.MESSAGE);

														if (hasError == 0) {
															LogUtils.d(TAG, "send result "+ jsonResult + "/" + jsonMobileResult);
															Toast.makeText(
																	act,
																	act.getString(R.string.sent_feedback)
																			+ " "
																			+ jsonResult,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (JSONException e) {

														e.printStackTrace();
													}

													// Catches both a nonzero result and a parse failure,
													// so exactly one toast appears for each reply.
													if (hasError != 0) {

														Toast.makeText(
																act,
																act.getString(R.string.sent_feedback_error),
																Toast.LENGTH_SHORT)
																.show();
													}

												}
											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(
														VolleyError error) {
													// Network and HTTP failures arrive here instead of
													// onResponse, and the toast shows Volley's message
													// and cause.
													Toast.makeText(
															act,
															"Error, feedback"+ error.getMessage()+ "/"+error.getCause(),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
									// The request is sent asynchronously; the dialog closes right
									// away and the toast appears when the reply arrives.
									requestQueue.add(normalPostRequest);
									requestQueue.start();

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog, and the typed text is discarded.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}

	}
}
