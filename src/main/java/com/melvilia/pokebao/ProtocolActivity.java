package com.melvilia.pokebao;

import android.app.Activity;
import android.os.Bundle;

/**
 * 服务协议
 */
public class ProtocolActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.quicklogin_service);
        setContentView(R.layout.protocols_layout);
    }
}
