/*
 * Lets a registered user change the account password using three fields: old, new and confirm.
 * onCreate binds the fields, the two eye toggles and the OK button to onClick, and links to the
 * find-password screen. onClick flips a toggled field between masked and plain text. For OK, it
 * checks the stored "account" preferences and the inputs in order before handing the new password
 * to AccountManager. Each failed check shows one DialogFactory message and stops.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountManager;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.DialogFactory;

/**
 * this class is for chgpassword feature interface
 */
public class VpnAccPwdChgActivity extends VpnStatusActivity implements View.OnClickListener {

    /**
     * Both flags start true, matching fields that open masked; each toggle flips only its own
     * flag, so the two fields can be in different states.
     */
    boolean newPwdMasked = true;                  // true while the new password is masked; the next tap shows it
    boolean confirmPwdMasked = true;             // true while the confirm password is masked; the next tap shows it
    private Button okButton = null;
    private ImageView confirmPwdToggle, newPwdToggle;
    private EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The two toggle images and the OK button all land here; the back arrow and the find link
        // have their own listeners set in onCreate.
        switch (v.getId()) {
            case R.id.iv_accswitch_new_pwd:
                if (newPwdMasked) {
                    // HideReturnsTransformationMethod shows the characters in plain text, and the
                    // icon swaps to password_display to match the revealed state.
                    newPwdToggle.setBackgroundResource(R.drawable.password_display);
                    newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Changing the transformation method can move the cursor, so it is put back at
                    // the end of the current text.
                    newPwdEdit.setSelection(newPwdEdit.getText().toString().length());
                    // After the field is revealed the flag is false, so the next tap masks it again.
                    newPwdMasked = !newPwdMasked;
                } else {
                    // Masks the field again with PasswordTransformationMethod and restores the
                    // password_hiding icon.
                    newPwdToggle.setBackgroundResource(R.drawable.password_hiding);
                    newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPwdEdit.setSelection(newPwdEdit.getText().toString().length());
                    newPwdMasked = !newPwdMasked;
                }
                break;

            case R.id.iv_accswitch_confirm_pwd:
                // Same toggle as above for the confirm field, tracked separately by
                // confirmPwdMasked.
                if (confirmPwdMasked) {
                    confirmPwdToggle.setBackgroundResource(R.drawable.password_display);
                    confirmPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmPwdEdit.setSelection(confirmPwdEdit.getText().toString().length());
                    confirmPwdMasked = !confirmPwdMasked;
                } else {
                    confirmPwdToggle.setBackgroundResource(R.drawable.password_hiding);
                    confirmPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPwdEdit.setSelection(confirmPwdEdit.getText().toString().length());
                    confirmPwdMasked = !confirmPwdMasked;
                }
                break;
            case R.id.vpnaccpwd_chg_btn_ok:
                //using the local account to change
                SharedPreferences sharedPreferences = getSharedPreferences("account", MODE_PRIVATE);
                // The stored password is what the old-password field is compared against, and the
                // stored username is the account passed to changePassword.
                String username = sharedPreferences.getString("username", null);
                String password = sharedPreferences.getString("password", null);
                // user_registered gates the whole flow; without it no field is read and only the
                // register-first dialog appears.
                boolean isLogon = sharedPreferences.getBoolean("user_registered", false);

                if (isLogon) {
                    // Checks run in a fixed order and the first failure returns: empty field,
                    // wrong old password, mismatch, then no network. Only an exact empty string
                    // counts as missing, so a field of spaces passes here.
                    if (newPwdEdit.getText().toString().equals("") || confirmPwdEdit.getText().toString().equals("") || oldPwdEdit.getText().toString().equals("")) {
                        DialogFactory.showCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_input_password_hint);
                        return;
                    }
                    // The old password is checked against the value saved in preferences, not
                    // against a server; e.g. stored "abc" and typed "abd" shows the ori_wrong
                    // dialog.
                    if (!password.equals(oldPwdEdit.getText().toString())) {
                        DialogFactory.showCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_ori_wrong);
                        return;
                    }
                    // Example: new "x1y2" with confirm "x1y3" stops here with the not_equal
                    // dialog, before any network check is made.
                    if (!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())) {
                        DialogFactory.showCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_account_hint, R.string.vpn_account_change_password_not_equal);
                        return;
                    }
                    if (AppConfig.isNetworkAvailable(VpnAccPwdChgActivity.this)) {
                        // The confirm text is sent; after the check above it equals the new text.
                        // Nothing in this method reads the outcome of changePassword.
                        new AccountManager(VpnAccPwdChgActivity.this).changePassword(username, confirmPwdEdit.getText().toString());

                    } else {
                        DialogFactory.showCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
                    }
                } else {
                    DialogFactory.showCustomDialog(VpnAccPwdChgActivity.this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpnaccpwd_chg);


        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_account_change_password);
        initToolbar();

        confirmPwdToggle = (ImageView) findViewById(R.id.iv_accswitch_confirm_pwd);
        confirmPwdToggle.setOnClickListener(this);
        newPwdToggle = (ImageView) findViewById(R.id.iv_accswitch_new_pwd);
        newPwdToggle.setOnClickListener(this);
        oldPwdEdit = (EditText) findViewById(R.id.account_pwd_chgpwd_ori);
        newPwdEdit = (EditText) findViewById(R.id.account_pwd_chgpwd_new);
        confirmPwdEdit = (EditText) findViewById(R.id.account_pwd_chgpwd_again);
        okButton = (Button) findViewById(R.id.vpnaccpwd_chg_btn_ok);

        // The find link starts VpnAccPwdFindActivity without finishing this screen, so Back from
        // there returns here.
        final TextView find = (TextView) findViewById(R.id.vpnaccpwd_chg_find);
        okButton.setOnClickListener(this);
        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent findIntent = new Intent(VpnAccPwdChgActivity.this, VpnAccPwdFindActivity.class);
                startActivity(findIntent);
            }
        });
    }


}
