/*
 * A guide screen for VIP access whose only actions return to the caller: the toolbar back button
 * behaves like the system back key, and the recharge button reports RESULT_OK and closes the
 * screen.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;

/*
 * VIP指引界面
 */
public class VipInfoActivity extends VpnStatusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vipinfo);
        initToolbar();
        //初始化Toolbar
        ImageButton mBack = (ImageButton) findViewById(R.id.actionbar_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipInfoActivity.this.onBackPressed();
            }
        });
        TextView mTitle = (TextView)findViewById(R.id.actionbar_title);
        mTitle.setText(R.string.vip_guide_title);

        Button mBtn=(Button) findViewById(R.id.vip_info_recharge_btn);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries an intent naming MainActivity. A caller that started this
                // screen for a result receives it with RESULT_OK.
                final Intent resultIntent = new Intent(VipInfoActivity.this, MainActivity.class);

                VipInfoActivity.this.setResult(RESULT_OK, resultIntent);
                finish();

            }
        });
    }

}
