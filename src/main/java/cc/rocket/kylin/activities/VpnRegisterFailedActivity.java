/*
 * Shows the server's refusal text from the extras and collects an email address. The OK button
 * checks the address in order (empty, then format with AppConfig.isValidEmail, then network), and
 * only an address that passes all three goes to AccountManager.saveFailedRegisterEmail.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountManager;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.DialogFactory;

/**
 * Shown when the server refuses a registration (extra "error_message"). The user leaves an email
 * address, which AccountManager.saveFailedRegisterEmail sends to the server.
 */
public class VpnRegisterFailedActivity extends VpnStatusActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_register_failed);
		initToolbar();
		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.register_failed_title);
		((TextView) findViewById(R.id.register_failed_message)).setText(getIntent().getStringExtra("error_message"));

		final EditText emailEdit = (EditText) findViewById(R.id.register_failed_email);
		findViewById(R.id.register_failed_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEdit.getText().toString().trim();
				// Trimmed first, so an address of only spaces counts as empty and surrounding
				// spaces never reach the format check or the server.
				if (email.length() == 0) {
					DialogFactory.showCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
				} else if (!AppConfig.isValidEmail(email)) {
					DialogFactory.showCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
				} else if (!AppConfig.isNetworkAvailable(VpnRegisterFailedActivity.this)) {
					DialogFactory.showCustomDialog(VpnRegisterFailedActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
				} else {
					// The screen stays open after sending, and any answer is left to
					// AccountManager.
					new AccountManager(VpnRegisterFailedActivity.this).saveFailedRegisterEmail(email);
				}
			}
		});
	}
}
