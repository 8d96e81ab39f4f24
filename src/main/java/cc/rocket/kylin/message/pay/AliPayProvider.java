/*
 * Pays a PayOrder through Alipay and reports the outcome to a Handler via MessageUtils. payOrder
 * first checks the registered flag in the "account" preferences and network availability.
 * requestSign then posts the order and device info to the server's getAliSign endpoint, which
 * returns signed order content. On a true result, pay appends the URL-encoded sign and sign type
 * and runs the SDK's PayTask on a new thread. The loadingDialog field is shown when the request
 * starts and cleared in every response callback, and the context must be an Activity for the SDK
 * calls.
 */
package cc.rocket.kylin.message.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.message.MessageUtils;
import cc.rocket.kylin.message.handler.PaymentHandler;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.views.DialogFactory;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPayProvider implements PaymentHandler {

    /**
     * Used for preferences, HTTP, dialogs and, cast to Activity, for PayTask and runOnUiThread, so
     * passing a non-Activity context fails at those casts.
     */
    private Context context;
    /**
     * Set in onStart of the sign request and nulled after dismissal, so a later callback does not
     * dismiss it a second time.
     */
    private Dialog loadingDialog;

    public AliPayProvider(Context context) {
        this.context = context;
    }

    @Override
    public void pay(JSONObject jsonObject) {

    }

    /**
     * payOrder passes the order name as both subject and body and the chosen price as total_fee;
     * the whole order is also sent as a nested "order" object, so the server sees both prices and
     * the adjust flag.
     */
    private void requestSign(String alisdkversion, final Handler msgHandler, String subject, String body, String total_fee, final PayOrder order) {
        // 从服务器获取 orderinfo，并由服务器签名
        String apiUrl = AppConfig.serverUrl + "getAliSign";
        AsyncHttpClient client = null;
        // Uses the scheme registry from AppConfig when one is configured, otherwise the default
        // client.
        if (AppConfig.hasCustomScheme()) {
            client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10000);
        // Allows at most 2 retries with 10000 ms between them on top of the 10000 ms timeout, so a
        // failure can take several timeouts to reach the handler.
        client.setMaxRetriesAndTimeout(2, 10000);
        StringEntity entity = null;
        try {
            JSONObject deviceInfo = AppConfig.getUserDeviceInfo(context);
            JSONObject params = new JSONObject();
            params.put("alisdkversion", alisdkversion);
            params.put("userdeviceinfo", deviceInfo);
            params.put("subject", subject);
            params.put("body", body);
            params.put("total_fee", total_fee);
            JSONObject orderJson = new JSONObject();
            orderJson.put("plantype", order.planType);
            orderJson.put("id", order.planId);
            orderJson.put("name", order.name);
            orderJson.put("price", order.price);
            orderJson.put("adjustedprice", order.adjustedPrice);
            orderJson.put("adjust", order.adjust);
            params.put("order", orderJson);

            // The JSON text is sent as a UTF-8 body; a JSON or charset failure is reported with
            // code 153 and leaves entity null.
            entity = new StringEntity(params.toString(), "utf-8");
        } catch (java.nio.charset.UnsupportedCharsetException | JSONException e) {
            ErrorReporter.report(context, 153);
        }
        client.post(context, apiUrl, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Every failure path closes the loading dialog only while the context is still
                // alive, then sends what=1 with no message text.
                if (loadingDialog != null && AppConfig.isContextAlive(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageUtils.sendFailure(msgHandler, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                if (loadingDialog != null && AppConfig.isContextAlive(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                String errorMsg = null;
                // Any status other than 200 falls to the else branch with errorMsg still null.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    boolean result = false;
                    try {
                        // A missing or non-boolean result is reported and treated as false, so the
                        // else branch then looks for error_message.
                        result = data.getBoolean("result");
                    } catch (JSONException e) {
                        ErrorReporter.report(context, 153);
                    }

                    if (result) {
                        try {
                            String sign = data.getString("sign");
                            String signType = data.getString("sign_type");
                            // The signature is URL-encoded here because pay quotes it directly
                            // into the order string.
                            String strSign = URLEncoder.encode(sign, "UTF-8");
                            String content = data.getString("content");
                            // Success here only starts the SDK payment; the handler hears the
                            // final result later from pay's thread.
                            pay(content, strSign, signType, msgHandler);
                        } catch (UnsupportedEncodingException | JSONException e) {
                            ErrorReporter.report(context, 153);
                            MessageUtils.sendFailure(msgHandler, null);
                        }
                    } else {
                        try {
                            // If error_message is absent, the failure is sent with null text.
                            errorMsg = data.getString("error_message");
                        } catch (JSONException e) {

                        }

                        MessageUtils.sendFailure(msgHandler, errorMsg);
                    }
                } else {
                    MessageUtils.sendFailure(msgHandler, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject data) {
                super.onFailure(statusCode, headers, error, data);
                if (loadingDialog != null && AppConfig.isContextAlive(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageUtils.sendFailure(msgHandler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (loadingDialog != null && AppConfig.isContextAlive(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageUtils.sendFailure(msgHandler, null);
            }

            @Override
            public void onStart() {
                super.onStart();
                // The dialog appears before the request goes out; each callback above dismisses it
                // once.
                loadingDialog = DialogFactory.showLoadingDialog(context, R.string.vpn_loading);
            }

            @Override
            public void onUserException(Throwable throwable) {
                super.onUserException(throwable);
                if (loadingDialog != null && AppConfig.isContextAlive(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                MessageUtils.sendFailure(msgHandler, null);
            }
        });
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     */
    private void pay(String content, String sign, String sign_type, final Handler handler) {
        // For example, content a=1, sign s and sign type RSA give a=1&sign="s"&sign_type="RSA".
        final String orderInfo = content + "&sign=\"" + sign + "\"&sign_type=\"" + sign_type + "\"";

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                String result = null;
                PayTask alipay = new PayTask((Activity) context);
                // This call blocks until the SDK returns, which is why it runs on its own thread
                // instead of the caller's.
                result = alipay.pay(orderInfo, true);

                PayResult payResult = new PayResult(result);
                // 判断resultStatus 为9000则代表支付成功
                String resultStatus = payResult.getResultStatus();
                if (TextUtils.equals(resultStatus, "9000")) {
                    MessageUtils.sendSuccess(handler);
                } else {
                    // "8000"代表支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // Toast 需在主线程显示
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // In this pending case the handler receives no message; only the
                                // toast is shown.
                                Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        // 其他值判断为支付失败
                        MessageUtils.sendFailure(handler, null);

                    }
                }
            }
        };

        // Keeps the blocking SDK call off the calling thread; sendMessage delivers results on the
        // handler's own looper.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public String getSdkVersion() {
        // Requires context to be an Activity; the returned version is sent to the server as
        // alisdkversion.
        Activity activity = (Activity) context;
        PayTask payTask = new PayTask(activity);
        return payTask.getVersion();
    }

    @Override
    public void payOrder(PayOrder order, Handler handler) {
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // Only users marked registered in the private "account" preferences may pay; a missing
        // flag counts as unregistered.
        boolean isRegistered = sp.getBoolean("user_registered", false);

        if (isRegistered) {
            if (AppConfig.isNetworkAvailable(context)) {
                // An adjust value of 1 sends adjustedPrice as total_fee, and any other value sends
                // price; e.g. adjust 1, price "30" and adjustedPrice "25" send "25".
                if (order.adjust == 1) {
                    requestSign(getSdkVersion(), handler, order.name, order.name, order.adjustedPrice, order);
                } else {
                    requestSign(getSdkVersion(), handler, order.name, order.name, order.price, order);
                }
            } else {
                // Without network, as without registration, only a hint dialog appears and the
                // handler receives no message.
                DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
            }
        } else {
            DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
        }
    }
}
