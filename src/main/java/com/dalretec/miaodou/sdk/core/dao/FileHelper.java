/*
 * Stores text in one file under the app's private files directory and reads it back.
 * SaveLogToLocalDisk appends each piece, with a comma before it when the file already exists, and
 * getJsonStringFromFile returns the whole file as one string. Both refer to the same file, since
 * openFileOutput resolves mFileName inside the files directory that mFilePath is built from.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * the data is string, and saved in a file
 */
public class FileHelper {
    private String TAG = getClass().getSimpleName();
    public String mFileName = "Tmpdata";

    private Context mContext;
    /**
     * Starts from the default name but the constructor always replaces it with the absolute path.
     */
    public String mFilePath = mFileName;
    /**
     * init
     * 
     * @param context
     */
    public FileHelper(Context context, String filename) {
        mContext = context;
        mFileName = filename;
        mFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + mFileName;
    }

    /**
     * delete the file
     */
    public void deleteLocalFile() {
        File file = new File(mFilePath);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    /**
     * @return: boolean if file exist
     */
    public boolean bIsFileExist() {
        Logger.LOGI(TAG, mFilePath);
        File file = new File(mFilePath);
        if (file.isFile() && file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 将数据追加到应用本地文件
     */
    public void SaveLogToLocalDisk(String jsondata) {
        try {
            String strCur = jsondata;
            // Saving {a} and then {b} leaves {a},{b} in the file, a comma-separated list with no
            // enclosing brackets.
            if (bIsFileExist()) {
                strCur = "," + jsondata;
            }
            // MODE_APPEND creates the file if missing and otherwise writes after its end.
            try (FileOutputStream fOutputStream = mContext.openFileOutput(mFileName, Context.MODE_APPEND)) {
                fOutputStream.write(strCur.getBytes());
            }

        } catch (FileNotFoundException e) {
            Logger.LOGI(TAG, e.toString());
        } catch (Exception e) {
            Logger.LOGW(TAG, e.toString());
        }
    }

    public String readInStream(FileInputStream inStream) {

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Copies 1024-byte chunks until read returns -1 and decodes with the default charset;
            // returns null on IOException and does not close the input stream.
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            return outputStream.toString();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * @return ; String
     */
    public String getJsonStringFromFile() {
        // Stays null when the file is missing or reading fails.
        String result = null;
        try {
            FileInputStream inputStream = new FileInputStream(mFilePath);
            result = readInStream(inputStream);
            Logger.LOGI(TAG, result);
            inputStream.close();
        } catch (FileNotFoundException e) {
            Logger.LOGI(TAG, "Read data error:" + e.toString());
        } catch (Exception e) {
            Logger.LOGI(TAG, "Read data error " + e.toString());
        }
        return result;
    }

    private String getLocalString() {
        String result = "";
        if (bIsFileExist()) {
            result = result + getJsonStringFromFile();
        }
        return result;
    }
}
