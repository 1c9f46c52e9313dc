/*
 * Runs a silent update check. checkUpdateInfo posts the same update-info request as CheckUpdate.
 * When the server reports a build number greater than the installed versionCode, it posts a
 * notification whose tap opens CheckUpdate. The caller's Handler receives the supplied stop
 * Message only in that newer-version case; errors, non-zero results and up-to-date builds send
 * nothing. The KEY_ constants name the response fields and are shared with CheckUpdate within the
 * package.
 */
package com.melvilia.pokebao.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckUpdateUtils
 */
public class CheckUpdateUtils {

    private static final String TAG = CheckUpdateUtils.class.getSimpleName();

    private Context mContext;

    protected static final String KEY_APP_FILENAME = "filename";

    protected static final String KEY_APP_SIZE = "downloadSize";

    protected static final String KEY_APP_URL = "downloadLink";

    protected static final String KEY_APP_VERSION = "version";

    protected static final String KEY_APP_VERSIONCODE = "buildNumber";

    public static final String REQUEST_ACTION = "com.melvilia.pokebao.checkupdate";

    private Handler mReportHandler;

    /**
     * Notification id; reusing one id means a later notice replaces an earlier one.
     */
    private static int NOTIFIY_NEW_VERSION = 0;

    /**
     * context supplies the request queue, resources, package info and notifications; report
     * receives the stop message.
     */
    public CheckUpdateUtils(Context context, Handler report) {
        mContext = context;
        mReportHandler = report;
    }


    /**
     * stop reaches the report handler at most once per call, and only when a newer build is found.
     */
    public void checkUpdateInfo(Message stop) {
        RequestQueue mQueue = VolleyController.getInstance(mContext).getRequestQueue();
        NormalPostRequest jsRequest = new NormalPostRequest(RequestUtils.getUpdateAppUrl(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = new JSONObject();
                        LogUtils.d(TAG, "onResponse "+response.toString());
                        try {
                            // A non-zero result ends the check silently.
                            if (response.getInt("result") == 0) {
                                data = response.getJSONObject("data");
                            }else{
                                return;
                            }

                        } catch (JSONException e1) {
                            LogUtils.d(TAG, "Auto update error "+e1.getMessage());
                            return;
                        }
                        String downloadUrl = null;

                        try {
                            downloadUrl = data.getString(KEY_APP_URL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String appVersion = null;
                        try {
                            appVersion = data.getString(KEY_APP_VERSION);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            appVersion = mContext.getString(R.string.checkupdate_unknown);
                        }
                        // -1 marks a missing build number. Here that means no update, unlike in
                        // CheckUpdate.
                        int versionCode = -1;
                        try {
                            versionCode = data.getInt(KEY_APP_VERSIONCODE);
                            LogUtils.d(TAG, "versionCode is "+versionCode);
                        } catch (JSONException e) {
                        }
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        int curVersionCode =-1;
                        if (packageInfo != null){
                            curVersionCode = packageInfo.versionCode;
                        }
                        // Example: installed 12 and server 13 posts the notification, or a toast
                        // if the link is empty, and then sends stop. Server 12, or no build
                        // number, does nothing.
                        if ((versionCode != -1) && (versionCode > curVersionCode)) {
                            if (!TextUtils.isEmpty(downloadUrl)) {
                                NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                Intent i = new Intent(mContext, CheckUpdate.class);
                                // The intent only starts CheckUpdate, which runs its own check
                                // again rather than receiving the data read here.
                                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);
                                Notification notification = new Notification.Builder(mContext)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker("PokeBao有更新版本")
                                        .setContentTitle("PokeBao")
                                        .setContentText("PokeBao 有新版本，点击更新")
                                        .setContentIntent(pendingIntent).build();
                                // Auto-cancel removes the notification once it is tapped.
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                nm.notify(NOTIFIY_NEW_VERSION, notification);
                                LogUtils.d(TAG, "onResponse start activity done");

                            } else {
                                Toast.makeText(mContext, mContext.getString(R.string.checkupdate_URL_unknown), Toast.LENGTH_SHORT).show();
                            }
                            mReportHandler.sendMessage(stop);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.d(TAG, "onErrorResponse "+error.getMessage()+"/" +error.getCause());
                        // Network errors only show a toast; stop is not sent.
                        Toast.makeText(mContext, mContext.getString(R.string.checkupdate_URL_unknown), Toast.LENGTH_LONG).show();
                    }
                }
        );
        mQueue.add(jsRequest);
    }

}
