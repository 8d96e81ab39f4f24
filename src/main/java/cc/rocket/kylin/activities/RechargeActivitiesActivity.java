/*
 * Shows the server's recharge list in a JavaScript-enabled web view whose chrome client gives the
 * page WebPayBridge under the name "HostApp". onCreate sets up the view before loadRechargeList,
 * which needs webView. Request code 1 results are passed to WebPayBridge.onPayPalResult.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.WebPayBridge;
import cc.rocket.kylin.access.AppConfig;

public class RechargeActivitiesActivity extends StatusToolbarActivity {
	
	WebView webView;
	
	private final String TAG = "RechargeActivities";
	
	public void setupWebView() {
		webView = (WebView) findViewById(R.id.vpn_recharge_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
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
		title.setText(R.string.recharge_activities_title);
	}
	
	public void loadRechargeList() {
		
		// The chrome client is set before loadUrl, so the bridge is in place when the page starts.
		webView.setWebChromeClient(new cn.pedant.SafeWebViewBridge.InjectedChromeClient("HostApp", WebPayBridge.class));
		webView.loadUrl(AppConfig.serverUrl + "getRechargeList");
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through the page history and closes the screen only when none is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_recharge_activities);
		
		initToolbar();
		setupWebView();
		setupActionBar();
        loadRechargeList();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			WebPayBridge.onPayPalResult(resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy, destroy errors are ignored, and the field is
		// cleared.
		if (webView != null) {
			webView.removeAllViews();
			try { webView.destroy();} catch (Throwable e) {}
			webView = null;
		}
	}
}
