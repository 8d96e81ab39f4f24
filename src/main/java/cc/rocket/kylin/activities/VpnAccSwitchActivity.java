/*
 * Reads a user name and password, and the OK button hands them, with this activity's handler, to
 * AccountManager.register. Only the success code 8 is acted on here, with a toast and closing the
 * screen.
 */
package cc.rocket.kylin.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountManager;
import cc.rocket.kylin.views.DialogFactory;

/**
 * Switches to another account: AccountManager.register logs in to it, or registers it when the
 * name is new. It answers 8 on success and 2 on failure; AccountManager shows the failure itself.
 */
public class VpnAccSwitchActivity extends VpnStatusActivity {

	/**
	 * Messages other than 8, including the failure code 2, are ignored, so the form stays open for
	 * another try.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 8) {
				Toast.makeText(VpnAccSwitchActivity.this, R.string.acc_switch_done, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnacc_switch);
		initToolbar();
		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_change);

		final EditText userEdit = (EditText) findViewById(R.id.acc_switch_username);
		final EditText pwdEdit = (EditText) findViewById(R.id.acc_switch_password);
		findViewById(R.id.acc_switch_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed but the password is not, so spaces in a password are kept
				// and a password of only spaces passes the empty check.
				String user = userEdit.getText().toString().trim();
				String password = pwdEdit.getText().toString();
				// Blank input never reaches the server; a dialog asks for both fields.
				if (user.length() == 0 || password.length() == 0) {
					DialogFactory.showCustomDialog(VpnAccSwitchActivity.this, R.string.vpn_account_hint, R.string.acc_switch_empty);
				} else {
					new AccountManager(VpnAccSwitchActivity.this).register(user, password, true, handler);
				}
			}
		});
	}
}
