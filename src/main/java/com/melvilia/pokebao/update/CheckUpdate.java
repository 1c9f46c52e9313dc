/*
 * Runs an update check in the foreground. On creation it posts a request for the latest app info
 * and compares the server's build number with the installed versionCode. It then either finishes
 * with a toast or asks the user to download. Accepting starts the inner download task, which
 * streams the APK to external storage while publishing percentages to the activity's progress
 * views, then registers the file with the system download manager. When the task ends, the
 * activity opens the saved file with an APK view intent, or shows a failure toast, and closes
 * itself. Server fields land in activity fields that the task reads later, so the response must
 * arrive before a download starts.
 */
package com.melvilia.pokebao.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * check update
 */
public class CheckUpdate extends Activity {

    private static final String TAG = CheckUpdate.class.getSimpleName();

    /**
     * Base name for the saved APK; doInBackground appends the build number when it is positive,
     * then ".apk".
     */
    private String mFileName = "Pokebao";

    private TextView mTextViewDownloadedSize;

    private  View mDownloadPrgContainer;

    private  View mIndeterminateLoading;

    private ImageButton mCancel;

    private ProgressBar mDownloadProgress;

    /**
     * Null until the user confirms the dialog, and set back to null by the cancel button.
     */
    private DownloadAppTask mDownloadAppTask;

    private String mAppVersion;

    /**
     * Server build number. It stays -1 when the response lacks it, which doCheckAppInfo treats as
     * an available update and which leaves the number out of the file name.
     */
    private int mVersionCode = -1;

    /**
     * Expected APK size in bytes from the server, -1 when absent; it is the divisor for progress
     * percentages.
     */
    private int mFileSize;

    /**
     * Stays null if the response has no link, which leads to a toast and finish instead of the
     * dialog.
     */
    private String mDownloadUrl;

    /**
     * True from dispatching the check request until one of its callbacks runs.
     */
    private boolean mStartedCheckApp;

    private Handler mHandler;

    /**
     * Decides whether a download of size bytes may go ahead on the current network. It returns
     * false when offline and true on any non-mobile network. On mobile it returns true unless the
     * DownloadManager mobile limit exists and is smaller than size. Example: with a limit of
     * 10000000 bytes, a size of 12000000 returns false and 8000000 returns true.
     */
    public static boolean canDownloadAttachment(Context context, int size) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before reading the type.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        Long maxBytes = DownloadManager.getMaxBytesOverMobile(context);
        // A null limit means no mobile cap is set, so any size is allowed.
        if (maxBytes == null) {
            return true;
        }
        if (size > maxBytes) {
            return false;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_update);
        mTextViewDownloadedSize = (TextView) findViewById(R.id.checkupdate_size);
        mDownloadProgress = (ProgressBar) findViewById(R.id.checkupdate_progress);
        mDownloadPrgContainer = findViewById(R.id.checkupdate_progress_container);
        mIndeterminateLoading = findViewById(R.id.checkupdate_interloading);
        mCancel = (ImageButton) findViewById(R.id.checkupdate_cancel);
        // The button acts only once a download task exists. A cancelled AsyncTask never reaches
        // onPostExecute, so this finish is what closes the screen after cancel(true).
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mDownloadAppTask != null) {
                    mDownloadAppTask.cancel(true);
                    mDownloadAppTask = null;
                    finish();
                }

            }
        });
        mHandler = new Handler();
        // Posting defers the check until after onCreate returns, so the request starts once all
        // views above are bound.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doCheckAppInfo();
            }
        });
    }

    /**
     * Sends the update-info POST, and Volley delivers the reply on the main thread. With result 0,
     * each field of data is read on its own, so a missing field only falls back: size to -1,
     * version name to a placeholder string, build number to -1, and the URL keeps its previous
     * value. A non-zero result or unparsable response logs and returns, leaving the activity open
     * with the spinner hidden. A network error shows a toast and finishes.
     */
    private void doCheckAppInfo() {
        mStartedCheckApp = true;
        RequestQueue mQueue = VolleyController.getInstance(this).getRequestQueue();
        mIndeterminateLoading.setVisibility(View.VISIBLE);

        NormalPostRequest jsRequest = new NormalPostRequest(RequestUtils.getUpdateAppUrl(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.d(TAG, "onResponse "+response.toString());
                        mIndeterminateLoading.setVisibility(View.INVISIBLE);
                        mStartedCheckApp = false;
                        final Context context = CheckUpdate.this;
                        JSONObject data = new JSONObject();
                        try {
                            if (response.getInt("result") == 0) {
                                data = response.getJSONObject("data");
                            }else{
                                LogUtils.d(TAG, "Response Error");
                                return;
                            }

                        } catch (JSONException e1) {
                            LogUtils.d(TAG, "CheckUpdate "+e1.getMessage());
                            return;
                        }
                        try {
                            mFileSize = data.getInt(CheckUpdateUtils.KEY_APP_SIZE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mFileSize = -1;
                        }
                        try {
                            mDownloadUrl = data.getString(CheckUpdateUtils.KEY_APP_URL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            mAppVersion = data.getString(CheckUpdateUtils.KEY_APP_VERSION);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mAppVersion = context.getString(R.string.checkupdate_unknown);
                        }
                        try {
                            mVersionCode = data.getInt(CheckUpdateUtils.KEY_APP_VERSIONCODE);
                        } catch (JSONException e) {
                        }
                        // The installed versionCode defaults to -1 if the app's own package cannot
                        // be found.
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        int curVersionCode =-1;
                        if (packageInfo != null){
                            curVersionCode = packageInfo.versionCode;
                        }
                        // Unlike the background check in CheckUpdateUtils, a missing server build
                        // number (-1) counts as an update here. Example: installed 12 and server
                        // 13 opens the dialog; server 12 or 11 shows the latest-version toast and
                        // finishes.
                        if (mVersionCode == -1 || mVersionCode > curVersionCode) {
                            if (!TextUtils.isEmpty(mDownloadUrl)) {
                                showConfirmDialog();
                            } else {
                                Toast.makeText(context, context.getString(R.string.checkupdate_URL_unknown), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else {
                            Toast.makeText(context, context.getString(R.string.check_update_latest), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mIndeterminateLoading.setVisibility(View.INVISIBLE);
                        LogUtils.d(TAG, "onErrorResponse "+error.getMessage()+"/" +error.getCause());
                        mStartedCheckApp = false;
                        Toast.makeText(CheckUpdate.this, getString(R.string.checkupdate_URL_unknown), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
        );

        mQueue.add(jsRequest);
    }

    /**
     * Asks the user to confirm the download. OK starts a new DownloadAppTask with the stored URL
     * unless one is already RUNNING, so repeated taps do not start parallel downloads. Cancel
     * closes the activity.
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.checkupdate_confirm_download))
                .setMessage("Pokebao有可更新版本，点击下载")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDownloadAppTask == null ||
                                mDownloadAppTask.getStatus() != AsyncTask.Status.RUNNING) {
                            mDownloadAppTask = new DownloadAppTask(CheckUpdate.this);
                            mDownloadAppTask.execute(mDownloadUrl);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Downloads the APK on a worker thread and drives the activity's progress views through
     * publishProgress, whose values are pairs of {percent, bytes so far}.
     */
    private class DownloadAppTask extends AsyncTask<String, Integer, File> {
        /**
         * Running total of bytes read from the connection.
         */
        private int mDownloadedSize = 0;
        private Context mContext;

        public DownloadAppTask(Context context) {
            mContext = context;

        }

        private String getUnit(int size)
        {
            int type = 0;
            while (size / 1024 > 100)
            {
                type += 1;
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // 0 is the start signal: it shows the progress container with an empty bar. 100 hides
            // the container, and any other value is a percentage. A percentage of exactly 100
            // computed in the loop also takes the hiding branch.
            switch (values[0]) {
                case 0:
                    mDownloadPrgContainer.setVisibility(View.VISIBLE);
                    mDownloadProgress.setProgress(0);
                    mTextViewDownloadedSize.setText(String.valueOf(values[1]));
                    break;
                case 100:

                    mDownloadPrgContainer.setVisibility(View.INVISIBLE);
                    break;
                default:
                    mDownloadProgress.setProgress(values[0]);
                    mTextViewDownloadedSize.setText(String.valueOf(values[1]));
                    break;
            }
        }

        /**
         * Returns the overall percentage when the bytes read since the last publish reach at least
         * 5% of mFileSize, otherwise -1, which limits how often the UI is updated. With mFileSize
         * 1000, incremental 40 gives 4 and so -1; incremental 50 gives 5, and with 250 bytes
         * downloaded it returns 25.
         */
        private int needUpdateProgress(int incremental) {
            int pstage = incremental * 100 / mFileSize;
            if (pstage >= 5) {
                int pg = (int) (mDownloadedSize * 100 / mFileSize);
                return pg;
            } else {
                return -1;
            }

        }

        /**
         * Picks a folder, streams params[0] into a file there, registers it with DownloadManager
         * and returns it. After an IOException or a malformed URL it returns null, so
         * onPostExecute reports failure.
         */
        @Override
        protected File doInBackground(String... params) {
            File downloadFolder;
            // Uses the storage root only when external storage is neither mounted nor emulated;
            // otherwise it uses the public Downloads directory.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && !Environment.isExternalStorageEmulated()) {
                downloadFolder = Environment.getExternalStorageDirectory();
            } else {
                downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            if (!downloadFolder.exists() ){
                downloadFolder.mkdir();
            }
            // Example: build number 13 gives Pokebao13.apk, while an unknown (-1) or zero build
            // number gives Pokebao.apk.
            File app = new File(downloadFolder, mVersionCode > 0 ? mFileName + mVersionCode + ".apk" : (mFileName + ".apk"));

            URL url;
            try {
                url = new URL(params[0]);
                // Byte count at the last published progress, so needUpdateProgress sees only the
                // bytes read since then.
                int downloadSize = 0;

                try {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    InputStream is = conn.getInputStream();
                    FileOutputStream fis = new FileOutputStream(app);
                    byte[] byteBuffer = new byte[512];
                    this.publishProgress(new Integer[]{0, mDownloadedSize});
                    conn.connect();
                    // Any status below 400 counts as success. The body is copied in 512-byte
                    // chunks until read reports end of stream.
                    if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                        while (is != null) {
                            int numRead = is.read(byteBuffer);
                            if (numRead <= 0) {
                                break;
                            }
                            mDownloadedSize += numRead;
                            int val = needUpdateProgress(mDownloadedSize - downloadSize);
                            if (val != -1) {
                                 LogUtils.d(TAG,"publishProgress "+val+"/"+mDownloadedSize);
                                downloadSize = mDownloadedSize;
                                this.publishProgress(new Integer[]{val, mDownloadedSize});
                            }
                            fis.write(byteBuffer, 0, numRead);
                        }
                    } else {
                        Toast.makeText(CheckUpdate.this, "连接超时", Toast.LENGTH_SHORT).show();
                    }
                    conn.disconnect();
                    fis.flush();
                    fis.close();
                    is.close();
                    // The final update with 100 hides the progress container.
                    this.publishProgress(new Integer[]{100, mDownloadedSize});
                    DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Registers the finished file with the system DownloadManager as an APK shown
                    // in its list, with a completion notification.
                    dm.addCompletedDownload("PokeBao", mContext.getString(R.string.description), true, "application/vnd.android.package-archive", app.getAbsolutePath(), app.length(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    app = null;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                app = null;
            }
            return app;
        }

        @Override
        protected void onPostExecute(File app) {
            super.onPostExecute(app);
            LogUtils.d(TAG, "onPostExecute "+app);
            if (app == null) {
                Toast.makeText(CheckUpdate.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(app), "application/vnd.android.package-archive");
            startActivity(intent);
            finish();
        }
    }


}
