/*
 * Sells PayOrder items through Google Play Billing and confirms each purchase with the app server
 * before consuming it. The constructor builds a billing client that reports to onPurchasesUpdated,
 * connects it, and re-checks purchases already owned, both in-app and subscription. initSkuDetails
 * must run once the client is ready, to fill the shared skuDetails list that launchBillingFlow
 * searches by order.googleSku. Each bought item goes to verifyPurchase, which posts its token to
 * the server's verifyGooglePayOrder endpoint, consumes it when verifyResult is true, and reports
 * to the handler that startPurchase stored.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.message.MessageUtils;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayProvider implements PaymentHandler, PurchasesUpdatedListener {

    /**
     * Static, so every instance shares it; initSkuDetails replaces it, the two asynchronous
     * queries append to it, and it stays null until initSkuDetails runs on a ready client.
     */
    private static List<SkuDetails> skuDetails;
    private com.android.billingclient.api.BillingClient billingClient;
    private Activity activity;
    private Dialog loadingDialog;
    /**
     * Set by startPurchase and kept for all later results, so starting a new purchase redirects
     * every pending report to the new handler.
     */
    private Handler msgHandler;

    final String tag = "GooglePayV3";

    public GooglePayProvider(Activity activity) {
        Log.i(tag, "GooglePayV3");
        this.activity = activity;
        // Pending purchases are enabled and this instance is the update listener, so new purchases
        // arrive in onPurchasesUpdated.
        this.billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    GooglePayProvider.this.billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            // Response code 0 means OK; any other code is only logged and owned
                            // purchases are not re-checked.
                            if (billingResult.getResponseCode() == 0) {
                                Log.i(tag, "startConnection OK");
                                Purchase.PurchasesResult purchases = GooglePayProvider.this.billingClient.queryPurchases("inapp");
                                if (GooglePayProvider.this.areSubscriptionsSupported()) {
                                    Purchase.PurchasesResult subscriptionResult = GooglePayProvider.this.billingClient.queryPurchases("subs");
                                    if (subscriptionResult.getResponseCode() == 0) {
                                        // Subscription purchases are appended to the in-app list
                                        // so a single loop handles both kinds.
                                        purchases.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                                    } else {
                                        Log.e(tag, "Got an error response trying to query subscription purchases");
                                    }
                                }
                                for (Purchase e : purchases.getPurchasesList()) {
                                    // Only purchases in the purchased state go on to server
                                    // verification; see handlePurchase.
                                    GooglePayProvider.this.handlePurchase(e);
                                }
                                return;
                            }
                            Log.i(tag, "billingResult " + billingResult.getDebugMessage());

                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                } catch (Exception e2) {
                    Log.e(tag, "Init GooglePay Error ", e2);
                }
            }
        };
        // run() is called directly, so the connection starts synchronously on the constructing
        // thread, and exceptions from startConnection are only logged.
        runnable.run();
    }

    private void querySkuDetails(List<String> idsList, String kind) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        // A null or empty id list, or kind, leaves that field unset on the builder.
        if (idsList != null && idsList.size() > 0) {
            params.setSkusList(idsList);
        }

        if (kind != null && kind.length() > 0) {
            params.setType(kind);
        }

        // Results arrive asynchronously in skuDetailsListener, which appends them to skuDetails.
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
    }

    @Override
    public void payOrder(PayOrder order, Handler msgHandler) {
        startPurchase(order, msgHandler);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 with a list means items were bought; each is verified with the server, and the
        // handler's result is sent from there.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                verifyPurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.i(tag, "user_canceled");
            sendResult(false);
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            sendResult(false);
            if (billingResult == null)
                Log.i(tag, "other error");
            else
                Log.i(tag, billingResult.getDebugMessage());
        }

    }

    /**
     * The server decides validity: token, package, product and order id are sent with the device
     * info, and only a true verifyResult leads to consumption.
     */
    void verifyPurchase(Purchase purchase) {
        Log.i(tag, "verifyDeveloperPayload");
        String apiUrl = AppConfig.serverUrl + "verifyGooglePayOrder";
        AsyncHttpClient client = null;
        if (AppConfig.hasCustomScheme()) {
            client = new AsyncHttpClient(AppConfig.getSchemeRegistry(activity));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10000);
        // Allows up to 2 retries with 10000 ms between them, on top of a 10000 ms request timeout.
        client.setMaxRetriesAndTimeout(2, 10000);

        StringEntity entity = null;
        try {
            JSONObject session = AppConfig.getUserDeviceInfo(activity);
            JSONObject params = new JSONObject();
            params.put("userdeviceinfo", session);
            params.put("gpPaytoken", purchase.getPurchaseToken());
            params.put("gpPaypackageName", purchase.getPackageName());
            params.put("gpPayproductId", purchase.getSku());
            params.put("orderId", purchase.getOrderId());
            entity = new StringEntity(params.toString(), "utf-8");


        } catch (java.nio.charset.UnsupportedCharsetException | JSONException e) {
            // A JSON or charset failure is reported with code 153 and leaves entity null.
            ErrorReporter.report(activity, 153);
        }

        client.post(activity, apiUrl, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onUserException(Throwable throwable) {
                super.onUserException(throwable);
                // This path only clears the dialog and sends no result to the handler.
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                           Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Each HTTP failure variant reports what=1 to the stored handler after closing the
                // dialog.
                sendResult(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                           JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                sendResult(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject data) {
                super.onFailure(statusCode, headers, error, data);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                sendResult(false);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    boolean result = false;
                    try {
                        // A missing or non-boolean verifyResult is reported and counts as not
                        // verified.
                        result = data.getBoolean("verifyResult");
                    } catch (JSONException e) {
                        ErrorReporter.report(activity, 153);
                    }

                    if (result) {
                        // The developer payload is only logged here.
                        Log.i(tag, "google pay verify success out_order_id:" + purchase.getDeveloperPayload());
                        Log.d(tag, "We have gas. Consuming it.");
                        // Consuming lets the same product be bought again; a purchase that fails
                        // verification stays unconsumed.
                        GooglePayProvider.this.consumePurchase(purchase);
                    }
                    // The handler hears the verification result at once, while consumption
                    // finishes later and its outcome is only logged.
                    sendResult(result);

                } else {
                    Log.e(tag, "statusCode is:" + statusCode);
                    sendResult(false);
                }

            }
        });


    }

    SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            Log.i(tag, "onSkuDetailsResponse");
            // Both the inapp and subs queries land here and each appends its list; error responses
            // are logged and add nothing.
            if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
                skuDetails.addAll(skuDetailsList);
            } else {
                Log.i(tag, "billingResult getDebugMessage:" + billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Looks for an exact sku match in skuDetails; with no list or no match, a recharge-failed
     * toast is shown and the handler gets no message.
     */
    public void launchBillingFlow(final String skuId) {

        Log.i(tag, "launchBillingFlow skuId:" + skuId);

        Runnable launchBillingFlowRunnable = new Runnable() {
            public void run() {
                SkuDetails found = null;
                if (skuDetails != null) {
                    Iterator<SkuDetails> i = skuDetails.iterator();
                    while (i.hasNext()) {
                        SkuDetails skuDetail = i.next();
                        if (skuDetail.getSku().equals(skuId)) {
                            found = skuDetail;
                            break;
                        }
                    }
                }
                if (found == null) {
                    Toast.makeText(GooglePayProvider.this.activity, R.string.vpn_recharge_failed, Toast.LENGTH_SHORT).show();
                    Log.e(tag, "skuDetails not found...");
                } else {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(found).build();
                    // After a successful launch, the purchase outcome arrives later in
                    // onPurchasesUpdated; a non-zero launch code is only logged.
                    BillingResult launchResult = GooglePayProvider.this.billingClient.launchBillingFlow(GooglePayProvider.this.activity, flowParams);
                    if (launchResult.getResponseCode() == 0) {
                        Log.i(tag, "launchBillingFlow: Success. getDebugMessage:" + launchResult.getDebugMessage());
                    } else {
                        Log.i(tag, "ResponseCode:" + launchResult.getResponseCode() + " getDebugMessage:" + launchResult.getDebugMessage());
                    }
                }
            }
        };
        // Called directly, so it runs on the caller's thread; the Toast needs a Looper thread such
        // as the main thread.
        launchBillingFlowRunnable.run();
    }

    public void initSkuDetails(List<String> inAppIDList, List<String> subsIDList) {
        Log.i(tag, "initGetskuDetail");
        // Returns silently until the connection started in the constructor is ready, leaving
        // skuDetails as it was, possibly null.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        // A fresh list drops details gathered by any earlier call before both queries refill it.
        skuDetails = new ArrayList<SkuDetails>();

        querySkuDetails(inAppIDList, "inapp");
        querySkuDetails(subsIDList, "subs");

    }

    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() != 0) {
            Log.w(tag, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        // Any non-zero response code, already logged above, counts as unsupported.
        return billingResult.getResponseCode() == 0;
    }

    public void startPurchase(PayOrder order, Handler msgHandler) {
        // Stored before the launch so every later verification result, including those of earlier
        // purchases, goes to this handler.
        this.msgHandler = msgHandler;
        Toast.makeText(activity, "获取订单中...", Toast.LENGTH_SHORT).show();

        // Exceptions thrown while launching are only logged; the handler receives nothing.
        try {
            //传入购买单元ID。通过此ID关联到产品数据。
            launchBillingFlow(order.googleSku);
        } catch (Exception e) {
            Log.e(tag, "", e);
        }


    }

    // The verification of a purchase started from the recharge tab reaches its handler: what=2 paid, 1 failed.
    private void sendResult(boolean paid) {
        // msgHandler stays null until startPurchase runs, so purchases verified at connection
        // setup before any purchase started report nowhere.
        if (msgHandler == null) {
            return;
        }
        if (paid) {
            MessageUtils.sendSuccess(msgHandler);
        } else {
            MessageUtils.sendFailure(msgHandler, null);
        }
    }

    void consumePurchase(Purchase purchase) {
        // Consumption is identified by the purchase token alone.
        com.android.billingclient.api.ConsumeParams consumeParams = com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        com.android.billingclient.api.ConsumeResponseListener listener = new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // The response code is not checked; this log line is written for any consume
                // outcome.
                Log.i(tag, "充值成功..");
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    void handlePurchase(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        // State 1 is the purchased state; purchases in any other state are skipped.
        if (purchaseState == 1) {
            verifyPurchase(purchase);
        }
    }

    @Override
    public void pay(JSONObject jsonObject) {

    }
}
