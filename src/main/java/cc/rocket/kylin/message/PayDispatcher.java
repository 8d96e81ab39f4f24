/*
 * Forwards a pay order and its result Handler to the PaymentHandler given at construction, so
 * callers pick a provider once and reuse it.
 */
package cc.rocket.kylin.message;

import android.os.Handler;

import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;

public class PayDispatcher {

    private PaymentHandler payer;

    public PayDispatcher(PaymentHandler paymentHandler) {
        payer = paymentHandler;
    }

    public void dispatchPay(PayOrder order, Handler handler) {
        payer.payOrder(order, handler);
    }
}
