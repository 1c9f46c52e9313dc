/*
 * Posts one open-door log entry as the form field "postdata". On a success reply it deletes the
 * local file for that entry. params[0] is the payload and params[1] is the local record id, which
 * is kept in a field until the reply is parsed on the main thread. The host comes from the
 * "miaodou.server" system property, with a built-in default.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 上传开门日志
 */
public class UploadOpenDoorLogTask extends BaseRequestTask<String, Integer> {
	private String TAG = getClass().getSimpleName();
	private String id;
	public UploadOpenDoorLogTask(Context context, MDActionListener actionListener) {
		super(context, actionListener);
	}
	
	@Override
	public String getRequestURL() {
		// The host is read from the system property on each call, and a fixed service path is
		// appended to it.
		return System.getProperty("miaodou.server", "https://203.0.113.10") + "/WX/mdwxserver/pservice/F10_ALL_regOpenLogService.aspx";
	}

	@Override
	public int getMethod() {
		return Method.POST;
	}

	@Override
	public List<NameValuePair> getParams(String... params) {
		List<NameValuePair> nameValuePairs = getDefaultParams();
		nameValuePairs.add(new BasicNameValuePair("postdata", params[0]));
		id = params[1];
		return nameValuePairs;
	}
	
	@Override
	public int getAction() {
		// Reported to the listener as the action when there is no reply.
		return 0;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
	}
	
	@Override
	protected boolean parseResponse(JSONObject response) {
		// A null reply can arrive here because the base class forwards null when there is no
		// listener.
		if (response == null) {
			return false;
		}
		Logger.LOGI(TAG, "Response: " + response.toString());
		
		if (isSuccess(response)) {
            // 上传成功立即删除本地记录
            if(mContext != null) {
                // The file to delete is chosen by the id saved in getParams.
                FileHelper fileHelper = new FileHelper(mContext, id);
                fileHelper.deleteLocalFile();
                Logger.LOGI(TAG, "Record " + id + " delted.");
                return true;
            }
		}
		return super.parseResponse(response);
	}
	

}
