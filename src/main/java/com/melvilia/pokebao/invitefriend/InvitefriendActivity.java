/*
 * Shares a fixed web page link, with a title and the app icon as thumbnail, to WeChat as either a
 * single chat or the timeline, from a screen with two share buttons and a back button. onCreate
 * creates the API handle before the layout is built, InitActivity wires the three buttons, and
 * each share button calls wechatShare, which builds a request and sends it through that handle.
 */
package com.melvilia.pokebao.invitefriend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.pay.Constants;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class InvitefriendActivity extends Activity{
	private ImageButton ib_friendcircle_btn;//朋友圈
	private ImageButton ib_wechatfriend_btn;//微信联系人
	private ImageButton ib_invitefriend_back;//返回按钮
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constants.getWXId());//向微信注册
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invitefriend);
		InitActivity();
	}
	//初始化活动
	private void InitActivity(){
		ib_friendcircle_btn = (ImageButton)findViewById(R.id.btn_friendcircle_btn);
		ib_wechatfriend_btn = (ImageButton)findViewById(R.id.btn_wecharfeiend_btn);
		ib_invitefriend_back = (ImageButton)findViewById(R.id.btn_invitefriend_back);
		
		ib_wechatfriend_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatShare(0);
			}
		});
		
		ib_friendcircle_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatShare(1);
			}
		});
		
		ib_invitefriend_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	//微信分享，flag为0时分享给联系人，否则分享到朋友圈
	private void wechatShare(int flag){
		WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = "http://www.parkshare.example/";
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = "泊客宝微信分享";
	    
	    // The thumbnail is decoded from resources again on every share; nothing caches it between
	    // calls.
	    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	    msg.setThumbImage(thumb);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the current time in milliseconds, so it differs per call unless
        // two shares start in the same millisecond.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Example: the contact button passes 0 and selects the session scene; the other button
        // passes 1, and any non-zero value selects the timeline scene.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
	}
}
