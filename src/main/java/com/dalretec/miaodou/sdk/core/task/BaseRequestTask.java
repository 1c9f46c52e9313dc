/*
 * Abstract AsyncTask that sends one form-encoded HTTP request and hands back the reply as JSON.
 * Subclasses supply the URL, the method, the parameters and an action code. On the background
 * thread, doInBackground calls doRequest, which encodes the parameters and either appends them to
 * the URL (GET) or writes them as the body (POST), then parses a 200 reply body into a JSONObject.
 * On the main thread, onPostExecute reports error -3001 to the listener for a null result, and
 * otherwise calls the parseResponse hook. executeTask picks the executor by platform version.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础 请求任务
 */
public abstract class BaseRequestTask<Params, Progress> extends
		AsyncTask<Params, Progress, JSONObject> {
	private final static String TAG = "NetRequest";
	public interface Method {
		int GET = 0;
		int POST = 1;
	}
	
	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;
	protected MDActionListener mActionListener;
	protected Context mContext;

	public BaseRequestTask(Context context, MDActionListener actionListener) {
		super();
		this.mContext = context;
		this.mActionListener = actionListener;
	}
	
	public abstract String getRequestURL();
	public abstract int getMethod();
	public abstract List<NameValuePair> getParams(Params... params);
	public abstract int getAction();
	
	protected HashMap<String, String> getResultMap() {
		return null;
	}

	@Override
	protected JSONObject doInBackground(Params... params) {
		// Stays null when the body is empty, not valid JSON, or the request failed.
		JSONObject jsonObj = null;
		try {
			String content = doRequest(params);
			if (!TextUtils.isEmpty(content)) {
				jsonObj = new JSONObject(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		// With no listener, a null result still reaches parseResponse, so overrides must accept
		// null.
		if (mActionListener != null && result == null) {
			mActionListener.onError(getAction(), -3001);
		} else {
			parseResponse(result);
		}
	}

	protected String getBaseRequestURL() {
        return "https://www.keyservice.example/server/";
	}

	/**
	 * Returns a new mutable list each time, so subclasses can add to it.
	 */
	protected List<NameValuePair> getDefaultParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		return nameValuePairs;
	}

	@SafeVarargs
	final protected String doRequest(Params... params) {
		String content = "";
		try {
			// If encoding fails, content stays "" and the request is still sent.
			content = getParamsMapString(getParams(params));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Logger.LOGI(TAG, "Content: " + content);
		
		InputStream is = null;
		BufferedReader bufferedReader = null;
		String result = null;
		String requestURL = getRequestURL();
		
		try {
			OutputStream os = null;
			BufferedWriter bw = null;
			
			if(getMethod() == Method.GET) {
				// With an empty content string the URL ends in a bare "?".
				requestURL += "?" + content;
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setDoOutput(false);

			// 连接超时时间
			conn.setConnectTimeout(DEFAULT_TIMEOUT);
			// 读取超时时间
			conn.setReadTimeout(DEFAULT_TIMEOUT);
			
			conn.setDoInput(true); // 打开输入流
			conn.setDoOutput(true); // 打开输出流
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Build.VERSION.SDK is the API level as a string. Above 13, each request asks the
			// server to close the connection.
			if (Build.VERSION.SDK != null && Integer.parseInt(Build.VERSION.SDK) > 13) {
				 conn.setRequestProperty("Connection", "close");
			}
			
			switch (getMethod()) {
			case Method.GET:
				Logger.LOGI(TAG, "Http Get begin");
				conn.setRequestMethod("GET"); // 设置请求方法
				break;
			case Method.POST:
				Logger.LOGI(TAG, "Http Post begin");
				conn.setRequestMethod("POST"); // 设置请求方法
				conn.setUseCaches(false);
			    int contentLength = content.getBytes().length;
			    // Fixed-length streaming declares contentLength as the body size and sends the
			    // body without buffering it first.
			    conn.setFixedLengthStreamingMode(contentLength);
				
				// The body is written and its streams closed before connect and getResponseCode
				// run.
				os = conn.getOutputStream();
				bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				bw.write(content);
				bw.flush();
				bw.close();
				os.close();
				break;
			default:
				break;
			}
			
			conn.connect();
			
			// Only HTTP 200 is read. Any other code leaves result null, which onPostExecute turns
			// into error -3001.
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();

				bufferedReader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops line breaks, so the lines are joined with no separator.
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				
				is.close();
				result = sb.toString();
				
			}else {
				Log.e(TAG, "get response failed code : " + responseCode);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Each pair becomes a UTF-8 URL-encoded name=value, joined with "&". Because the separator is
	 * added before the null-value skip, [a=1, b=null, c=2] gives "a=1&&c=2".
	 */
	private String getParamsMapString(List<NameValuePair> map) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		
		for (NameValuePair param : map) {
			// 第一个参数前不加&，之后的参数用&连接
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append("&");
			}
			if (param.getValue() == null) {
				continue;
			}
			sb.append(URLEncoder.encode(param.getName(),"UTF-8"));
			sb.append("=");
			//对URL中的中文处理
			String value = param.getValue();
			sb.append(URLEncoder.encode(value,"UTF-8"));
			
			Logger.LOGI(TAG, "Name: " + param.getName() + " Value: " + value);
		}
		return sb.toString();
	}

	protected int getErrorCode(JSONObject jsonObject) {
		return AppUtil.getJsonIntegerValue(jsonObject, "code");
	}

	/**
	 * True only for a non-null object whose "code" field reads as 0.
	 */
	public final boolean isSuccess(JSONObject jsonObject) {
		if (jsonObject == null) {
			return false;
		}
		return getErrorCode(jsonObject) == 0;
	}

	/**
	 * Default hook; returning false means the response was not handled.
	 */
	protected boolean parseResponse(JSONObject response) {
		return false;
	}

	@SafeVarargs
	public final void executeTask(Params... params) {
		// Below API 14 the plain execute() is used. Otherwise the task goes explicitly to the
		// shared thread pool, so several tasks can run at the same time.
		if (Build.VERSION.SDK_INT < 14) {
			execute(params);
		} else {
			execOnExecutor(params);
		}
	}

	@SafeVarargs
	@TargetApi(11)
	private final void execOnExecutor(Params... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
