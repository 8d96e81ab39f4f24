/*
 * Fills the plan name from the JSON order extra and loads the code page's URL into a WebView,
 * which is released when the screen is destroyed.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cc.rocket.kylin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the pay code the server made for a shopping order (extra "codeurl", sized from
 * wechat_scan_qrcode_width/heigh) with the plan's name from the order (extra "requestEntity").
 */
public class ShoppingPayActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_pay);

		TextView planName = (TextView) findViewById(R.id.vpn_shoppingpay_planname);
		// A malformed order leaves the name as the layout sets it; the code page still loads.
		try {
			planName.setText(new JSONObject(getIntent().getStringExtra("requestEntity")).optString("name"));
		} catch (JSONException e) {
		}
		webView = (WebView) findViewById(R.id.vpn_shoppingpay_webview);
		webView.loadUrl(getIntent().getStringExtra("codeurl"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset make a second pass here do nothing.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
}
