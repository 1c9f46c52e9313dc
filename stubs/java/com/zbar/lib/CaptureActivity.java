/*
 * Stand-in for the ZBar QR scanner (com.zbar.lib.CaptureActivity), a camera device that is not
 * rebuilt: it "scans" the text that the system property zbar.scan (what the camera sees) gives and
 * returns it as the "unique" extra; with nothing in view it returns RESULT_CANCELED.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String seen = System.getProperty("zbar.scan");
        if (seen == null || seen.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("unique", seen));
        }
        finish();
    }
}
