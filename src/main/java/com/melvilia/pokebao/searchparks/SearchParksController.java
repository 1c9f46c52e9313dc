/*
 * Holds a context and, once onCreate is called, a Volley request queue built from it; until then
 * mQueue is null.
 */
package com.melvilia.pokebao.searchparks;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class SearchParksController {
    private Context mContext;
    private RequestQueue mQueue;

    public SearchParksController(Context context) {
        mContext = context;
    }

    public void onCreate() {
        mQueue = Volley.newRequestQueue(mContext);
    }
}
