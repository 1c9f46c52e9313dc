/*
 * Posts a batch of operation records as "record_arr" to the base server path. On a success reply
 * it deletes each uploaded record from RecordsCache. params[1] is a comma-separated list of ids,
 * each wrapped in one character on both sides, and that list is kept until the reply is parsed.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 上传操作记录
 */
public class UploadRecordsTask extends BaseRequestTask<String, Integer> {
	private String ids;
	public UploadRecordsTask(Context context, MDActionListener actionListener) {
		super(context, actionListener);
	}
	
	@Override
	public String getRequestURL() {
		return getBaseRequestURL() + "thirdapi/ThirdRecord/Uprecord";
	}

	@Override
	public int getMethod() {
		return Method.POST;
	}

	@Override
	public List<NameValuePair> getParams(String... params) {
		List<NameValuePair> nameValuePairs = getDefaultParams();
		nameValuePairs.add(new BasicNameValuePair("record_arr", params[0]));
		ids = params[1];
		return nameValuePairs;
	}
	
	@Override
	public int getAction() {
		return 0;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
	}
	
	@Override
	protected boolean parseResponse(JSONObject response) {
		// isSuccess is false for null, so a missing reply falls through to false.
		if (isSuccess(response)) {
            // 上传成功立即删除本地记录
            if(mContext != null) {
            	String[] recorder = ids.split(",");
            	RecordsCache cache = new RecordsCache(mContext);
                for(String s:recorder){
                	// Strips the first and last character of each item, so "\"12\"" deletes record
                	// 12. Items of two characters or fewer are skipped because nothing would
                	// remain.
                	if(!TextUtils.isEmpty(s) && s.length()>2){
                		cache.deleteRecords(s.substring(1,s.length()-1));
                	}
                }
                return true;
            }
		}
		return super.parseResponse(response);
	}
	

}
