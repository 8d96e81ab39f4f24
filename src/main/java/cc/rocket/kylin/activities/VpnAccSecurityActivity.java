/*
 * Shows the account security menu of four CommonItem rows: bind email, change password, switch
 * account and find password, each opening another activity. onCreate styles the rows and routes
 * them, plus the back arrow, to onClick. On each tap, onClick reads the registered flag from the
 * "account" preferences and lets only registered users reach the email and password-change
 * screens. onResume asks AccountManager to refresh the bind-email row's detail text.
 */
package cc.rocket.kylin.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccountManager;
import cc.rocket.kylin.views.CommonItem;
import cc.rocket.kylin.views.DialogFactory;

public class VpnAccSecurityActivity extends VpnStatusActivity implements View.OnClickListener {



    private CommonItem bindEmailItem, changePwdItem, switchAccItem, findPwdItem;

    @Override
    public void onBackPressed() {
        // Pops the fragment back stack first when it has entries; otherwise Back finishes
        // normally.
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Read on every click rather than cached, so registering on another screen takes effect on
        // return without recreating this one.
        boolean isLogon = getSharedPreferences("account", MODE_PRIVATE).getBoolean("user_registered", false);

        switch (v.getId()) {
            case R.id.vpn_acc_security_bind_email:
                // Unregistered users get the register-first dialog instead of the mail screen; the
                // same rule applies to change password below.
                if (isLogon) {
                    startActivity(new Intent(this, VpnAccMailActivity.class));
                } else {
                    DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            case R.id.vpn_acc_security_change_pwd:

                if (isLogon) {
                    startActivity(new Intent(this, VpnAccPwdChgActivity.class));
                } else {
                    DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            // Switching account and finding the password stay open to unregistered users.
            case R.id.vpn_acc_security_switch_acc:
                startActivity(new Intent(this, VpnAccSwitchActivity.class));
                break;

            case R.id.vpn_acc_security_find_pwd:
                startActivity(new Intent(this, VpnAccPwdFindActivity.class));
                break;
            // The back arrow shares this listener (set at the end of onCreate) and takes the same
            // path as the system Back key.
            case R.id.actionbar_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_acc_security);
        initToolbar();
        bindEmailItem = (CommonItem) findViewById(R.id.vpn_acc_security_bind_email);
        // Only the bind-email row uses the All type, and its detail text starts hidden; that text
        // view is the one onResume passes to refreshEmailStatus.
        bindEmailItem.setType(CommonItem.ItemType.All);
        bindEmailItem.setSummaryImg(R.drawable.vpn_account_email);
        bindEmailItem.setSummaryText(R.string.vpn_account_bindemail);
        bindEmailItem.setDetailTextSize(14.0F);
        bindEmailItem.setSummaryTextColor(getResources().getColor(R.color.black));
        bindEmailItem.getDetailTextView().setVisibility(View.GONE);
        bindEmailItem.setDetailImg(R.drawable.icon_triangle_arrow);
        bindEmailItem.setOnClickListener(this);

        changePwdItem = (CommonItem) findViewById(R.id.vpn_acc_security_change_pwd);
        changePwdItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        changePwdItem.setSummaryImg(R.drawable.vpn_account_switchpassword);
        changePwdItem.setSummaryText(R.string.vpn_account_change_password);
        changePwdItem.setSummaryTextColor(getResources().getColor(R.color.black));
        changePwdItem.setDetailImg(R.drawable.icon_triangle_arrow);
        changePwdItem.setOnClickListener(this);

        switchAccItem = (CommonItem) findViewById(R.id.vpn_acc_security_switch_acc);
        switchAccItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        switchAccItem.setSummaryImg(R.drawable.acc_security_switch);
        switchAccItem.setSummaryText(R.string.vpn_account_change);
        switchAccItem.setSummaryTextColor(getResources().getColor(R.color.black));
        switchAccItem.setDetailImg(R.drawable.icon_triangle_arrow);
        switchAccItem.setOnClickListener(this);

        findPwdItem = (CommonItem) findViewById(R.id.vpn_acc_security_find_pwd);
        findPwdItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        findPwdItem.setSummaryImg(R.drawable.acc_security_find);
        findPwdItem.setSummaryText(R.string.vpn_account_find_send);
        findPwdItem.setSummaryTextColor(getResources().getColor(R.color.black));
        findPwdItem.setDetailImg(R.drawable.icon_triangle_arrow);
        findPwdItem.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_acc_security);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is requested again when returning from the screens
        // opened here.
        new AccountManager(this).refreshEmailStatus(this, bindEmailItem.getDetailTextView());
    }
}
