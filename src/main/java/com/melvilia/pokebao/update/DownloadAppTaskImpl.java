/*
 * Downloads an APK from the URL given to execute into external storage under the file name passed
 * to the constructor, then registers it with the system DownloadManager. It mirrors the activity's
 * inner download task but has no UI. publishProgress is still called at the start, about every 5%
 * of fileSize, and at the end. onProgressUpdate and onPostExecute do nothing, so the only results
 * are the saved file and the download manager entry.
 */
package com.melvilia.pokebao.update;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadAppTaskImpl extends AsyncTask<String, Integer, File>{

    private static final String TAG = DownloadAppTaskImpl.class.getSimpleName();
    private int mDownloadedSize = 0;
    private Context mContext;
    private String mFileName;
    private int mFileSize;
    private String mAppVersion;
    private String mDownloadUrl;

    /**
     * fileName is the exact name used in the download folder. fileSize is the expected byte count
     * and the divisor for progress percentages.
     */
    public DownloadAppTaskImpl(Context context, String fileName, int fileSize) {
        mContext = context;
        mFileName = fileName;
        mFileSize = fileSize;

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
    }

    /**
     * With fileSize 2000, 100 new bytes give 5, so a percentage is returned; 99 new bytes give 4,
     * so -1 is returned.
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
        // No build number is added; the name is used exactly as passed in.
        File app = new File(downloadFolder, mFileName);

        URL url;
        try {
            url = new URL(params[0]);
            int downloadSize = 0;

            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                InputStream is = conn.getInputStream();
                FileOutputStream fis = new FileOutputStream(app);
                byte[] byteBuffer = new byte[512];
                this.publishProgress(new Integer[]{0, mDownloadedSize});
                conn.connect();
                // Any status below 400 counts as success, and the body is copied in 512-byte
                // chunks until end of stream.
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
                    Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT).show();
                }
                conn.disconnect();
                fis.flush();
                fis.close();
                is.close();
                this.publishProgress(new Integer[]{100, mDownloadedSize});
                DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.addCompletedDownload("PokeBao", mContext.getString(R.string.description), true, "application/vnd.android.package-archive", app.getAbsolutePath(), app.length(), true);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return app;
    }

    @Override
    protected void onPostExecute(File app) {
        super.onPostExecute(app);
    }
}
