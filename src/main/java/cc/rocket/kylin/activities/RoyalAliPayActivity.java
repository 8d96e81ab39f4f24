/*
 * Builds a PayOrder from the launching intent's extras and hands it to a PayDispatcher backed by
 * AliPaymentHandler, which reports back through the handler. The handler toasts the outcome and
 * closes the screen, so the activity lives for one payment only.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.message.PayDispatcher;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.message.pay.AliPaymentHandler;

/**
 * Royal-pay Alipay SDK pay ("皇家支付支付宝SDK支付") for the plan in the extras: the order is created
 * on the server (createRoyalAliSDKOrder) and paid with the Alipay SDK. The result is shown and the
 * screen closes.
 */
public class RoyalAliPayActivity extends Activity {

	/**
	 * Created with the activity on the main thread, so results posted by the pay path are shown
	 * there; any what other than 2 counts as a failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what=2 paid, what=1 failed with the server's message or none (MessageUtils)
			String text = msg.what == 2 ? AppConfig.paySuccessText
					: msg.obj != null ? (String) msg.obj : AppConfig.payFailedText;
			Toast.makeText(RoyalAliPayActivity.this, text, Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		PayOrder order = new PayOrder();
		// Missing numeric extras read as 0 and missing strings as null.
		order.planType = intent.getIntExtra("plantpe", 0);
		order.planId = intent.getIntExtra("id", 0);
		order.name = intent.getStringExtra("name");
		order.price = intent.getStringExtra("price");
		order.adjust = intent.getIntExtra("adjust", 0);
		order.adjustedPrice = intent.getStringExtra("adjustedprice");
		new PayDispatcher(new AliPaymentHandler(this)).dispatchPay(order, handler);
	}
}
