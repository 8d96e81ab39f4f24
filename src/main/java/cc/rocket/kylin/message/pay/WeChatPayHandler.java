/*
 * Creates a WeChat prepay order on the server and passes the signed reply to the WeChat app
 * through the WeChat open SDK. payOrder applies the same registration and network checks as the
 * shopping flow. It then chooses the fee: adjustedPrice when adjust is 1, otherwise price. The
 * "googleplay" channel routes to payWeChatPrimary with gpWeixinAppId, and any other channel routes
 * to payWeChatSecondary with noGpWeixinAppId. Both variants post the same JSON body and share the
 * progressDialog field across their callbacks. On success they build a PayReq and call sendReq; on
 * failure they send a message to the caller's Handler or show a toast.
 */
package cc.rocket.kylin.message.pay;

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

public class WeChatPayHandler implements PaymentHandler {

	/**
	 * Used for preferences, the SDK API, toasts and dialogs, and checked with
	 * AppConfig.isContextAlive before any dialog is dismissed.
	 */
	private Context context;

	/**
	 * Created in onStart of each request and cleared by whichever callback dismisses it first.
	 */
	private Dialog progressDialog;

	public WeChatPayHandler(Context context) {
		this.context = context;
	}

	@Override
	public void payOrder(PayOrder payOrder, Handler messageHandler) {
		SharedPreferences preferences = context.getSharedPreferences(
				"account", Context.MODE_PRIVATE);
		if (preferences.getBoolean("user_registered", false)) {
			if (AppConfig.isNetworkAvailable(context)) {
				// Only adjust == 1 uses adjustedPrice. With adjust 1, price "30" and adjustedPrice
				// "25", total_fee becomes "25"; any other adjust value sends "30".
				if (payOrder.adjust == 1) {
					// equals is called on the literal, so a null channel picks the secondary path
					// instead of throwing.
					if ("googleplay".equals(AppConfig.getChannel(context))) {
						// The order name is passed as both subject and body.
						payWeChatPrimary(messageHandler, payOrder.name, payOrder.name, payOrder.adjustedPrice, payOrder);
					} else {
						payWeChatSecondary(messageHandler, payOrder.name, payOrder.name, payOrder.adjustedPrice, payOrder);
					}
				} else {
					if ("googleplay".equals(AppConfig.getChannel(context))) {
						payWeChatPrimary(messageHandler, payOrder.name, payOrder.name, payOrder.price, payOrder);
					} else {
						payWeChatSecondary(messageHandler, payOrder.name, payOrder.name, payOrder.price, payOrder);
					}
				}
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

	private void payWeChatPrimary(final Handler handler, String subject,
								  String body, String total_fee, final PayOrder payOrder) {

		final String url = AppConfig.serverUrl + "createWxPreOrder";

		final IWXAPI api = WXAPIFactory.createWXAPI(context,
				AppConfig.gpWeixinAppId);
		// The app id is registered before any PayReq is sent through this api instance, and the
		// same instance sends the request in onSuccess.
		api.registerApp(AppConfig.gpWeixinAppId);

		// When the installed WeChat reports a support level below PAY_SUPPORTED_SDK_INT, no
		// request is made and only the unsupported-version toast appears.
		if (api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
			Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();

			AsyncHttpClient client;
			if (AppConfig.hasCustomScheme()) {
				client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			// The timeout is 30 s, with up to 3 retries spaced 10 s apart.
			client.setTimeout(30000);
			client.setMaxRetriesAndTimeout(3, 10000);

			StringEntity requestEntity;
			try {
				// Only UnsupportedCharsetException and JSONException are caught here; any other
				// exception from building the body propagates out of this method.
				JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userdeviceinfo", deviceInfo);
				jsonObject.put("subject", subject);
				jsonObject.put("body", body);
				jsonObject.put("total_fee", total_fee);
				// The nested order carries both prices and adjust, while total_fee above carries
				// only the price that payOrder chose.
				JSONObject orderInfo = new JSONObject();
				orderInfo.put("plantype", payOrder.planType);
				orderInfo.put("id", payOrder.planId);
				orderInfo.put("name", payOrder.name);
				orderInfo.put("price", payOrder.price);
				orderInfo.put("adjustedprice", payOrder.adjustedPrice);
				orderInfo.put("adjust", payOrder.adjust);
				jsonObject.put("order", orderInfo);

				requestEntity = new StringEntity(jsonObject.toString(), "utf-8");
			} catch (java.nio.charset.UnsupportedCharsetException | JSONException ex) {
				// A build failure leaves the entity null and is reported with code 153; the post
				// still runs.
				requestEntity = null;
				ErrorReporter.report(context, 153);
			}

			client.post(context, url, requestEntity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();

							// The loading dialog appears only once the client starts the request,
							// so a version check that fails never shows it.
							progressDialog = DialogFactory.showLoadingDialog(context,
									R.string.vpn_loading);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  String responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// Dismissal is skipped when AppConfig.isContextAlive rejects the
							// context. The failure is still sent to the Handler.
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							MessageUtils.sendFailure(handler, null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  Throwable e, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, e, errorResponse);
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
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
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							MessageUtils.sendFailure(handler, null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  JSONObject response) {
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							// A non-200 status goes straight to sendFailure without reading the
							// body.
							if (statusCode == HttpStatus.SC_OK) {
								PayReq request = null;
								try {
									boolean result = false;
									// A missing "result" counts as false. A value that is neither
									// a boolean nor "true"/"false" throws JSONException, which is
									// caught below.
									if (response.has("result")) {
										result = response.getBoolean("result");
									}
									if (result) {
										// A successful reply that also carries "retcode" ends with
										// the payFailedText toast, and the Handler gets no
										// message.
										if (response != null && !response.has("retcode")) {
											request = new PayReq();
											// getString throws on any missing field, so sendReq is
											// reached only when all seven fields are present;
											// otherwise the catch sends a failure.
											request.appId = response.getString("appid");
											request.partnerId = response.getString("partnerid");
											request.prepayId = response.getString("prepayid");
											request.nonceStr = response.getString("noncestr");
											request.timeStamp = response.getString("timestamp");
											request.packageValue = response.getString("package");
											request.sign = response.getString("sign");
											// Joins the name and the unadjusted price with "#", so
											// name "Month" and price "30" give "Month#30" even
											// when adjustedPrice was charged.
											request.extData = payOrder.name + "#" + payOrder.price;

											// sendReq hands the request to the WeChat app. This
											// class gets no payment outcome and sends no success
											// message to the Handler.
											api.sendReq(request);
										} else {
											Toast.makeText(context,
													AppConfig.payFailedText,
													Toast.LENGTH_SHORT).show();
										}
									} else {
										// The server's message is forwarded when present; without
										// it the user sees a toast and the Handler gets nothing.
										if (response.has("error_message")) {
											String errorMessage = response.getString("error_message");
											MessageUtils.sendFailure(handler, errorMessage);
										} else {
											Toast.makeText(context,
													"创建订单失败",
													Toast.LENGTH_SHORT).show();
										}
									}
								} catch (JSONException expt) {
									// Also covers a reply whose "result" or required fields have
									// the wrong type.
									MessageUtils.sendFailure(handler, null);
								}
							} else {
								MessageUtils.sendFailure(handler, null);
							}
						}

						@Override
						public void onUserException(Throwable e) {
							super.onUserException(e);
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							MessageUtils.sendFailure(handler, null);
						}
					});
		} else {
			Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same request as payWeChatPrimary, but with noGpWeixinAppId. A reply with "retcode" ends in
	 * sendFailure instead of a toast, and error_message is not forwarded.
	 */
	private void payWeChatSecondary(final Handler handler, String subject,
									String body, String total_fee, final PayOrder payOrder) {
		final String url = AppConfig.serverUrl + "createWxPreOrder";

		// Same flow as payWeChatPrimary, but this id is used both for registration and for the api
		// that sends the PayReq.
		final IWXAPI api = WXAPIFactory.createWXAPI(context, AppConfig.noGpWeixinAppId);
		api.registerApp(AppConfig.noGpWeixinAppId);

		// The same version gate applies; on failure only the toast appears and the Handler gets no
		// message.
		if (api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
			Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();

			AsyncHttpClient client;
			if (AppConfig.hasCustomScheme()) {
				client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
			} else {
				client = new AsyncHttpClient();
			}
			// The timeout and retry settings match the primary path: 30 s, 3 retries, 10 s apart.
			client.setTimeout(30000);
			client.setMaxRetriesAndTimeout(3, 10000);

			StringEntity requestEntity;
			try {
				JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userdeviceinfo", deviceInfo);
				jsonObject.put("subject", subject);
				jsonObject.put("body", body);
				jsonObject.put("total_fee", total_fee);
				JSONObject orderInfo = new JSONObject();
				orderInfo.put("plantype", payOrder.planType);
				orderInfo.put("id", payOrder.planId);
				orderInfo.put("name", payOrder.name);
				orderInfo.put("price", payOrder.price);
				orderInfo.put("adjustedprice", payOrder.adjustedPrice);
				orderInfo.put("adjust", payOrder.adjust);
				jsonObject.put("order", orderInfo);

				// This body is identical to the primary request, so the server tells the paths
				// apart only by what is inside deviceInfo, if anything.
				requestEntity = new StringEntity(jsonObject.toString(), "utf-8");
			} catch (java.nio.charset.UnsupportedCharsetException | JSONException ex) {
				requestEntity = null;
				ErrorReporter.report(context, 153);
			}

			client.post(context, url, requestEntity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();

							// The loading dialog is assigned to the same field the primary path
							// uses, so an overlapping call from either path replaces the
							// reference.
							progressDialog = DialogFactory.showLoadingDialog(context,
									R.string.vpn_loading);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  String responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// Dismissal depends on AppConfig.isContextAlive. The Handler is
							// notified regardless.
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							MessageUtils.sendFailure(handler, null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  Throwable e, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, e, errorResponse);
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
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
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							MessageUtils.sendFailure(handler, null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  JSONObject response) {
							// When isContextAlive rejects the context, the dialog reference is
							// kept, and the next request's onStart overwrites it.
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							if (statusCode == HttpStatus.SC_OK) {
								PayReq request = null;
								try {
									boolean result = false;
									if (response.has("result")) {
										result = response.getBoolean("result");
									}
									if (result) {
										// "retcode" is checked only after result is true, so a
										// false result with "retcode" takes the error_message
										// branch instead.
										if (response != null && !response.has("retcode")) {
											request = new PayReq();
											request.appId = response.getString("appid");
											request.partnerId = response.getString("partnerid");
											request.prepayId = response.getString("prepayid");
											request.nonceStr = response.getString("noncestr");
											request.timeStamp = response.getString("timestamp");
											request.packageValue = response.getString("package");
											request.sign = response.getString("sign");
											// extData uses the same name#price format as the
											// primary path, with the unadjusted price.
											request.extData = payOrder.name + "#" + payOrder.price;

											api.sendReq(request);
										} else {
											MessageUtils.sendFailure(handler, null);
										}
									} else {
										if (response.has("error_message")) {
											MessageUtils.sendFailure(handler, null);
										} else {
											// Reached only when result is false and no
											// "error_message" is present; the Handler gets no
											// message.
											Toast.makeText(context,
													"创建订单失败",
													Toast.LENGTH_SHORT).show();
										}
									}
								} catch (JSONException expt) {
									// A JSONException from any getBoolean or getString above ends
									// here with a null message.
									MessageUtils.sendFailure(handler, null);
								}
							} else {
								MessageUtils.sendFailure(handler, null);
							}
						}

						@Override
						public void onUserException(Throwable e) {
							// onUserException is the library's hook for an exception thrown inside
							// a callback, so a failure in onSuccess also reaches the Handler here.
							super.onUserException(e);
							if (progressDialog != null && AppConfig.isContextAlive(context)) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							MessageUtils.sendFailure(handler, null);
						}
					});
		} else {
			Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
		}
	}
}
