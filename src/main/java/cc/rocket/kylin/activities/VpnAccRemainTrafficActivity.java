/*
 * Shows the remaining-traffic layout under a toolbar titled vpn_remain_traffic; the back arrow
 * calls onBackPressed, which only defers to the default behaviour, and no data is loaded here.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;

public class VpnAccRemainTrafficActivity extends VpnStatusActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccremailtraffic);
        initToolbar();
        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_remain_traffic);
    }
}
