/*
 * Creates a WeChat Pay order and hands it to the installed WeChat app. After the registration and
 * network checks, it registers the app id with the WeChat SDK and confirms that the installed
 * WeChat supports payment. It then asks the server to create an order and copies the returned
 * payparam fields into a PayReq that it sends to WeChat. The outcome of the payment itself is not
 * handled in this class. Here the Handler only receives failures of order creation, and sending
 * the request ends this class's part. progressDialog is shown while the server request runs.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.message.MessageUtils;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPaymentHandler implements PaymentHandler {

	/**
	 * Used for the SDK, the preferences, the toasts and the HTTP client. No cast to Activity is
	 * made here.
	 */
	private Context context;

	/**
	 * Set in onStart and cleared by the terminal callbacks once the context is alive.
	 */
	private Dialog progressDialog;

	public WeChatPaymentHandler(Context context) {
		this.context = context;
	}

	@Override
	public void payOrder(PayOrder order, Handler handler) {
		SharedPreferences prefs = context.getSharedPreferences("account",
				Activity.MODE_PRIVATE);
		// When the account is unregistered or the network is down, only a dialog is shown and the
		// Handler is not notified.
		if (!prefs.getBoolean("user_registered", false)) {
			DialogFactory.showCustomDialog(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		} else {
			if (!AppConfig.isNetworkAvailable(context)) {
				DialogFactory.showCustomDialog(context, R.string.vpn_hint,
						R.string.vpn_check_network);
			} else {
				// adjustedPrice is sent as total_fee only when adjust is 1. The nested order
				// always carries both prices.
				if (order.adjust == 1) {
					createWeChatOrder(handler, order.name, order.name,
							order.adjustedPrice, order);
				} else {
					createWeChatOrder(handler, order.name, order.name,
							order.price, order);
				}
			}
		}

	}

	private void createWeChatOrder(final Handler handler, String subject,
			String body, String total_fee, final PayOrder order) {
		String url = AppConfig.serverUrl + "createRoyalWechatOrder";
		// final so the response callback can send the PayReq through the same registered instance.
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context,
				AppConfig.noGpWeixinAppId);
		msgApi.registerApp(AppConfig.noGpWeixinAppId);

		// If the installed WeChat reports a support level below PAY_SUPPORTED_SDK_INT, only a
		// toast is shown. No request is made and the Handler receives nothing.
		boolean isPaySupported = msgApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
		if (!isPaySupported) {
			Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();

			AsyncHttpClient client;

			if (AppConfig.hasCustomScheme()) {
				client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			// 30000 ms timeout, with up to three retries and 10000 ms passed as the retry timeout.
			client.setTimeout(30000);
			client.setMaxRetriesAndTimeout(3, 10000);

			StringEntity params = null;

			try {
				JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);
				JSONObject bodyObject = new JSONObject();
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

							progressDialog = DialogFactory.showLoadingDialog(
									context, R.string.vpn_loading);
						}

						/**
						 * onSuccess 访问服务器并成功返回JSONObject
						 */
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {

							if (progressDialog != null
									&& AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							// A success callback with a status other than 200 is reported as a
							// failure with no message.
							if (statusCode != HttpStatus.SC_OK) {
								MessageUtils.sendFailure(handler, null);
								return;
							}

							try {
								// A missing or non-boolean "result" counts as false and takes the
								// error branch.
								boolean isCreateSuccess = response.optBoolean(
										"result", false);

								if (isCreateSuccess) {
									// A reply containing retcode is treated as a failure even when
									// result is true, and only a toast is shown.
									if (response != null
											&& !response.has("retcode")) {
										// If payparam is missing or lacks any of the keys read
										// below, the exception reaches the catch and sendFailure
										// is called with null.
										JSONObject payParam = response
												.optJSONObject("payparam");

										PayReq req = new PayReq();
										req.appId = payParam.getString("appid");
										req.partnerId = payParam
												.getString("partnerid");
										req.prepayId = payParam
												.getString("prepayid");
										req.nonceStr = payParam
												.getString("noncestr");
										req.timeStamp = payParam
												.getString("timestamp");
										req.packageValue = payParam
												.getString("package");
										req.sign = payParam.getString("sign");
										// Example: name "Plan" and price "30" give "Plan#30". The
										// unadjusted price is used even when adjust is 1.
										req.extData = order.name + "#"
												+ order.price;
										// Hands the request to WeChat. No success message is sent
										// to the Handler here.
										msgApi.sendReq(req);
									} else {
										Toast.makeText(context,
												AppConfig.payFailedText,
												Toast.LENGTH_SHORT).show();
									}
								} else {

									if (response
											.has("error_message")) {
										String errorMessage = response
												.getString("error_message");

										MessageUtils.sendFailure(handler,
												errorMessage);
									} else {
										// Without error_message the Handler is not notified, and
										// only a toast is shown.
										Toast.makeText(context, "创建订单失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								MessageUtils.sendFailure(handler, null);
							}
						}

						/**
						 * onFailure 访问服务器失败
						 */
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);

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
							super.onFailure(statusCode, headers, throwable,
									errorResponse);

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
							super.onFailure(statusCode, headers, throwable,
									errorResponse);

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
	}

	/**
	 * Required by PaymentHandler and does nothing. WeChat orders go through payOrder.
	 */
	@Override
	public void pay(JSONObject message) {

	}

}
