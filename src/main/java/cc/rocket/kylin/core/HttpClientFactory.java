/*
 * Returns a fresh OkHttp builder with 15-second connect and read timeouts and OkHttp's defaults
 * otherwise, for the caller to extend and build.
 */
package cc.rocket.kylin.core;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's own HTTP client for pages the WebView doubts: the platform's certificate checks and
 * the timeouts of the app's other requests.
 */
public class HttpClientFactory {

	public OkHttpClient.Builder createBuilder(Context context) {
		return new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS);
	}
}
