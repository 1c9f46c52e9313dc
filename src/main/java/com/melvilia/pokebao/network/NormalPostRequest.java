/*
 * Sends a string map as a form-encoded POST and parses the reply body as a JSON object. Volley
 * calls getParams to build the body and parseNetworkResponse on a worker thread to decode the
 * reply. It then calls deliverResponse or deliverError on the main thread, and each logs the URL
 * and the parameter names before passing the result on.
 */
package com.melvilia.pokebao.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melvilia.pokebao.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPostRequest extends Request<JSONObject> {    
    
    /**
     * Receives the parsed JSON on success; the error listener is held by the Request superclass.
     */
    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mMap;
    private String mUrl;
    
    public NormalPostRequest(String url, Map<String, String> params,  
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)  
    {
        super(Method.POST, url, errorListener);  
        
        mUrl = url;
        mListener = listener;  
        mMap = params;  
    }
  
    @Override  
    protected Map<String, String> getParams() throws AuthFailureError {  
        // Returns the caller's map itself, so the map's contents at encoding time become the body.
        return mMap;  
    }  
  
    @Override  
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {  
        Response<JSONObject> res = null;
        try{
            // Decodes with the charset named in the Content-Type header, or Volley's default when
            // none is given. A body that is not a JSON object becomes a ParseError, which Volley
            // routes to deliverError instead of the listener.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            res = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        }catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JSONException je) {
            res =  Response.error(new ParseError(je));
        }
            
        return res;
    }  
  
    @Override  
    protected void deliverResponse(JSONObject response) {
        
        // Only the parameter names are logged, the values may hold the user token
        LogUtils.ds("NormalPostRequest", String.format("Url:%s, Post:%s, Res:%s", 
                mUrl,
                mMap == null ? null : mMap.keySet().toString(),
                response == null ? null : response.toString()));
        
        // The listener is called without a null check, so every caller must supply one.
        mListener.onResponse(response);  
    }  
    
    @Override
    public void deliverError(VolleyError error) {
        LogUtils.ds("NormalPostRequest", String.format("Url:%s, Post:%s, ErrorRes:%s", 
                mUrl,
                mMap == null ? null : mMap.keySet().toString(),
                error == null ? null : error.toString()));
        
        super.deliverError(error);
    }
}
