/*
 * A password menu screen with change-password and find-password rows, both handled by this
 * activity's onClick. Registration status is read from the "account" preferences on each click.
 * Changing the password is allowed only for registered users, while password recovery is always
 * reachable.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.views.DialogFactory;

/**
 * VPN账户密码
 */
public class VpnAccPwdActivity extends VpnStatusActivity implements View.OnClickListener {

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Read at click time rather than cached, so a registration completed in another screen
		// takes effect when the user returns here.
		boolean registered = getSharedPreferences("account",MODE_PRIVATE).getBoolean("user_registered",false);
		switch (v.getId()) {
            case R.id.account_changepwd:
				if(registered) {
                    startActivity(new Intent(this, VpnAccPwdChgActivity.class));
                }
				else{
					DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
				}
                break;
            case R.id.account_findpwd:
                // Password recovery opens without the registration check.
                startActivity(new Intent(this, VpnAccPwdFindActivity.class));
                break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccpwd);
		initToolbar();
		ImageButton mBack = (ImageButton) findViewById(R.id.actionbar_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VpnAccPwdActivity.this.onBackPressed();
			}
		});
		TextView mTitle = (TextView)findViewById(R.id.actionbar_title);
		mTitle.setText(R.string.vpn_account_password);
		TextView accountpwd=(TextView)findViewById(R.id.account_pwd);
		LinearLayout changepwd = (LinearLayout) findViewById(R.id.account_changepwd);
		LinearLayout findpwd = (LinearLayout) findViewById(R.id.account_findpwd);
		changepwd.setOnClickListener(this);
		findpwd.setOnClickListener(this);
		boolean registered = getSharedPreferences("account",MODE_PRIVATE).getBoolean("user_registered",false);
		if(registered){
			accountpwd.setText("123456");
		}
	}

}
