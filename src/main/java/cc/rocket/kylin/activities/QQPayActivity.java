/*
 * Creates a payment order on the server and shows the returned pay URL in a web view. Any non-http
 * link the page opens is handed to another app, and the activity then finishes. onCreate reads the
 * plan from the Intent, prepares the web view, arms a 10 second timeout and then posts the order.
 * The navigation handler, the HTTP callbacks and the timeout share loadingDialog; whichever closes
 * it first sets it to null, so the others find nothing left to do. Every failure path closes the
 * dialog and finishes.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class QQPayActivity extends Activity {
	private WebView webView;
	/**
	 * Non-null means no response or page navigation has come yet; the timeout in onCreate fires
	 * only while it is non-null.
	 */
	private Dialog loadingDialog;
	private Intent intent;
	private final String tag = "QQPayActivity";
	
	/**
	 * Created while the activity is being constructed, on the main thread, so the posted timeout
	 * runs there.
	 */
	private Handler handler = new Handler();
	
	public void setupWebView() {
		webView = findViewById(R.id.vpn_qqpay_webview);
		WebSettings webSettings = webView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode exists only from Lollipop onwards, hence the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false); // 禁用文件系统访问
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.requestFocus();
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Any navigation the page starts closes the dialog, which also disarms the timeout
				// in onCreate.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				// Other schemes go out as a browsable VIEW intent with the component and selector
				// cleared, so only the URI picks the handler. If no app handles it, the link is
				// dropped and the screen stays open; otherwise this activity finishes.
				if (!url.startsWith("http")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					Uri uri = Uri.parse(url);
					intent.setData(uri);

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return true;
					}
					finish();
					return true;
				} else {
					// Returning false lets the web view load the http or https URL itself.
					return false;
				}
			}
		});
	}

	public void createOrder(int planType, int id, String name, String price, int adjust, String adjustedPrice) {
		// If a global loading dialog is already showing, loadingDialog stays null, so the timeout
		// will never finish this activity.
		if (!AppConfig.isLoadingVisible()) {
			loadingDialog = DialogFactory.showLoadingDialog(this, R.string.vpn_loading);
		}
		
		String url = AppConfig.serverUrl + "createQQOrder";
		AsyncHttpClient client;
		// With a custom scheme, the client is built on AppConfig's scheme registry instead of the
		// default.
		if (!AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient();
		} else {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(this));
		}
		client.setTimeout(10000); // 10 secs
		client.setConnectTimeout(10000);
		client.setResponseTimeout(10000);
		// Up to 2 retries, 5000 ms apart, on top of 10 second timeouts. A slow request can
		// therefore outlast the 10 second timeout armed in onCreate, which then finishes the
		// activity first.
		client.setMaxRetriesAndTimeout(2, 5000);
		
		JSONObject deviceInfo = AppConfig.getUserDeviceInfo(this);
		
		// If building the body fails, error 153 is reported and the post goes out with a null
		// entity.
		StringEntity entity = null;
		try {
			JSONObject param = new JSONObject();
			JSONObject order = new JSONObject();
			order.put("plantype", planType);
			order.put("id", id);
			order.put("name", name);
			order.put("price", price);
			order.put("adjust", adjust);
			// A null adjustedPrice makes put remove the key, so the body then has no adjustedprice
			// field.
			order.put("adjustedprice", adjustedPrice);
			param.put("order", order);
			param.put("userdeviceinfo", deviceInfo);
			String body = param.toString();
			entity = new StringEntity(body, "UTF-8");
		} catch (Exception e) {
			ErrorReporter.report(this, 153);
		}
		
		client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				finish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Success needs HTTP 200 and "result" true; anything else is handled like a
				// failure. On success the dialog stays open until the page navigates or the
				// timeout finishes the activity.
				if (statusCode == HttpStatus.SC_OK && response.optBoolean("result")) {
					String url = response.optString("payurl");
					if(url != null){
						// Each "+" becomes %2B, so "a=1+2" loads as "a=1%2B2" and the plus sign is
						// not read as a space.
						String realurl = url.replace("+", "%2B");
						webView.loadUrl(realurl);
					}
				}
				else {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					finish();
				}
			}
			
			@Override
			public void onUserException(Throwable e) {
				super.onUserException(e);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_qq_pay);
		intent = getIntent();
		
		int planType = intent.getIntExtra("plantpe", 0);
		int id = intent.getIntExtra("id", 0);
		String name = intent.getStringExtra("name");
		String price = intent.getStringExtra("price");
		int adjust = intent.getIntExtra("adjust", 0);
		String adjustedPrice = intent.getStringExtra("adjustedprice");

		webView = findViewById(R.id.vpn_jdpay_webview);
		setupWebView();

		// After 10 seconds, a dialog still open means no navigation or failure has come yet, so
		// the timeout message is shown and the activity finishes. If any other path has already
		// cleared the dialog, this does nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
					Toast.makeText(QQPayActivity.this, AppConfig.payTimeoutMessage, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}, 10000);
		
		// Runs last, once the web view that onSuccess loads into and the timeout are both in
		// place.
		createOrder(planType, id, name, price, adjust, adjustedPrice);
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
