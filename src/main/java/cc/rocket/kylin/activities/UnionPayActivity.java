/*
 * Shows the UnionPay payment page in a WebView next to the amount to remit, computed from a price
 * and a discount passed in by the launching screen. onCreate parses both values from string
 * extras, then initViews sets up the WebView clients, loads AppConfig.unionPayUrl and fills in the
 * formula and result text views. initActionBar makes the toolbar back button use the same back
 * handling as the system key. Back steps through the WebView's history before closing the screen,
 * and onDestroy tears the WebView down.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.core.HttpClientFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.DecimalFormat;

public class UnionPayActivity extends StatusToolbarActivity {

    WebView webView;
    /**
     * Set in onCreate from the "price" extra, before initViews reads it to build the formula.
     */
    double price;
    /**
     * Multiplier applied to price; set in onCreate from the "discount" extra.
     */
    double discount;

    Intent intent;
    private ProgressBar progressBar;
    private TextView priceText;
    private TextView discountPriceText;
    private final String TAG = "UnionPayActivity";

    /**
     * 遇到SSL错误时用OkHttp重新请求该地址，请求成功则继续加载，失败则取消
     * @param handler WebView的SSL错误处理器
     * @param url 出错页面的地址
     */
    private void handleSslError(final SslErrorHandler handler, String url) {
        OkHttpClient.Builder clientBuilder;

        try {
            clientBuilder = new HttpClientFactory().createBuilder(this);
        } catch(Exception e) {
            clientBuilder = new OkHttpClient.Builder();
        }
        Request req = new Request.Builder()
                .url(url)
                .build();
        clientBuilder.build().newCall(req).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.proceed();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.cancel();
            }
        });
    }

    /**
     * 初始化界面
     */
    public void initViews(){
        progressBar = (ProgressBar) findViewById(R.id.vpn_unionpay_progressbar);
        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);
        priceText = (TextView)findViewById(R.id.vpn_union_price);
        discountPriceText = (TextView)findViewById(R.id.vpn_union_discount_price);

        WebSettings webSettings = webView.getSettings();
        // Mixed-content mode exists only from Lollipop on, so older devices keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error swaps the failing page for an empty document, so the
                // user sees a blank page instead of the WebView's own error page.
                String errorHtml = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "</body>\n" +
                        "</html>\n";
                view.loadData(errorHtml,"text/html; charset=UTF-8", null);// 加载空白页

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate problem stops the load instead of letting the page continue.
                handler.cancel();
            }

        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows the current percentage while loading and is hidden once progress
                // reports 100.
                if(newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.loadUrl(AppConfig.unionPayUrl);


        // Doubles print in Java's default form, so price 30 and discount 0.8 give
        // "汇款金额：30.0*0.8=".
        String priceFormula = "汇款金额：" + price + "*" + discount + "=";
        priceText.setText(priceFormula);

        // The pattern gives two fixed decimals and no forced integer digit: 30*0.8 shows "24.00",
        // while a product of 0.5 shows ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        discountPriceText.setText(df.format(price*discount));


    }


    /**
     * 设置标题栏
     */
    public void initActionBar() {
        ImageButton back = (ImageButton) findViewById(R.id.actionbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnionPayActivity.this.onBackPressed();
            }
        });
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        title.setText(R.string.unionpay_title);

    }

    /**
     * Moves back within the payment site while it has history, so only back on the first page
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union_pay);

        // 获取上一个界面传递过来的信息
        intent = getIntent();
        // Both extras must be present and numeric strings; a missing extra or non-numeric text
        // makes parseDouble throw, and onCreate fails.
        price = Double.parseDouble(intent.getStringExtra("price"));
        discount = Double.parseDouble(intent.getStringExtra("discount"));

        initToolbar();
        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);
        // Must run after price and discount are parsed, because it writes the formula and result
        // text from them.
        initViews();
        initActionBar();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the screen goes away the WebView's child views are removed and it is destroyed; the
        // null check skips this if the view was never found.
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            }catch (Throwable ex) {

            }
            webView  = null;
        }
    }
}
