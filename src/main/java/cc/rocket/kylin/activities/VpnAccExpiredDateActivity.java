/*
 * A static screen for the account expiry date: it inflates its layout, sets the toolbar title and
 * makes the toolbar back button act like the system back key, and it loads no data here.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;

/**
 * VPN账户到期日期
 */
public class VpnAccExpiredDateActivity extends VpnStatusActivity{

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpnaccexpiredate);
        initToolbar();
        ImageButton mBack = (ImageButton) findViewById(R.id.actionbar_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnAccExpiredDateActivity.this.onBackPressed();
            }
        });
        TextView mTitle = (TextView) findViewById(R.id.actionbar_title);
        mTitle.setText(R.string.vpn_expired_date_title);
    }

}
