package cc.rocket.kylin.activities;

import android.app.Activity;
import android.app.Dialog;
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

// 网页支付
public class YohntlPayActivity extends Activity{
    private final String TAG = "YohntlPayActivity";

    private Dialog loadingDialog;
    private Intent launchIntent;

    private Handler handler = new Handler();

    private WebView webView;

    public void initWebView() {
        webView = findViewById(R.id.vpn_yohntlpay_webview);
        WebSettings webSettings = webView.getSettings();

        // Mixed content mode exists only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP subresources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);

        // Every load of the pay page comes from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.requestFocus();
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 可拦截页面Url
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent;
                boolean handled = false;

                if(url.startsWith("weixin://wap/pay?")) {
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    handled = true;
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);

                    // finish this activity
                    finish();
                }

                return handled;
            }
        });
    }


    /**
     * Posts the order and device info to createYohntlOrder and loads the returned payurl.
     * loadingDialog stays null when AppConfig.isLoadingVisible() is true.
     */
    public void createOrder(int planType, int id, String name, String price, int adjust, String adjustedPrice) {
        if(!AppConfig.isLoadingVisible()) {
            loadingDialog = DialogFactory.showLoadingDialog(
                    YohntlPayActivity.this, R.string.vpn_loading);
        }

        final String url = AppConfig.serverUrl + "createYohntlOrder";

        AsyncHttpClient  client;
        if(AppConfig.hasCustomScheme()) {
            client = new AsyncHttpClient(AppConfig.getSchemeRegistry(YohntlPayActivity.this));
        }else {
            client= new AsyncHttpClient();
        }
        // Ten seconds each for the connect, response and overall timeouts, plus up to two retries
        // with 5 seconds between them.
        final int timeout = 10 * 1000;    // 10 seconds
        client.setTimeout(timeout);
        client.setConnectTimeout(timeout);
        client.setResponseTimeout(timeout);
        client.setMaxRetriesAndTimeout(2, 5 * 1000);

        JSONObject deviceInfo = AppConfig.getUserDeviceInfo(YohntlPayActivity.this);

        StringEntity entity = null;
        try {
            // The body sent is
            // {"order":{plantype,id,name,price,adjust,adjustedprice},"userdeviceinfo":{...}},
            // encoded as UTF-8 JSON.
            JSONObject order = new JSONObject();
            order.put("plantype", planType);
            order.put("id", id);
            order.put("name", name);
            order.put("price", price);
            order.put("adjust", adjust);
            order.put("adjustedprice", adjustedPrice);

            JSONObject param = new JSONObject();
            param.put("order", order);
            param.put("userdeviceinfo", deviceInfo);

            entity = new StringEntity(param.toString(), "UTF-8");
        }catch (Exception e) {
            ErrorReporter.report(YohntlPayActivity.this, 153);
        }

        client.post(YohntlPayActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            // 请求API成功
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                if (statusCode == HttpStatus.SC_OK) {
                    // Only a true "result" field loads the page. With a 200 status and a false or
                    // missing result, nothing here dismisses the dialog, so it stays until the
                    // link is intercepted or the 10-second timeout fires.
                    if(jsonObject.optBoolean("result")) {
                        // optString gives an empty string when payurl is absent. Spaces are
                        // stripped before loading, so "a b" becomes "ab".
                        String payUrl = jsonObject.optString("payurl");

                        if(payUrl != null) {
                            payUrl = payUrl.replace(" ", "");
                        }

                        // 装载url
                        webView.loadUrl(payUrl);
                    }
                } else {
                    // A non-200 status delivered as success only clears the dialog; the activity
                    // stays open.
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }

            @Override
            // 请求API失败, http状态码非200
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  Throwable throwable,
                                  JSONObject errorResponse) {
                // Each failure overload (JSON object, JSON array, plain text) and onUserException
                // clears the dialog and closes the screen, returning the user to the previous
                // activity.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                finish();
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  Throwable throwable,
                                  JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                finish();
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  String errorResponse,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);

                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                finish();
            }

            @Override
            public void onUserException(Throwable throwable) {
                super.onUserException(throwable);

                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                finish();
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always closes the screen instead of stepping back through the WebView's history.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yohntl_pay);

        launchIntent = getIntent();

        int planType = launchIntent.getIntExtra("plantpe", 0);
        int id      = launchIntent.getIntExtra("id", 0);
        String name = launchIntent.getStringExtra("name");
        String price = launchIntent.getStringExtra("price");
        int adjust = launchIntent.getIntExtra("adjust", 0);
        String adjustedPrice = launchIntent.getStringExtra("adjustedprice");

        webView = findViewById(R.id.vpn_yohntlpay_webview);

        initWebView();

        // 支付等待框超过10s自动消失
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if the dialog is still showing; once another path has nulled
                // loadingDialog, this runnable does nothing. When AppConfig.isLoadingVisible() is
                // true, no dialog is ever created, so no toast appears here.
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;

                    // 提示Toast
                    Toast.makeText(YohntlPayActivity.this, AppConfig.payTimeoutMessage, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        }, 10*1000);	// 10秒自动取消

        // 创建订单
        createOrder(planType, id, name, price, adjust, adjustedPrice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(webView != null) {
            // Child views are detached before destroy. Any Throwable from destroy is ignored, so
            // webView is still cleared afterwards.
            webView.removeAllViews();

            try {
                webView.destroy();
            }catch (Throwable e) {
                // Ignore error
            }

            webView = null;
        }
    }
}
