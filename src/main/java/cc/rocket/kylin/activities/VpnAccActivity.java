/*
 * An account menu screen with two clickable row layouts, switch and recharge record, both handled
 * by this activity's onClick. Each row opens VpnAccSwitchActivity or VpnAccRechargeRecordActivity
 * on top of this screen. The toolbar back button calls onBackPressed, which keeps the default
 * behaviour.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.rocket.kylin.R;

/**
 * 账户界面
 */
public class VpnAccActivity extends VpnStatusActivity implements View.OnClickListener {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Dispatch is by view id; any other id falls through with no action.
        switch (v.getId()) {
            case R.id.maintab_account_switch:
                startActivity(new Intent(this, VpnAccSwitchActivity.class));
                break;
            case R.id.maintab_account_rechargerecord:
                startActivity(new Intent(this, VpnAccRechargeRecordActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnacc);
        initToolbar();
        //初始化Toolbar
        ImageButton mBack = (ImageButton) findViewById(R.id.actionbar_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnAccActivity.this.onBackPressed();
            }
        });
        TextView mTitle = (TextView) findViewById(R.id.actionbar_title);
        mTitle.setText(R.string.vpn_account_account);
        LinearLayout switchLayout;
        LinearLayout recordLayout;
        switchLayout = (LinearLayout) findViewById(R.id.maintab_account_switch);
        recordLayout = (LinearLayout) findViewById(R.id.maintab_account_rechargerecord);
        // Both rows share this activity as their listener, so onClick must tell them apart by id.
        switchLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
    }

}
