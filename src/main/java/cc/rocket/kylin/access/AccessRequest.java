/*
 * Every public request ends in post, which sends the shared request body with a 15 s timeout and
 * reduces every outcome to either an answer whose result is true, or null. request turns that
 * outcome into a Handler message: the success code with the named array (or the whole answer) as
 * obj, or the failure code with no obj. Account requests skip the handler and call the listener
 * only on success.
 */
package cc.rocket.kylin.access;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend requests behind the account, server-list, plan and record screens. Each posts
 * {"userdeviceinfo": ...} to AppConfig.serverUrl + its endpoint and answers on the caller's
 * handler or listener, on the thread that asked (the main thread for every caller).
 */
public class AccessRequest {

	/** ConnectFragment's handler codes that start an authentication: registration done, ping done. */
	private static final int MSG_REGISTERED = 8;
	private static final int MSG_PING_DONE = 16;

	/**
	 * Account info: remainedtraffic, timeplanstoptime, daydifference. AccountFragment overrides
	 * showAccountInfo and ConnectFragment onAccountInfo; each default hands on to the other.
	 */
	public interface AccountListener {
		default void showAccountInfo(JSONObject info) {
			onAccountInfo(info);
		}

		default void onAccountInfo(JSONObject info) {
			showAccountInfo(info);
		}
	}

	/** An answer with result true, or null when the request failed or was refused. */
	interface Reply {
		void done(JSONObject answer);
	}

	private final Context context;

	public AccessRequest(Context context) {
		this.context = context;
	}

	public void fetchAccountInfo(final AccountListener listener) {
		// A failed or refused request calls nothing, so the listener keeps showing what it already
		// had.
		post("getAccountInfo", answer -> {
			if (answer != null) {
				listener.onAccountInfo(answer);
			}
		});
	}

	public void queryAccount(AccountListener listener) {
		fetchAccountInfo(listener);
	}

	/** what=3 with the server array (item 0 also carries the list and ping settings), 2 on failure. */
	public void fetchServerList(Handler handler) {
		request("getServerList", "servers", handler, 3, 2);
	}

	public void requestServerList(Handler handler) {
		fetchServerList(handler);
	}

	/** what=17 with the whole plan answer, 34 on failure. */
	public void requestRechargePlans(Handler handler) {
		request("getRechargePlans", null, handler, 17, 34);
	}

	/** what=1 with a JSONArray of {date, time, price, rechargetype, planname}, 2 on failure. */
	public void fetchRecords(Handler handler, boolean showLoading) {
		request("getRechargeRecords", "records", handler, 1, 2);
	}

	/** Drops queued messages that would start another authentication while a tunnel starts. */
	public void cancelChecks(Handler handler) {
		// Only messages still in the queue are dropped; a message already being handled runs to
		// its end.
		handler.removeMessages(MSG_REGISTERED);
		handler.removeMessages(MSG_PING_DONE);
	}

	/** The dispatched config text goes to the parser as it is. */
	public String processConfig(String config) {
		return config;
	}

	/**
	 * okWhat and failWhat are the codes the caller's handler switches on, so they must match that
	 * handler.
	 */
	private void request(String endpoint, final String field, final Handler handler, final int okWhat, final int failWhat) {
		post(endpoint, answer -> {
			// With no field, the whole answer goes on; with a field, only its array does. An
			// answer with result true but no such array therefore counts as a failure: a
			// server-list answer without "servers" sends what 2.
			Object obj = answer == null || field == null ? answer : answer.optJSONArray(field);
			if (obj == null) {
				handler.sendEmptyMessage(failWhat);
			} else {
				handler.sendMessage(handler.obtainMessage(okWhat, obj));
			}
		});
	}

	void post(String endpoint, final Reply reply) {
		StringEntity entity;
		try {
			// A body that cannot be built answers null at once, on the calling thread, and no
			// request is sent.
			entity = new StringEntity(AppConfig.buildRequestParams(context).toString(), "UTF-8");
		} catch (Exception e) {
			reply.done(null);
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		client.post(context, AppConfig.serverUrl + endpoint, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// An HTTP success whose result is false or missing is treated like a network
				// failure.
				reply.done(response.optBoolean("result") ? response : null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				reply.done(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				reply.done(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				reply.done(null);
			}
		});
	}
}
