/*
 * An About screen that lists rating, download-address and customer-service entries, plus the
 * installed version. onCreate reads the "account" preferences once and caches whether the user is
 * registered. It styles the three CommonItem rows and registers this activity as their click
 * listener, so onClick dispatches on the view id. Copying the download address or the service
 * mailbox needs registration, while rating opens the store app through an intent pinned to
 * marketPackage. The rating row and its divider are hidden when AppConfig reports rating as
 * disabled.
 */
package cc.rocket.kylin.activities;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.CommonItem;
import cc.rocket.kylin.views.DialogFactory;

/**
 * VPN关于界面
 */
public class VpnAbout extends StatusToolbarActivity implements View.OnClickListener{

    // 评分
    private CommonItem scoreItem;

    // 下载地址
    private CommonItem downloadAddressItem;

    // 联系客服
    private CommonItem contactServiceItem;

    private TextView versionText;

    private SharedPreferences prefs;
    /**
     * Read once in onCreate, so a registration made while this screen is open is not seen until
     * the screen is recreated.
     */
    boolean registered;
    /**
     * Package the rating intent is limited to, so only that store app can handle the link.
     */
    final String marketPackage = "com.android.vending";

    @Override
    public void onBackPressed(){
        // Pops a fragment off the back stack first; the screen closes only when no fragment
        // entries remain.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();

        }
    }

    @Override
    public void onClick(View v) {
        Intent marketIntent;
        switch(v.getId()){
            case R.id.vpn_about_score: {
                // 评分
                String address = prefs.getString("score_store_address", "market://details?id=cc.rocket.kylingp");
                // The store address comes from the "score_store_address" preference and falls back
                // to a built-in market URI when that preference was never saved.
                marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(address));
                marketIntent.setPackage(marketPackage);
                final PackageManager packageManager = getPackageManager();
                // resolveActivity returns null when the store package is not installed or cannot
                // handle the URI. Starting the intent then would throw, so a hint dialog is shown
                // instead.
                if (marketIntent.resolveActivity(packageManager) != null) {
                    startActivity(marketIntent);
                } else {
                    DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_about_google_play_hint);
                }

                break;
            }
            case R.id.vpn_about_download_address:
                if(registered) {
                    // 复制下载地址
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip;
                    // Copies AppConfig.DOWNLOAD_URL to the clipboard as plain text labelled "copy
                    // address".
                    myClip = ClipData.newPlainText("copy address", AppConfig.DOWNLOAD_URL);
                    cmb.setPrimaryClip(myClip);
                    Toast.makeText(this, R.string.vpn_account_copy_address_hint, Toast.LENGTH_LONG).show();
                }
                else{
                    DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
            case R.id.vpn_about_contact_service:
                if(registered) {
                    // 复制客服邮箱
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip;
                    // The mailbox text is the "servicemail" preference from the same "account"
                    // file.
                    myClip = ClipData.newPlainText("copy mailbox", prefs.getString("servicemail",null));
                    cmb.setPrimaryClip(myClip);
                    Toast.makeText(this, R.string.vpn_account_copy_mailbox_hint, Toast.LENGTH_LONG).show();
                }
                else{
                    DialogFactory.showCustomDialog(this, R.string.vpn_hint, R.string.vpn_register_first);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpnabout);
        initToolbar();
        prefs = this.getSharedPreferences("account", MODE_PRIVATE);
        registered = prefs.getBoolean("user_registered",false);

        scoreItem = (CommonItem) findViewById(R.id.vpn_about_score);
        scoreItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        scoreItem.setSummaryImg(R.drawable.vpn_about_score);
        scoreItem.setSummaryText(R.string.vpn_about_score);
        scoreItem.setSummaryTextColor(getResources().getColor(R.color.black));
        scoreItem.setDetailImg(R.drawable.icon_triangle_arrow);
        scoreItem.setOnClickListener(this);

        downloadAddressItem = (CommonItem) findViewById(R.id.vpn_about_download_address);
        downloadAddressItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        downloadAddressItem.setSummaryImg(R.drawable.vpn_about_download_address);
        downloadAddressItem.setSummaryText(R.string.vpn_about_download_address);
        downloadAddressItem.setSummaryTextColor(getResources().getColor(R.color.black));
        downloadAddressItem.setDetailImg(R.drawable.icon_triangle_arrow);
        downloadAddressItem.setOnClickListener(this);

        contactServiceItem = (CommonItem) findViewById(R.id.vpn_about_contact_service);
        contactServiceItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        contactServiceItem.setSummaryImg(R.drawable.vpn_account_email);
        contactServiceItem.setSummaryText(R.string.vpn_about_contact_service);
        contactServiceItem.setSummaryTextColor(getResources().getColor(R.color.black));
        contactServiceItem.setDetailImg(R.drawable.icon_triangle_arrow);
        contactServiceItem.setOnClickListener(this);

        versionText = (TextView) findViewById(R.id.vpn_about_version);

        // 检测是否是Google渠道
        String channelName = AppConfig.getChannel(this);
        // Any channel name containing "google" counts as the Google channel, which changes only
        // how the version is shown below.
        boolean google = channelName.contains("google");
        boolean scoreOn = AppConfig.isScoreEnabled(this);
        View line = findViewById(R.id.about_line_score);

        // 如果评分开关没有打开，则去掉评分和底下线条
        if(!scoreOn) {
            scoreItem.setVisibility(View.GONE);
            line.setVisibility(View.GONE);

        }

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;

        try {
            // Looks up the version of AppConfig.PACKAGE_NAME. Google builds show it with a "v"
            // prefix, for example "v1.2", and other builds show plain "1.2".
            info = manager.getPackageInfo(AppConfig.PACKAGE_NAME, 0);
            if (google) {
                versionText.setText("v"+info.versionName);
            } else {
                versionText.setText(info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 标题栏
        ImageButton mBack = (ImageButton) findViewById(R.id.vpn_toolbar_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnAbout.this.onBackPressed();
            }
        });
        TextView mTitle = (TextView)findViewById(R.id.vpn_toolbar_title);
        mTitle.setText(R.string.vpn_about);

    }

}
