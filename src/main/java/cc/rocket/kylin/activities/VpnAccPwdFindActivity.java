/*
 * Collects an email address and asks AccountManager to start password recovery for it. onCreate
 * prefills the field from the stored account and wires the OK button and the back arrow. The OK
 * handler rejects an empty field, then a malformed address, then a missing network, each with its
 * own DialogFactory message.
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

public class VpnAccPwdFindActivity extends VpnStatusActivity {



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpnaccpwd_find);
        initToolbar();
        final EditText emailEdit = (EditText) findViewById(R.id.vpnaccpwd_find_mail);
        Button button = (Button) findViewById(R.id.vpnaccpwd_find_btn_ok);
        //read user email
        SharedPreferences sharedPreferences = getSharedPreferences("account", MODE_PRIVATE);
        String username = sharedPreferences.getString("username", null);
        boolean isLogged = sharedPreferences.getBoolean("user_registered", false);
        //prefill the registered email
        if (isLogged && AppConfig.isValidEmail(username)) {
            emailEdit.setText(username);
            // Puts the cursor after the prefilled text so typing continues from the end.
            emailEdit.setSelection(emailEdit.getText().length());
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager accountManager = new AccountManager(VpnAccPwdFindActivity.this);
                String email = emailEdit.getText().toString();
                // Empty input is checked first so it gets its own warning rather than the format
                // message further down.
                if (email.equals("")) {
                    DialogFactory.showCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_account_hint, R.string.vpn_account_bindemail_warning);
                    return;
                }
                if (AppConfig.isValidEmail(email)) {
                    if (AppConfig.isNetworkAvailable(VpnAccPwdFindActivity.this)) {
                        // Reached only for a well-formed address with a network available; the
                        // result of findPassword is not read here.
                        accountManager.findPassword(email);
                    } else {
                        DialogFactory.showCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
                    }

                } else {
                    DialogFactory.showCustomDialog(VpnAccPwdFindActivity.this, R.string.vpn_hint, R.string.vpn_account_bindemail_format);
                }
            }
        });

        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_account_find_title);

    }
}
