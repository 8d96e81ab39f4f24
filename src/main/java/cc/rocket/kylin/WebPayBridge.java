/*
 * Lets a page in a WebView show messages, close its activity, load payment settings and start a
 * native payment for a plan. The page hands over settings via getPayConfig into AppConfig, then
 * calls pay, which keeps the view, its context and a new PayOrder in static fields and posts the
 * method code to mHandler. mHandler reads that shared state to start the chosen provider. Result
 * codes 1, 2 and 3 on the same handler show failure or success and can re-post the page.
 * onPayPalResult must follow a case 6 payment, since it uses the handler kept there.
 */
package cc.rocket.kylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.UnionPayActivity;
import cc.rocket.kylin.fragments.ConnectFragment;
import cc.rocket.kylin.message.PayDispatcher;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.message.pay.AliPayProvider;
import cc.rocket.kylin.message.pay.PayPalPaymentHandler;
import cc.rocket.kylin.message.pay.WeChatPayHandler;
import cc.rocket.kylin.views.DialogFactory;

import java.io.UnsupportedEncodingException;

public class WebPayBridge {
	private static PayOrder mOrder = null;

	private static WebView mWebView;
	private static Context mContext;
	private static PayPalPaymentHandler mPayPal;

	public static void alert(WebView view, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(view.getContext());
		dlg.setTitle(view.getContext().getString(R.string.dialog_title_system_msg));
		dlg.setMessage(message);
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			}
		});
		// Not cancelable, so only the OK button closes the dialog.
		dlg.setCancelable(false);
		dlg.create();
		dlg.show();
	}
	
	public static void toast(WebView view, String message){
		Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	public static void toast(WebView view, String message, int duration){
		Toast.makeText(view.getContext(), message, duration).show();
	}
	
	public static void goBack(WebView view) {
		Context context = view.getContext();
		// With a non-Activity context nothing happens.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	// The config arrives '&'-separated in a fixed order; a shorter list leaves the remaining values unchanged.
	public static void getPayConfig(WebView view, String payConfig) {
		// Split drops trailing empty fields, so "a&b&&" gives only two values; "a&b" sets the two
		// texts, then index 2 throws and the catch stops the rest.
		if (payConfig != null && payConfig.contains("&")) {
			String[] payConfigs = payConfig.split("&");
			try {
				AppConfig.payFailedText = payConfigs[0];
				AppConfig.paySuccessText = payConfigs[1];
				if (payConfigs[2] != null) {
					AppConfig.privateKey = payConfigs[2];
				}
				if (payConfigs[3] != null) {
					AppConfig.publicKey = payConfigs[3];
				}
				if (payConfigs[4] != null) {
					AppConfig.md5Key = payConfigs[4];
				}
				AppConfig.appId = payConfigs[5];
				AppConfig.discountConfig = payConfigs[6];
				if (payConfigs[7] != null) {
					AppConfig.prepayId = payConfigs[7];
				}
				AppConfig.payPalClientId = payConfigs[8];
				AppConfig.paypalSecret = payConfigs[9];
				AppConfig.paypalExtra = payConfigs[10];
				AppConfig.paypalRate = payConfigs[11];
				AppConfig.unionPayNumber = payConfigs[12];
				AppConfig.unionPayExtraNumber = payConfigs[13];
				AppConfig.unionPayLastNumber = payConfigs[14];
				AppConfig.unionPayPassword = payConfigs[15];
				AppConfig.unionPayExtraPassword = payConfigs[16];
				AppConfig.payTestType = payConfigs[17];
			} catch (Exception e) {
			}
		}
	}

	// HostApp.pay(what, plantype, id, name, price, adjust, adjustedprice) from the page pays the plan
	// natively: what 4 Alipay, 5 WeChat, 6 PayPal, 7 UnionPay, 16 no method available.
	public static void pay(WebView view, int what, int planType, int planId, String name, String price, int adjust, String adjustedPrice) {
		// Each call replaces the view, context and order of any earlier call; the handler reads
		// these when it runs the message, not now.
		mWebView = view;
		mContext = view.getContext();
		mOrder = new PayOrder();
		mOrder.planType = planType;
		mOrder.planId = planId;
		mOrder.name = name;
		mOrder.price = price;
		mOrder.adjust = adjust;
		mOrder.adjustedPrice = adjustedPrice;
		// The value of what selects the case in handleMessage.
		mHandler.sendEmptyMessage(what);
	}

	// PayPal answers a payment of case 6 (request code 1) to the page's activity, which hands it on here.
	public static void onPayPalResult(int resultCode, Intent data) {
		if (mPayPal != null) {
			// Cleared after one result, so a repeated result is ignored.
			mPayPal.onPayPalResult(resultCode, data, mHandler);
			mPayPal = null;
		}
	}

	private static void disconnectVpn() {
		if (!AppConfig.isVpnConnected()) {
			return;
		}
		// The click goes to the fragment's connected-state view; without a live fragment the VPN
		// stays connected.
		if (ConnectFragment.instance != null) {
			ImageView connectState = ConnectFragment.instance.getView().findViewById(R.id.connect_state_success);
			connectState.performClick();
		}
	}

	// Handles payment results and starts the selected payment method.
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Read on every message, so a change to the stored flag applies to the next payment.
			SharedPreferences preferences = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
			boolean userRegistered = preferences.getBoolean("user_registered", false);
			switch (msg.what) {
				case 4:
					// A registered user without the Alipay app gets a dialog instead; otherwise
					// the VPN is cut first and the order is paid with Alipay.
					if (userRegistered && !AppConfig.isAppInstalled(mContext, "com.eg.android.AlipayGphone")) {
						DialogFactory.showCustomDialog(mContext, R.string.vpn_hint, R.string.alipay_title);
					} else {
						disconnectVpn();
						new PayDispatcher(new AliPayProvider(mContext)).dispatchPay(mOrder, mHandler);
					}
					break;
	
				case 5:
					new PayDispatcher(new WeChatPayHandler(mContext)).dispatchPay(mOrder, mHandler);
					break;		
									
				case 6:
					// Kept so onPayPalResult can hand the result back to this handler.
					mPayPal = new PayPalPaymentHandler(mContext);
					new PayDispatcher(mPayPal).dispatchPay(mOrder, mHandler);
					break;

				case 7:
					Intent uIntent = new Intent(mContext, UnionPayActivity.class);
					uIntent.putExtra("price", mOrder.price);
					String discount = AppConfig.discountConfig;
					// Keeps the text after the first comma, so "a,b,c" sends "b,c"; with no comma,
					// indexOf gives -1 and the whole string is sent.
					uIntent.putExtra("discount", discount.substring(discount.indexOf(",") + 1));
					mContext.startActivity(uIntent);
					break;
					
				case 16:
					DialogFactory.showHtmlDialog(mContext, R.string.vpn_hint, "很抱歉，暂时不能充值！");
					break;
					
				// Re-posts the current page URL with the request parameters as the body.
				case 3:
					if (mWebView != null) {
						final String url = mWebView.getUrl();
						final String postData = AppConfig.buildRequestParams(mContext).toString();

						try {
							mWebView.postUrl(url, postData.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
						}
					}
					break;
					
				case 1:
					if (msg.obj != null) {
						// A failure with a message shows a dialog that is given this handler and
						// code 3, linking it to the re-post; without one, the configured failure
						// text is toasted.
						DialogFactory.showMessageDialog(mContext, mContext.getResources().getString(R.string.vpn_hint), (String)msg.obj, mHandler, 3);
					} else {
						Toast.makeText(mContext, AppConfig.payFailedText, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 2:
					Toast.makeText(mContext, AppConfig.paySuccessText, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
		}
	};
}
