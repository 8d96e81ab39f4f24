/*
 * Shows the recharge page in a WebView with JavaScript and WebPayBridge injected as HostApp. When
 * the account preferences hold a session_id, the request parameters are POSTed to getRechargeList;
 * otherwise, or after a load error, the WebView is hidden and an error hint shown, which reloads
 * on tap. The static instance field refers to the live fragment from onCreateView until
 * onDestroyView.
 */
package cc.rocket.kylin.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.WebPayBridge;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.core.HttpClientFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RechargeWebFragment extends Fragment
{
	/**
	 * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
	 */
	public static RechargeWebFragment instance = null;
	private WebView webView = null;
	private TextView errorHint = null;
	/**
	 * Set by onReceivedError and cleared only by tapping the hint, so onPageFinished for the blank
	 * replacement page does not unhide the WebView.
	 */
	private boolean loadFailed = false;

	private void initWebView(View container) {
		webView = container.findViewById(R.id.recharge_webview);
		WebSettings webSettings = webView.getSettings();
		// No cache, so each load fetches the list from the server.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new cn.pedant.SafeWebViewBridge.InjectedChromeClient("HostApp", WebPayBridge.class));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				// Only unhides after an earlier hide, and never while a failure is flagged.
				if (webView.getVisibility() == View.GONE && !loadFailed) {
					webView.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				loadFailed = true;
				// Replaces the failed page with an empty document before hiding the view.
				view.loadData("<!DOCTYPE html>\n" + "<html>\n" + "<head>\n"
						+ "</head>\n" + "<body>\n" + "</body>\n" + "</html>\n",
						"text/html; charset=UTF-8", null);
				webView.setVisibility(View.GONE);
				errorHint.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load rather than proceeding.
				handler.cancel();
			}
		});
		// The first load starts here during onCreateView, so errorHint must already be assigned,
		// as onCreateView does before calling this.
		reloadRecharge();
	}

    // 用应用自己的客户端请求该地址，成功才继续加载
    private void verifySslError(final SslErrorHandler handler, String url)
    {
        OkHttpClient.Builder builder;
        try
        {
            builder = new HttpClientFactory().createBuilder(RechargeWebFragment.this.getActivity());
        }
        catch (Exception e)
        {
            /* Without the application's own client the address cannot be checked. */
            handler.cancel();
            return;
        }
        String postParam = AppConfig.buildRequestParams(RechargeWebFragment.this.getActivity()).toString();
        RequestBody postBody = RequestBody.create(okhttp3.MediaType.parse("text/plain; charset=utf-8"), postParam);
        Request req = new Request.Builder().url(url).post(postBody).build();
        OkHttpClient client = builder.build();
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                handler.cancel();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                handler.proceed();
            }
        });
    }

	public void reloadRecharge() {
		String sessionId = getActivity()
				.getSharedPreferences("account",
						Context.MODE_PRIVATE).getString("session_id", "");
		// An empty string, the default, means no session: the error hint is shown instead of the
		// page.
		if (!"".equals(sessionId)) {
			webView.setVisibility(View.VISIBLE);
			errorHint.setVisibility(View.GONE);
			String url = AppConfig.serverUrl+ "getRechargeList";
			
			String postParam = AppConfig.buildRequestParams(getActivity()).toString();
			try {
				// The POST body is the UTF-8 bytes of the JSON request parameters.
				webView.postUrl(url, postParam.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
			}

		} else {
			webView.setVisibility(View.GONE);
			errorHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rechargeweb_layout, null);
		
		errorHint = rootView.findViewById(R.id.vpnrecharge_web_error_hint);
		
		// Index 1 is the top compound drawable; the layout must give the hint one, or setBounds
		// fails.
		Drawable[] drawables = errorHint.getCompoundDrawables();
		int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
		drawables[1].setBounds(0, 0, size, size);
		errorHint.setCompoundDrawables(null, drawables[1], null,null);
		// Padding of 40 pixels between the icon and the text.
		errorHint.setCompoundDrawablePadding(40);
		errorHint.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loadFailed = false;
						reloadRecharge();
					}
				});
		instance = this;
		initWebView(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
        instance = null;
        if (webView != null)
        {
            // Child views are removed and destroy errors ignored; clearing the field lets later
            // checks see the view is gone.
            webView.removeAllViews();
            try
            {
                webView.destroy();
            }
            catch (Throwable ignored)
            {
            }
            webView = null;
        }
	}

}
