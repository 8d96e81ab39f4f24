/*
 * An email-binding screen that reads the stored username from the "account" preferences. When the
 * username already passes AppConfig.isValidEmail, it is treated as the bound address: the flag is
 * saved and the field is locked. Otherwise the confirm button checks the typed text and, when a
 * network connection is available, hands the address to AccountManager.bindEmail.
 */
package cc.rocket.kylin.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountManager;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.DialogFactory;

/**
 * VPN账户绑定邮箱
 */
public class VpnAccMailActivity extends VpnStatusActivity {

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccbindmail);
		initToolbar();
		final EditText mailEdit = (EditText) findViewById(R.id.vpnaccbinmail_edittext);
		final Button confirmButton = (Button) findViewById(R.id.vpnaccbindmail_btn_ok);
		final SharedPreferences prefs = this.getSharedPreferences("account",
				MODE_PRIVATE);
		final String username = prefs.getString("username", null);

		// 如果用户名本身就是邮箱，则不需要绑定邮箱
		if (AppConfig.isValidEmail(username)) {
			// commit writes synchronously, so the "bindemail" flag is on disk before setup
			// continues.
			prefs.edit().putBoolean("bindemail", true).commit();
			mailEdit.setText(username);
			mailEdit.setEnabled(false);

			// INVISIBLE rather than GONE keeps the button's space in the layout.
			confirmButton.setVisibility(View.INVISIBLE);

		} else {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = mailEdit.getText().toString();

					// Checks run in order: empty text, then address format, then network. An
					// address that passes the format check while offline gets the check-network
					// dialog, and no bind request is made.
					if (email.equals("")) {
						DialogFactory.showCustomDialog(VpnAccMailActivity.this,
								R.string.vpn_account_hint,
								R.string.vpn_account_bindemail_warning);
					} else if (AppConfig.isValidEmail(email)) {

						if (AppConfig.isNetworkAvailable(VpnAccMailActivity.this)) {
							new AccountManager(VpnAccMailActivity.this)
									.bindEmail(email);
						} else {
							DialogFactory
									.showCustomDialog(VpnAccMailActivity.this,
											R.string.vpn_hint,
											R.string.vpn_check_network);
						}
					} else {
						DialogFactory.showCustomDialog(VpnAccMailActivity.this,
								R.string.vpn_hint,
								R.string.vpn_account_bindemail_format);
					}

				}
			});
		}

		ImageButton mBack = (ImageButton) findViewById(R.id.actionbar_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VpnAccMailActivity.this.onBackPressed();
			}
		});
		TextView mTitle = (TextView) findViewById(R.id.actionbar_title);
		mTitle.setText(R.string.vpn_account_bindemail);
	}

}
