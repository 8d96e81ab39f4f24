/*
 * Shows the plan chosen on the previous screen and starts payment for it. onCreate reads the plan
 * from Intent extras into fields, fills in the name and price, and registers three payment rows
 * with onClick. Only the Alipay row acts. It copies those fields into a PayOrder and hands it to
 * PayDispatcher along with the handler, which toasts the result it receives.
 */
package cc.rocket.kylin.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.message.PayDispatcher;
import cc.rocket.kylin.message.order.PayOrder;
import cc.rocket.kylin.message.pay.AliPayProvider;

/**
 * this class is for  accrechargemethod feature interface
 */
public class VpnAccRechargeMethodActivity extends VpnStatusActivity implements View.OnClickListener {
    private String planName;
    private String price;
    private String adjustedPrice;
    /**
     * adjust selects the price shown: 1 shows adjustedPrice, 0 shows price. It is read from the
     * "adjust" extra with a default of 0.
     */
    private int adjust;
    private int planId;
    private int planType;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * can show Toasts from handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what=2 paid, what=1 failed with the server's message or none (MessageUtils)
            String text = msg.what == 2 ? AppConfig.paySuccessText
                    : msg.obj != null ? (String) msg.obj : AppConfig.payFailedText;
            Toast.makeText(VpnAccRechargeMethodActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onBackPressed() {
        // Pops a fragment from the back stack first if one is there; only an empty stack lets Back
        // leave the activity.
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rechargemethod_weixin:
                break;
            case R.id.rechargemethod_alipay:
                // Paid by the app's own Alipay path, as the recharge tab's what=4.
                PayOrder order = new PayOrder();
                order.planType = planType;
                order.planId = planId;
                order.name = planName;
                order.price = price;
                order.adjustedPrice = adjustedPrice;
                order.adjust = adjust;
                // The handler passed in is where the pay result arrives; a new dispatcher and
                // provider are built on every tap.
                new PayDispatcher(new AliPayProvider(this)).dispatchPay(order, handler);
                break;
            case R.id.rechargemethod_card:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnrechargemethod);

        initToolbar();

        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_recharge);
        findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // Missing int extras fall back to 0 and missing string extras are null; the PayOrder is
        // built from exactly these values.
        planType = intent.getIntExtra("plantype", 0);
        planId = intent.getIntExtra("id", 0);
        planName = intent.getStringExtra("name");
        price = intent.getStringExtra("price");
        adjustedPrice = intent.getStringExtra("adjustedprice");
        adjust = intent.getIntExtra("adjust", 0);

        TextView planNameText = (TextView) findViewById(R.id.rechargemethod_planname);
        TextView priceText = (TextView) findViewById(R.id.rechargemethod_price);
        planNameText.setText(planName);
        // Example: price "30", adjustedprice "25" and adjust 1 give "25元"; adjust 0 gives "30元";
        // any other value leaves the layout's text unchanged.
        if (adjust == 1) {
            priceText.setText(adjustedPrice + "元");
        } else if (adjust == 0) {
            priceText.setText(price + "元");
        }
        LinearLayout weixin = (LinearLayout) findViewById(R.id.rechargemethod_weixin);
        LinearLayout alipay = (LinearLayout) findViewById(R.id.rechargemethod_alipay);
        LinearLayout card = (LinearLayout) findViewById(R.id.rechargemethod_card);
        weixin.setOnClickListener(this);
        alipay.setOnClickListener(this);
        card.setOnClickListener(this);
    }
}
