package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;

import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.k;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.c.a.a.a_2;
import com.c.a.a.h;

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

public class GooglePayProvider implements PaymentHandler, m {

    private static List<n> skuDetails;
    private com.android.billingclient.api.b_2 billingClient;
    private Activity activity;
    private Dialog loadingDialog;

    final String tag = "GooglePayV3";

    public GooglePayProvider(Activity mainActivity) {
        Log.i(tag, "GooglePayV3");
        this.activity = mainActivity;
        this.billingClient = com.android.billingclient.api.b_2.a(mainActivity).a().a(this).b();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    GooglePayProvider.this.billingClient.a(new com.android.billingclient.api.d_2() {

                        @Override
                        public void a(f billingResult) {
                            if (billingResult.a() == 0) {
                                Log.i(tag, "startConnection OK");
                                k.a_2 purchases = GooglePayProvider.this.billingClient.b("inapp");
                                if (GooglePayProvider.this.areSubscriptionsSupported2()) {
                                    k.a_2 subscriptionResult = GooglePayProvider.this.billingClient.b("subs");
                                    if (subscriptionResult.b() == 0) {
                                        purchases.c().addAll(subscriptionResult.c());
                                    } else {
                                        Log.e(tag, "Got an error response trying to query subscription purchases");
                                    }
                                }
                                for (k e : purchases.c()) {
                                    GooglePayProvider.this.handlePurchase(e);
                                }
                                return;
                            }
                            Log.i(tag, "billingResult " + billingResult.b());

                        }

                        @Override
                        public void a() {
                        }
                    });
                } catch (Exception e2) {
                    Log.e(tag, "Init GooglePay Error ", e2);
                }
            }
        };
        runnable.run();
    }

    private void querySkuDetails(List<String> idsList, String kind) {
        o.a_2 params = o.c();

        if (idsList != null && idsList.size() > 0) {
            params.a(idsList);
        }

        if (kind != null && kind.length() > 0) {
            params.a(kind);
        }

        billingClient.a(params.a(), skuDetailsListener);
    }

    @Override
    public void payOrder(PayOrder order, Handler msgHandler) {
        startPurchase(order, msgHandler);
    }

    @Override
    public void a(f billingResult, List<k> purchases) {
        if (billingResult.a() == 0 && purchases != null) {
            for (k purchase : purchases) {
                verifyPurchase(purchase);
            }
        } else if (billingResult.a() == 1) {
            Log.i(tag, "user_canceled");
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            if (billingResult == null)
                Log.i(tag, "other error");
            else
                Log.i(tag, billingResult.b());
        }

    }

    void verifyPurchase(k purchase) {
        Log.i(tag, "verifyDeveloperPayload");
        String apiUrl = AppConfig.serverUrl + "verifyGooglePayOrder";
        a_2 client = null;
        if (AppConfig.hasCustomScheme()) {
            client = new a_2(AppConfig.getSchemeRegistry(activity));
        } else {
            client = new a_2();
        }
        client.a(10000);
        client.a(2, 10000);

        StringEntity entity = null;
        try {
            JSONObject session = AppConfig.getUserDeviceInfo(activity);
            JSONObject params = new JSONObject();
            params.put("userdeviceinfo", session);
            params.put("gpPaytoken", purchase.d());
            params.put("gpPaypackageName", purchase.b());
            params.put("gpPayproductId", purchase.c());
            params.put("orderId", purchase.a());
            entity = new StringEntity(params.toString(), "utf-8");


        } catch (UnsupportedEncodingException | JSONException e) {
            ErrorReporter.report(activity, 153);
        }

        client.a(activity, apiUrl, entity, "application/json", new h() {

            @Override
            public void a() {
                super.a();
            }

            @Override
            public void a(Throwable throwable) {
                super.a(throwable);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void a(int statusCode, Header[] headers, String responseString,
                           Throwable throwable) {
                super.a(statusCode, headers, responseString, throwable);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }

            @Override
            public void a(int statusCode, Header[] headers, Throwable throwable,
                           JSONArray errorResponse) {
                super.a(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }

            @Override
            public void a(int statusCode, Header[] headers, Throwable error, JSONObject data) {
                super.a(statusCode, headers, error, data);
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }

            @Override
            public void a(int statusCode, Header[] headers, JSONObject data) {
                if (loadingDialog != null && AppConfig.isContextAlive(activity)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    boolean result = false;
                    try {
                        result = data.getBoolean("verifyResult");
                    } catch (JSONException e) {
                        ErrorReporter.report(activity, 153);
                    }

                    if (result) {
                        Log.i(tag, "google pay verify success out_order_id:" + purchase.f());
                        Log.d(tag, "We have gas. Consuming it.");
                        GooglePayProvider.this.consumePurchase(purchase);
                    }

                } else {
                    Log.e(tag, "statusCode is:" + statusCode);
                }

            }
        });


    }

    p skuDetailsListener = new p() {
        @Override
        public void a(f billingResult, List<n> skuDetailsList) {
            Log.i(tag, "onSkuDetailsResponse");
            if (billingResult.a() == 0 && skuDetailsList != null) {
                skuDetails.addAll(skuDetailsList);
            } else {
                Log.i(tag, "billingResult getDebugMessage:" + billingResult.b());
            }
        }
    };

    public void launchBillingFlow(final String skuId) {

        Log.i(tag, "launchBillingFlow skuId:" + skuId);

        Runnable launchBillingFlowRunble = new Runnable() {
            public void run() {
                n p_skuDetails = null;
                if (skuDetails != null) {
                    Iterator i = skuDetails.iterator();
                    while (i.hasNext()) {
                        n skuDetail = (n) i.next();
                        if (skuDetail.a().equals(skuId)) {
                            p_skuDetails = skuDetail;
                            break;
                        }
                    }
                }
                if (p_skuDetails == null) {
                    Toast.makeText(GooglePayProvider.this.activity, R.string.vpn_recharge_failed, Toast.LENGTH_SHORT).show();
                    Log.e(tag, "p_skuDetails is null...");
                } else {
                    e_2 mFlowParams = e_2.j().a(p_skuDetails).a();
                    f p_rltLaunch = GooglePayProvider.this.billingClient.a(GooglePayProvider.this.activity, mFlowParams);
                    if (p_rltLaunch.a() == 0) {
                        Log.i(tag, "launchBillingFlow: Success. getDebugMessage:" + p_rltLaunch.b());
                    } else {
                        Log.i(tag, "ResponseCode:" + p_rltLaunch.a() + " getDebugMessage:" + p_rltLaunch.b());
                    }
                }
            }
        };
        launchBillingFlowRunble.run();
    }

    public void initSkuDetails(List<String> inAppIDList, List<String> subsIDList) {
        Log.i(tag, "initGetskuDetail");
        if (billingClient == null || !billingClient.a()) {
            return;
        }

        skuDetails = new ArrayList<n>();

        querySkuDetails(inAppIDList, "inapp");
        querySkuDetails(subsIDList, "subs");

    }

    public boolean areSubscriptionsSupported2() {
        f billingResult = billingClient.a("subscriptions");
        if (billingResult.a() != 0) {
            Log.w(tag, "areSubscriptionsSupported() got an error response: " + billingResult.a());
        }
        return billingResult.a() == 0;
    }

    public void startPurchase(PayOrder goodsItem, Handler msgHandler) {
        Toast.makeText(activity, "获取订单中...", Toast.LENGTH_SHORT).show();

        try {
            //传入购买单元ID。通过此ID关联到产品数据。
            launchBillingFlow(goodsItem.skuId);
        } catch (Exception e) {
            Log.e(tag, "", e);
        }


    }

    void consumePurchase(k purchase) {
        com.android.billingclient.api.h consumeParams = com.android.billingclient.api.h.c().a(purchase.d()).a();
        com.android.billingclient.api.i listener = new com.android.billingclient.api.i() {
            @Override
            public void a(f billingResult, String outToken) {
                Log.i(tag, "充值成功..");
            }
        };
        billingClient.a(consumeParams, listener);
    }

    void handlePurchase(k purchase) {
        int purchaseState = purchase.e();
        if (purchaseState == 1) {
            verifyPurchase(purchase);
        }
    }

    @Override
    public void pay(JSONObject jsonObject) {

    }
}
