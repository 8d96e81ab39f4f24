package cc.rocket.kylin.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.rocket.kylin.R;

/**
 * this class is for  accrechargemethod feature interface
 */
public class VpnAccRechargeMethodActivity extends VpnStatusActivity implements View.OnClickListener {
    private String planName;
    private String price;
    private String adjustedPrice;
    private int adjust;
    private int planId;
    private int planType;

    /**
     * Fragment back-stack entries are popped first. The activity finishes only when none remain.
     */
    @Override
    public void onBackPressed() {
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
                // The plan extras are forwarded under the same keys read in onCreate, so the next
                // screen reads them the same way.
                Intent intent = new Intent(this, com.alipay.sdk.g.a_2.class);
                intent.putExtra("plantype",planType);
                intent.putExtra("id", planId);
                intent.putExtra("name", planName);
                intent.putExtra("price", price);
                intent.putExtra("adjustedprice", adjustedPrice);
                intent.putExtra("adjust", adjust);
                startActivity(intent);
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
        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Missing int extras become 0 and missing string extras stay null.
        Intent intent = getIntent();
        planType = intent.getIntExtra("plantype", 0);
        planId = intent.getIntExtra("id", 0);
        planName = intent.getStringExtra("name");
        price = intent.getStringExtra("price");
        adjustedPrice = intent.getStringExtra("adjustedprice");
        adjust = intent.getIntExtra("adjust", 0);

        TextView planNameT = (TextView) findViewById(R.id.rechargemethod_planname);
        TextView priceT = (TextView) findViewById(R.id.rechargemethod_price);
        planNameT.setText(planName);
        // With adjust 1 the adjusted price is shown, and with 0 the list price. For example, price
        // "30", adjustedprice "25" and adjust 1 shows "25" plus the unit suffix. Any other adjust
        // value leaves the price text as the layout set it.
        if (adjust == 1) {
            priceT.setText(adjustedPrice + "元");
        } else if (adjust == 0) {
            priceT.setText(price + "元");
        }
        LinearLayout weixin = (LinearLayout) findViewById(R.id.rechargemethod_weixin);
        LinearLayout alipay = (LinearLayout) findViewById(R.id.rechargemethod_alipay);
        LinearLayout card = (LinearLayout) findViewById(R.id.rechargemethod_card);
        weixin.setOnClickListener(this);
        alipay.setOnClickListener(this);
        card.setOnClickListener(this);
    }
}
