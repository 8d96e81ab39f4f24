/*
 * Sends a shopping order to the server and, when the reply carries a code URL, opens
 * ShoppingPayActivity with that URL and the order JSON. payOrder first checks the
 * "user_registered" flag in the "account" preferences and then network availability, showing a
 * hint dialog if either check fails. createOrder builds the JSON body from the order, the device
 * info and the QR code size, and posts it asynchronously. Every callback dismisses and clears the
 * shared progressDialog before reporting failures to the caller's Handler through
 * MessageUtils.sendFailure.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.activities.ShoppingPayActivity;
import cc.rocket.kylin.message.MessageUtils;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingPayHandler implements PaymentHandler {

	/**
	 * createOrder casts this to Activity to read display metrics, so payOrder needs an Activity
	 * context once the checks pass.
	 */
	private Context context;

	/**
	 * Set only when the VPN is not connected, so every callback null-checks it and nulls it after
	 * dismissing.
	 */
	private Dialog progressDialog;

	public ShoppingPayHandler(Context context) {
		this.context = context;
	}

	@Override
	public void payOrder(PayOrder payOrder, Handler messageHandler) {

		SharedPreferences preferences = context.getSharedPreferences(
				"account", Context.MODE_PRIVATE);
		// Registration is checked before the network, so an unregistered user sees the
		// register-first dialog even when offline.
		if (preferences.getBoolean("user_registered", false)) {
			if (AppConfig.isNetworkAvailable(context)) {
				createOrder(payOrder, messageHandler);
			} else {
				DialogFactory.showCustomDialog(context,
						R.string.vpn_hint,
						R.string.vpn_check_network);
			}
		} else {
			DialogFactory.showCustomDialog(context,
					R.string.vpn_hint,
					R.string.vpn_register_first);
		}
	}

	@Override
	public void pay(JSONObject data) {

	}

	private void createOrder(final PayOrder payOrder, final Handler handler) {
		if (!AppConfig.isVpnConnected()) {
			progressDialog = DialogFactory.showLoadingDialog(context,
					R.string.vpn_loading);
		}

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		float density = dm.density;
		// getDimension returns pixels already scaled for the screen, and the int cast truncates,
		// so 150.7 px is sent as 150.
		int width = (int) context
				.getResources().getDimension(R.dimen.wechat_scan_qrcode_width);
		int height = (int) context
				.getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh);

		final String url = AppConfig.serverUrl + "createShoppingOrder";
		AsyncHttpClient client;
		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
		} else {
			client = new AsyncHttpClient();
		}
		// Each timeout is 20 s, with at most 2 retries spaced 10 s apart.
		client.setTimeout(20000);
		client.setConnectTimeout(20000);
		client.setResponseTimeout(20000);
		client.setMaxRetriesAndTimeout(2, 10000);

		JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);
		// Final so the success callback can pass the same order JSON to ShoppingPayActivity as the
		// "requestEntity" extra.
		final JSONObject orderInfo = new JSONObject();
		StringEntity requestEntity;
		try {
			JSONObject jsonObject = new JSONObject();

			orderInfo.put("plantype", payOrder.planType);
			orderInfo.put("id", payOrder.planId);
			orderInfo.put("name", payOrder.name);
			orderInfo.put("price", payOrder.price);
			orderInfo.put("adjust", payOrder.adjust);
			orderInfo.put("adjustedprice", payOrder.adjustedPrice);

			jsonObject.put("order", orderInfo);
			jsonObject.put("userdeviceinfo", deviceInfo);
			jsonObject.put("width", width);
			jsonObject.put("height", height);

			requestEntity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (Exception expt) {
			requestEntity = null;
			ErrorReporter.report(context, 153);
		}

		// The callbacks run after the request finishes, so payOrder returns before any result
		// reaches the Handler.
		client.post(context, url, requestEntity, "application/json",
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable e, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, e, errorResponse);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						if (statusCode == HttpStatus.SC_OK) {
							// optBoolean returns false for a missing or non-boolean "result", so
							// such replies take the error branch.
							boolean result = response.optBoolean("result");
							if (result) {
								// optString returns "" for a missing key, so a reply without
								// "codeurl" ends in sendFailure.
								String codeUrl = response.optString("codeurl");
								if (codeUrl != null && !"".equals(codeUrl) && codeUrl.length() >= 1) {
									Intent intent = new Intent(context, ShoppingPayActivity.class);
									intent.putExtra("requestEntity", orderInfo.toString());
									intent.putExtra("codeurl", codeUrl);
									context.startActivity(intent);
								} else {
									MessageUtils.sendFailure(handler, null);
								}
							} else {
								// Stays null when "error_message" is missing, so sendFailure gets
								// the same null the other failure paths pass.
								String errorMessage = null;
								try {
									errorMessage = response.getString("error_message");
								} catch (JSONException ex) {
								}
								MessageUtils.sendFailure(handler, errorMessage);
							}
						}
					}

					@Override
					public void onUserException(Throwable e) {
						super.onUserException(e);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						MessageUtils.sendFailure(handler, null);
					}
				});
	}
}
