/*
 * Shows the offline_resource layout; the activity keeps no state and handles no input of its own.
 */
package com.melvilia.pokebao.offline;

import android.app.Activity;
import android.os.Bundle;

import com.melvilia.pokebao.R;

public class OfflineResource  extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_resource);
    }
    
}
