/*
 * payOrder takes the order and the Handler that receives the result message; pay takes a JSON
 * object and returns nothing.
 */
package cc.rocket.kylin.message.handler;

import android.os.Handler;

import cc.rocket.kylin.message.order.PayOrder;

import org.json.JSONObject;

/**
 * One payment method. PayDispatcher starts it with payOrder; the result reaches the handler as
 * what=2 (paid) or what=1 (failed, obj = the server's message or null), see MessageUtils.
 */
public interface PaymentHandler {

    void payOrder(PayOrder order, Handler handler);

    void pay(JSONObject data);
}
