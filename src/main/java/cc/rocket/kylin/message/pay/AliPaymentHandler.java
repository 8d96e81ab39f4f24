/*
 * Takes a plan order through Alipay: it checks that the account is registered and the network is
 * up, asks the app server to create an order, and then hands the server's pay string to the Alipay
 * SDK on a background thread. payOrder chooses adjustedPrice when adjust is 1 and price otherwise,
 * and sends that amount as total_fee, with the order name as both subject and body. The SDK
 * version is read before the request is built and goes to the server with the order. Results reach
 * the caller through MessageUtils on the supplied Handler. The context must be an Activity,
 * because PayTask is built from it by a cast.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.message.MessageUtils;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.views.DialogFactory;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPaymentHandler implements PaymentHandler {

	/**
	 * Cast to Activity in getSdkVersion and in the pay thread, so any other Context fails at pay
	 * time.
	 */
	private Context context;

	/**
	 * Shared by onStart and the terminal callbacks. It is set to null after dismissal so that a
	 * later callback skips a second dismiss.
	 */
	private Dialog progressDialog;

	public AliPaymentHandler(Context context) {
		this.context = context;
	}

	@Override
	public void payOrder(PayOrder order, Handler handler) {
		// A missing "user_registered" key counts as unregistered. In that case, and when there is
		// no network, only a dialog is shown and the Handler receives no message.
		SharedPreferences prefs = context.getSharedPreferences("account",
				Activity.MODE_PRIVATE);
		if (!prefs.getBoolean("user_registered", false)) {
			DialogFactory.showCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		} else {
			if (!AppConfig.isNetworkAvailable(context)) {
				DialogFactory.showCustomDialog(context, R.string.vpn_hint,
						R.string.vpn_check_network);
			} else {
				// Example: with adjust 1, price "30" and adjustedPrice "25", total_fee is "25".
				// Any other adjust value sends "30".
				if (order.adjust == 1) {
					// getSdkVersion runs synchronously here, on the caller's thread, before any
					// request is made.
					createAliOrder(getSdkVersion(), handler, order.name,
							order.name, order.adjustedPrice, order);
				} else {
					createAliOrder(getSdkVersion(), handler, order.name,
							order.name, order.price, order);
				}
			}
		}

	}

	private void createAliOrder(String sdkVersion, final Handler handler,
			String subject, String body, String total_fee, final PayOrder order) {
		// Posts a JSON body to the server's createRoyalAliSDKOrder path and waits asynchronously
		// for a JSON object reply.
		String url = AppConfig.serverUrl + "createRoyalAliSDKOrder";
		AsyncHttpClient client;

		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
		} else {
			client = new AsyncHttpClient();
		}
		// 10000 ms timeout, with up to two retries and 10000 ms passed as the retry timeout.
		client.setTimeout(10000);
		client.setMaxRetriesAndTimeout(2, 10000);

		StringEntity params = null;

		// The body carries the chosen amount as total_fee and also the nested order with price,
		// adjustedprice and adjust, so the server receives both prices and the flag that picked
		// one.
		try {
			JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);
			JSONObject bodyObject = new JSONObject();
			bodyObject.put("alisdkversion", sdkVersion);
			bodyObject.put("userdeviceinfo", deviceInfo);
			bodyObject.put("subject", subject);
			bodyObject.put("body", body);
			bodyObject.put("total_fee", total_fee);

			JSONObject orderJSON = new JSONObject();
			orderJSON.put("plantype", order.planType);
			orderJSON.put("id", order.planId);
			orderJSON.put("name", order.name);
			orderJSON.put("price", order.price);
			orderJSON.put("adjustedprice", order.adjustedPrice);
			orderJSON.put("adjust", order.adjust);

			bodyObject.put("order", orderJSON);
			params = new StringEntity(bodyObject.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e1) {
			// The error is reported and params stays null for the post below.
			ErrorReporter.report(context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(context, 153);
		}
		client.post(context, url, params, "application/json",
				new JsonHttpResponseHandler() {

					/**
					 * onStart 访问服务器
					 */
					@Override
					public void onStart() {
						super.onStart();

						// The dialog is created when the request starts and is closed only by the
						// success or failure callbacks below.
						progressDialog = DialogFactory.showLoadingDialog(
								context, R.string.vpn_loading);
					}

					/**
					 * onSuccess 访问服务器并成功返回JSONObject
					 */
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						// The dialog is dismissed only while the context is still alive. Otherwise
						// the reference is kept.
						if (progressDialog != null
								&& AppConfig.isContextAlive(context)) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						// A success callback with a status other than 200 is still reported as a
						// failure, with no message.
						if (statusCode != HttpStatus.SC_OK) {
							MessageUtils.sendFailure(handler, null);
							return;
						}

						// result starts false, so a reply whose "result" is missing or not boolean
						// is reported and then takes the error branch.
						boolean result = false;
						try {
							result = response.getBoolean("result");
						} catch (JSONException e) {
							ErrorReporter.report(context, 153);
						}

						if (result) {

							try {
								String payParam = response
										.optString("payparam");

								Log.i("RoyalSDKAliPay",
										"payparam: " + payParam.toString());

								// pay returns at once. Success or failure reaches the Handler
								// later, from its own thread.
								pay(payParam, handler);
							} catch (Exception e) {
								ErrorReporter.report(context, 153);
							}
						} else {
							// error_message is optional. When it is absent, sendFailure receives
							// null.
							String errorMessage = null;
							try {
								errorMessage = response
										.getString("error_message");
							} catch (JSONException e) {
							}

							MessageUtils.sendFailure(handler, errorMessage);
						}
					}

					/**
					 * onFailure 访问服务器失败
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);

						if (progressDialog != null
								&& AppConfig.isContextAlive(context)) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					/**
					 * onFailure 访问服务器失败并返回JSONArray
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (progressDialog != null
								&& AppConfig.isContextAlive(context)) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					/**
					 * onFailure 访问服务器为返回
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (progressDialog != null
								&& AppConfig.isContextAlive(context)) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					/**
					 * onFailure 无法连接到服务器
					 */
					@Override
					public void onUserException(Throwable throwable) {
						super.onUserException(throwable);

						if (progressDialog != null
								&& AppConfig.isContextAlive(context)) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

				});
	}

	/**
	 * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and never on the
	 * caller's thread.
	 */
	private void pay(final String payParam, final Handler handler) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask((Activity) context);
				String result = alipay.pay(payParam, true);

				// Only the status field of the parsed result decides the outcome.
				PayResult payResult = new PayResult(result);

				String resultStatus = payResult.getResultStatus();

				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					MessageUtils.sendSuccess(handler);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "支付结果确认中",
										Toast.LENGTH_SHORT).show();
							}
						});

					} else {
						// 其他值判断为支付失败

						MessageUtils.sendFailure(handler, null);
					}
				}
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Builds a throwaway PayTask only to read the SDK version. The context must be an Activity.
	 */
	public String getSdkVersion() {
		Activity activity = (Activity) context;
		PayTask payTask = new PayTask(activity);
		return payTask.getVersion();
	}

	/**
	 * Required by PaymentHandler and does nothing here. Alipay orders go through payOrder.
	 */
	@Override
	public void pay(JSONObject message) {
	}

}
