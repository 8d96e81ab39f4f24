/*
 * Creates a pay order and shows its page. onCreate sets up the WebView, starts a 10 s timeout and
 * posts the order, and the server's payurl is loaded into the WebView. The first navigation to a
 * non-http address is handed to the system and the screen finishes, just as it does for every
 * failed or refused order. The loading dialog marks the wait: dismissLoading clears it, and the
 * timeout acts only while it is still set.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JD pay: creates the order on the server (createJdOrder) from the plan extras, loads the
 * returned payurl and hands the first non-http address (the JD app) to the system.
 */
public class JDPayActivity extends Activity {
	private WebView webView;
	private Dialog loadingDialog;

	private Handler handler = new Handler();

	public void setupWebView() {
		webView = (WebView) findViewById(R.id.vpn_jdpay_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any navigation means the page has answered, so the wait ends here.
				dismissLoading();
				// http and https pages stay in the WebView.
				if (url.startsWith("http")) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Only activities that accept browsable links may take the address.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app for the address, the navigation is dropped and the page stays
					// open.
					return true;
				}
				finish();
				return true;
			}
		});
	}

	private void dismissLoading() {
		// Setting the field to null makes a second call harmless and tells the timeout that the
		// wait is over.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void createOrder(int plantpe, int id, String name, String price, int adjust, String adjustedprice) {
		// When the shared loading dialog is already up, no second one is made; loadingDialog then
		// stays null, so the timeout will not act.
		if (!AppConfig.isLoadingVisible()) {
			loadingDialog = DialogFactory.showLoadingDialog(this, R.string.vpn_loading);
		}

		String url = AppConfig.serverUrl + "createJdOrder";
		AsyncHttpClient client;
		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(this));
		} else {
			client = new AsyncHttpClient();
		}
		// 10 s each for the connect and the response, with up to 2 retries 5 s apart.
		client.setTimeout(10000);
		client.setConnectTimeout(10000);
		client.setResponseTimeout(10000);
		client.setMaxRetriesAndTimeout(2, 5000);

		StringEntity entity = null;
		try {
			JSONObject order = new JSONObject();
			// The intent extra is named "plantpe", but the order key is "plantype".
			order.put("plantype", plantpe);
			order.put("id", id);
			order.put("name", name);
			order.put("price", price);
			order.put("adjust", adjust);
			order.put("adjustedprice", adjustedprice);
			JSONObject param = new JSONObject();
			param.put("order", order);
			param.put("userdeviceinfo", AppConfig.getUserDeviceInfo(this));
			entity = new StringEntity(param.toString(), "UTF-8");
		} catch (Exception e) {
			ErrorReporter.report(this, 153);
		}

		client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String payurl = response.optString("payurl");
				// All three conditions must hold: an answer with result true but an empty payurl
				// still finishes the screen.
				if (statusCode == 200 && response.optBoolean("result") && payurl.length() > 0) {
					webView.loadUrl(payurl);
				} else {
					dismissLoading();
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				dismissLoading();
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				dismissLoading();
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissLoading();
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jd_pay);
		Intent intent = getIntent();
		setupWebView();

		// The loading dialog closes after 10 s at the latest, and the screen with it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					dismissLoading();
					Toast.makeText(JDPayActivity.this, AppConfig.payTimeoutMessage, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}, 10000);

		// Missing int extras become 0 and missing strings become null, and they go into the order
		// as they are.
		createOrder(intent.getIntExtra("plantpe", 0), intent.getIntExtra("id", 0), intent.getStringExtra("name"),
				intent.getStringExtra("price"), intent.getIntExtra("adjust", 0), intent.getStringExtra("adjustedprice"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Detaches and destroys the WebView so it releases its resources together with the
			// screen.
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
}
