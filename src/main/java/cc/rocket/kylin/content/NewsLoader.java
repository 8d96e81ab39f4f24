/*
 * Posts JSON bodies built on AppConfig.buildRequestParams to the server and turns the answers into
 * handler messages. On every path shown, loadList answers with either a list message or a failure
 * message: when the request cannot be built, when the server refuses and when the answer is not a
 * JSON object. recordClick sends its request and ignores the answer.
 */
package cc.rocket.kylin.content;

import android.content.Context;
import android.os.Handler;

import cc.rocket.kylin.access.AppConfig;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the news list from getNewsList and reports clicks to recordNewsClick. The list is
 * answered on the caller's handler: 0x0011 with the "contents" array (arg1 the update type,
 * arg2 the save flag), or 0x0022 with arg1 the update type when the request fails.
 */
public class NewsLoader {
	/** Items asked for per page. */
	public static final int PAGE_SIZE = 10;
	private static final int LIST_MESSAGE = 0x0011;
	private static final int FAIL_MESSAGE = 0x0022;

	private Context context;

	public NewsLoader(Context context) {
		this.context = context;
	}

	/**
	 * Asks for the page after the {@code shown} rows (page 1 when none are shown yet); page 1 also
	 * carries the search row.
	 * updateType is 0 refresh, 1 load more, 2 first load; saveFlag 1 lets the fragment store them.
	 */
	public void loadList(final Handler handler, int shown, final int updateType, final int saveFlag) {
		try {
			JSONObject params = AppConfig.buildRequestParams(context);
			// Page numbers start at 1, and the first page's rows include the search row. Shown 0
			// or 1 gives (8 or 9)/10+1 = page 1, shown 11 (the search row plus ten items) gives
			// 19/10+1 = 2, and shown 21 gives 3.
			params.put("page", (shown + PAGE_SIZE - 2) / PAGE_SIZE + 1);
			params.put("pagesize", PAGE_SIZE);
			post("getNewsList", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					JSONArray contents = response == null ? null : response.optJSONArray("contents");
					// A 200 answer counts only when it has a contents array and result is true;
					// anything else goes to fail() with the same update type.
					if (statusCode == 200 && contents != null && response.optBoolean("result")) {
						handler.obtainMessage(LIST_MESSAGE, updateType, saveFlag, contents).sendToTarget();
					} else {
						fail();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					// An array body or a plain-text body is not the expected shape and is treated
					// as a failure.
					fail();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					fail();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					fail();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					fail();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					fail();
				}

				private void fail() {
					// arg2 is always 0 on failure.
					handler.obtainMessage(FAIL_MESSAGE, updateType, 0).sendToTarget();
				}
			});
		} catch (JSONException | UnsupportedEncodingException e) {
			// Building the body failed, so nothing was sent, but the caller still gets a failure
			// message.
			handler.obtainMessage(FAIL_MESSAGE, updateType, 0).sendToTarget();
		}
	}

	/** Reports a click on news item {@code id}; the answer is not read. */
	public void recordClick(int id) {
		try {
			JSONObject params = AppConfig.buildRequestParams(context);
			params.put("id", id);
			post("recordNewsClick", params, new JsonHttpResponseHandler());
		} catch (JSONException | UnsupportedEncodingException e) {
		}
	}

	private void post(String endpoint, JSONObject params, JsonHttpResponseHandler responseHandler)
			throws UnsupportedEncodingException {
		AsyncHttpClient client = new AsyncHttpClient();
		// Each call makes its own client with a 10-second timeout, and the endpoint name is
		// appended straight to AppConfig.serverUrl.
		client.setTimeout(10000);
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		client.post(context, AppConfig.serverUrl + endpoint, entity, "application/json", responseHandler);
	}
}
