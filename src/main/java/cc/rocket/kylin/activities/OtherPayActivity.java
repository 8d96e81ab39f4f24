/*
 * Opens an external payment page for the plan described in the launching Intent. onCreate reads
 * the plan details and the user info from AppConfig, builds a URL-encoded query, and sets up
 * errorHint before setupWebView, because loadPayPage toggles it. loadPayPage starts a VIEW intent
 * for AppConfig.otherPayUrl plus that query and finishes. Without a stored session id it hides the
 * web view and shows the error hint; tapping the hint calls loadPayPage again.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPayActivity extends VpnStatusActivity {
	
	private final String TAG = "OtherPayActivity";
	private Intent intent;
	private WebView webView;
	private TextView errorHint = null;
	private boolean retrying = false;
	
	JSONObject userInfo;
	String payUrl;
	
	/**
	 * Name, adjusted price, username and channel are UTF-8 URL-encoded, while price and the ints
	 * are appended as they are. Example: 2, 7, "A B", "9.9", 0, null gives
	 * "?plantype=2&id=7&name=A+B&price=9.9&adjust=0&adjustedprice=&username=…". All lookups come
	 * before the first append, so a JSONException returns an empty string.
	 */
	public String buildQueryString(int planType, int id, String name, String price, int adjust, String adjustedPrice) {
		StringBuffer buff = new StringBuffer();
		try {
			String adj = URLEncoder.encode(adjustedPrice == null ? "" : adjustedPrice, "utf-8");
			String goodname = URLEncoder.encode(name, "utf-8");
			String account = URLEncoder.encode(userInfo.getString("username"), "utf-8");
			String channel = URLEncoder.encode(userInfo.getString("channel"), "utf-8");
			
			buff.append("?");
			buff.append("plantype=").append(planType);
			buff.append("&id=").append(id);
			buff.append("&name=").append(goodname);
			buff.append("&price=").append(price);
			buff.append("&adjust=").append(adjust);
			buff.append("&adjustedprice=").append(adj);
			buff.append("&username=").append(account);
			buff.append("&channel=").append(channel);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buff.toString();
	}
	
	public void setupWebView() {
		webView = (WebView) findViewById(R.id.other_webview);
		WebSettings webSettings = webView.getSettings();
		// Caching is off and JavaScript is on; loadPayPage never loads a URL into this view and
		// opens an external viewer instead.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		loadPayPage();
	}
	
	public void setupActionBar() {
		ImageButton back = (ImageButton)findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView title = (TextView)findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_recharge_otherpay);
	}
	
	public void loadPayPage() {
		// A missing session id reads as "" and takes the error branch.
		String session = getSharedPreferences("account", MODE_PRIVATE).getString("session_id", "");
		if (!"".equals(session)) {
			webView.setVisibility(View.VISIBLE);
			errorHint.setVisibility(View.GONE);
			String baseUrl = AppConfig.otherPayUrl;
			
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// payUrl starts with "?", so it is appended straight to the base URL.
				Uri uri = Uri.parse(baseUrl+payUrl);
				intent.setData(uri);
				
				startActivity(intent);
				// Finishes only if startActivity did not throw; a swallowed exception leaves the
				// screen open with the web view visible.
				finish();
			} catch (Exception e) {}
		} else {
			webView.setVisibility(View.GONE);
			errorHint.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_other_pay);
		initToolbar();
		intent = getIntent();
		
		// Keys must match what the caller puts in the Intent; missing ints default to 0 and
		// missing strings to null.
		int planType = intent.getIntExtra("plantpe", 0);
		int id = intent.getIntExtra("id", 0);
		String name = intent.getStringExtra("name");
		String price = intent.getStringExtra("price");
		int adjust = intent.getIntExtra("adjust", 0);
		String adjustedPrice = intent.getStringExtra("adjustedprice");
		userInfo = AppConfig.getUserDeviceInfo(this);
		payUrl = buildQueryString(planType, id, name, price, adjust, adjustedPrice);
		
		errorHint = (TextView)findViewById(R.id.other_error_hint);
		Drawable[] icon = errorHint.getCompoundDrawables();
		int iconWidth = (int)(getResources().getDimension(R.dimen.vpn_update_icon));
		// Resizes the hint's top drawable to a square; the layout must define one.
		icon[1].setBounds(0, 0, iconWidth, iconWidth);
		errorHint.setCompoundDrawables(null, icon[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retrying = false;
				loadPayPage();
			}
		});
		setupWebView();
		setupActionBar();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy, destroy errors are ignored, and the field is
		// cleared so the view is not used again.
		if (webView != null) {
			webView.removeAllViews();
			try { webView.destroy();} catch (Throwable e) {}
			webView = null;
		}
	}
	
}
