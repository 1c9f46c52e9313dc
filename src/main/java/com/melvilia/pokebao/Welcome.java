package com.melvilia.pokebao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.quicklogin.QuickLoginActivity;
import com.melvilia.pokebao.utils.DefaultSharePreference;

/**
 * 启动页: 未注册的用户先登录并填写车牌, 然后进入地图
 */
public class Welcome extends Activity {

    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        if (DefaultSharePreference.getInstance(this).hasUserRegistered()) {
            startMap();
            return;
        }
        setContentView(R.layout.welcome);
        findViewById(R.id.register_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Welcome.this, QuickLoginActivity.class), REQUEST_LOGIN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            startMap();
        }
    }

    private void startMap() {
        DefaultSharePreference prefs = DefaultSharePreference.getInstance(this);
        MainActivity.startWithCity(this, prefs.hasGetCityInfo() ? prefs.getCityInfo()[0] : null);
        finish();
    }

    /**
     * 服务器不再认可用户的凭证: 清除用户和本地数据, 回到登录
     */
    public static void handleIllegalUserToken(Activity activity) {
        Toast.makeText(activity, R.string.illegal_user, Toast.LENGTH_SHORT).show();
        DefaultSharePreference.getInstance(activity).resetUserInfos();
        activity.getContentResolver().call(PokebaoContracts.CONTENT_URI, PokebaoContracts.METHOD.RESET_DATABASE, null, null);
        activity.startActivity(new Intent(activity, Welcome.class));
        activity.finish();
    }
}
