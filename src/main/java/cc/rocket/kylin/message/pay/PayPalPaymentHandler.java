/*
 * Runs a PayPal purchase in three stages spread over separate calls. payOrder creates an order on
 * the server, pay converts the price and opens PayPal's PaymentActivity, and onPayPalResult, which
 * the hosting screen must call with the activity result, sends the confirmation to the server to
 * be verified. The constructor builds the PayPal configuration and starts PayPalService, which
 * onPayPalResult stops again. The server's order reply supplies the currency, the rate and the
 * trade number. The trade number travels through PayPal as the payment's bn code and returns in
 * the confirmation for the verify request. Outcomes reach the caller through MessageUtils on the
 * given Handler, and progressDialog is shared by both network requests.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPaymentHandler implements PaymentHandler {

	/**
	 * Non-null only when the handler was built from a Fragment. In that case the PayPal activity
	 * result is delivered to that fragment.
	 */
	private Fragment fragment;
	private Context context;

	/**
	 * Shared by the order request and the verify request. Each one shows it in onStart and clears
	 * it in its terminal callbacks.
	 */
	private Dialog progressDialog;

	PayPalConfiguration config;

	/**
	 * Accepts a Fragment, an Activity or any other Context. Any other type fails the final cast.
	 */
	public PayPalPaymentHandler(Object contextObject) {
		progressDialog = null;
		config = new PayPalConfiguration().environment(AppConfig.payPalEnvironment)
				.clientId(AppConfig.payPalClientId);

		if (contextObject instanceof Fragment) {
			fragment = (Fragment) contextObject;
			// getActivity can return null for a fragment that is not attached, which is why the
			// service start below is guarded.
			context = fragment.getActivity();
		} else if (contextObject instanceof Activity) {
			fragment = null;
			context = (Activity) contextObject;
		} else {
			fragment = null;
			context = (Context) contextObject;
		}

		// Card entry is switched off in the configuration before it goes into the service intent.
		config.acceptCreditCards(false);
		Intent intent = new Intent(context, PayPalService.class);

		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		// With a null context the intent is built but no service is started.
		if (context != null) {
			context.startService(intent);
		}
	}

	@Override
	public void payOrder(PayOrder order, Handler handler) {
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
				// Same rule as the other handlers: adjustedPrice is used only when adjust is 1.
				if (order.adjust == 1) {
					createOrder(handler, order.name, order.name,
							order.adjustedPrice, order);
				} else {
					createOrder(handler, order.name, order.name, order.price,
							order);
				}
			}
		}
	}

	private void createOrder(final Handler handler, String subject,
			String body, String total_fee, final PayOrder order) {
		String url = AppConfig.serverUrl + "createPayPalOrder";
		AsyncHttpClient client;

		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
		} else {
			client = new AsyncHttpClient();
		}
		// 30000 ms timeout, with up to two retries and 1000 ms passed as the retry timeout.
		client.setTimeout(30000);
		client.setMaxRetriesAndTimeout(2, 1000);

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
			// If building the body fails, the error is reported and params stays null for the
			// post.
			params = new StringEntity(bodyObject.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e1) {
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

						// A success callback with a status other than 200 is reported as a failure
						// with no message.
						if (statusCode != HttpStatus.SC_OK) {
							MessageUtils.sendFailure(handler, null);
							return;
						}

						boolean result = false;
						// result is read first. A reply that has result but lacks currency or
						// paypal_rate therefore keeps result true, while order.currency and
						// order.paypalRate keep their earlier values.
						try {
							result = response.getBoolean("result");

							String currency = response.getString("currency");
							String paypalRateString = response
									.getString("paypal_rate");
							// This writes into the caller's PayOrder, which pay reads back later.
							order.currency = currency;
							order.paypalRate = Float
									.parseFloat(paypalRateString);
						} catch (JSONException e) {
							ErrorReporter.report(context, 153);
						}

						if (result) {

							try {
								// The PayOrder object itself is stored in the JSONObject so that
								// pay can read it back with opt and a cast. It is only carried,
								// never serialized.
								response.put("order", order);
								pay(response);
							} catch (Exception e) {
								// Any exception thrown by pay, such as a price that cannot be
								// turned into a BigDecimal, is reported as a failure.
								MessageUtils.sendFailure(handler, null);
							}
						} else {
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
	 * Reads the trade number and the PayOrder that createOrder placed in the reply, then opens
	 * PaymentActivity.
	 */
	@Override
	public void pay(JSONObject response) {
		String outTradeNo = response
				.optString("outtradeno");
		PayOrder order = (PayOrder) response.opt("order");

		try {
			// Example: adjust 1, adjustedPrice "25" and paypalRate 6.5 give about 3.846, which
			// overwrites order.price. A parse failure is swallowed and order.price stays as it
			// was. A rate of 0 gives "Infinity", which makes the BigDecimal below throw.
			float price = Float.parseFloat(order.adjust == 1 ? order.adjustedPrice : order.price);
			price = price / order.paypalRate;
			order.price = Float.toString(price);
		} catch (Exception e) {
		}

		// The amount is built from order.price and rounded half-up to two decimals, so 3.846
		// becomes 3.85.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(order.price).setScale(2, RoundingMode.HALF_UP),
				order.currency, order.name, "sale");
		// The trade number rides on the payment as its bn code. onPayPalResult reads it back from
		// the confirmation.
		payment.bnCode(outTradeNo);
		Intent intent = new Intent(context, PaymentActivity.class);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

		// The fragment is preferred so that the result arrives at its onActivityResult. Request
		// code 1 identifies the payment.
		if (fragment != null) {
			fragment.startActivityForResult(intent, 1);
		} else if (context != null) {
			((Activity) context).startActivityForResult(intent, 1);
		}
	}

	/**
	 * Adds outTradeNo to the confirmation JSON and posts it to the server's payPalVerify path.
	 * Success is reported only when the reply has result true.
	 */
	public void verifyPayPal(JSONObject confirm, final Handler handler,
			String outTradeNo) {
		String url = AppConfig.serverUrl + "payPalVerify";
		AsyncHttpClient client;

		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
		} else {
			client = new AsyncHttpClient();
		}
		client.setTimeout(10000);
		// 10000 ms timeout, with at most one retry.
		client.setMaxRetriesAndTimeout(1, 1000);

		StringEntity params = null;

		// Unlike createOrder, failures here are not reported, and params stays null.
		try {
			confirm.put("outtradeno", outTradeNo);
			params = new StringEntity(confirm.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e1) {
		} catch (JSONException e) {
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

						if (statusCode != HttpStatus.SC_OK) {
							MessageUtils.sendFailure(handler, null);
							return;
						}

						try {
							// A missing or non-boolean "result" goes to the catch below and is
							// reported as a failure with no message.
							boolean result = response.getBoolean("result");

							if (result) {
								// The success toast is shown before the Handler is told of the
								// success.
								Toast.makeText(context,
										AppConfig.paySuccessText,
										Toast.LENGTH_SHORT).show();
								MessageUtils.sendSuccess(handler);
							} else {
								if (response.has("error_message")) {
									String errorMessage = response
											.getString("error_message");

									MessageUtils.sendFailure(handler,
											errorMessage);
								} else {
									MessageUtils.sendFailure(handler, null);
								}
							}
						} catch (JSONException e) {
							MessageUtils.sendFailure(handler, null);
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
					 * onFailure 访问服务器但无返回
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
	 * PayPal's answer to the payment that pay() started (request code 1). The PayPal service is
	 * stopped after every result of that request, whether it succeeded or not.
	 */
	public void onPayPalResult(int resultCode, Intent data, Handler handler) {
	    // On RESULT_OK with a null confirmation nothing is sent, and the Handler receives no
	    // message.
	    if (resultCode == Activity.RESULT_OK) {
	        PaymentConfirmation confirm =
	            data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	        if (confirm != null) {
	        	String bnCode = null;
	        	// If the lookup throws, bnCode stays null and verification still proceeds.
	        	try {
	        		// bn_code is the trade number that pay set through bnCode.
	        		bnCode = (String) confirm.getPayment().toJSONObject().get("bn_code");
	        		
				} catch (JSONException e) { 
				}
	        	verifyPayPal(confirm.toJSONObject(), handler,  bnCode);
	        }
	    } else if (resultCode == Activity.RESULT_CANCELED) {
	    	// Cancelled and invalid-extras results only show a toast. The Handler is not notified.
	    	Toast.makeText(context, AppConfig.payFailedText, Toast.LENGTH_SHORT).show();
	    } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
	    	Toast.makeText(context, AppConfig.payFailedText, Toast.LENGTH_SHORT).show();
	    }
	    // Runs for every result code, including codes not matched above.
	    context.stopService(new Intent(context, PayPalService.class));
	}
}
