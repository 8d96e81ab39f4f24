/*
 * Runs the home screen, a four-page pager whose bottom radio-button tabs stay in step with the
 * page shown in both directions. onCreate resizes the tab icons and then calls initViews,
 * setupPageListener and initAccessChecks. initAccessChecks starts the connection notifier and
 * refreshes the session only when AppConfig reports ready. onClick moves the pager when a tab is
 * tapped, and the page listener checks the matching tab when the user swipes. Results for request
 * code 1 go to WebPayBridge and then show the recharge page, and onResume shows or hides the
 * recharge tab from the AccountState and AppConfig flags.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import cc.rocket.kylin.R;
import cc.rocket.kylin.WebPayBridge;
import cc.rocket.kylin.access.AccountState;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ConnectNotifier;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.access.SessionHelper;
import cc.rocket.kylin.activities.adapter.MainPagerAdapter;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.activities.feedback.FeedbackClient;
import cc.rocket.kylin.core.StatusBarHelper;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.fragments.Maintab_recharge;
import cc.rocket.kylin.fragments.RechargeWebFragment;
import cc.rocket.kylin.views.BadgeRadioButton;
import cc.rocket.kylin.views.DialogFactory;

/**
 * 应用首页、主界面
 */

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Pages 0 to 3 are the connect, recharge, web navigation and account tabs; onClick,
	 * onPageSelected, onActivityResult and the first-launch jump in onCreate all rely on this
	 * order.
	 */
	private MainViewPager viewPager;
	
	// 底部tab
	private RadioButton connectButton;
	private RadioButton rechargeButton;
	private RadioButton accountButton;
	/**
	 * The same view as rechargeButton, since both are looked up by R.id.maintab_recharge; onCreate
	 * uses it to resize the icon before initViews assigns rechargeButton.
	 */
	private BadgeRadioButton rechargeBadgeButton;
	
	// 当前Activity实例
	public static Activity currentActivity = null;
	
	// 初始化检测
	private void initAccessChecks() {
		new VpnStatus();
		// When AppConfig is not ready, the method returns here, so there is no notifier, no
		// session or account refresh and no feedback fetch.
		if (!AppConfig.isReady(this)) {
			return;
		}
		
		AppConfig.prepare(this);
		
		// The notifier is started and refreshed once straight away; the local reference is not
		// kept.
		ConnectNotifier checker = new ConnectNotifier(this);
		checker.start();
		checker.refresh();
		
		// The session is refreshed before the account, each through its own SessionHelper
		// instance.
		new SessionHelper(this).refreshSession();
		new SessionHelper(this).refreshAccount();
		
		// 拉取反馈信息
		SharedPreferences account = this.getSharedPreferences("account", MODE_PRIVATE);
		// Feedback ids are fetched only when the "account" preferences mark the user as
		// registered; a missing key counts as not registered.
		boolean registered = account.getBoolean("user_registered", false);
		if (registered) {
			FeedbackClient feedbackClient = new FeedbackClient(this);
			feedbackClient.fetchUnreadFeedbackIds();
		}
	}
	
	// 设置页面切换时带动tab变化
	private void setupPageListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				// The web navigation tab has no field, so it is looked up on every selection; any
				// position outside 0 to 3 leaves the tabs unchanged.
				switch (position) {
					case 0:
						connectButton.setChecked(true);
						break;
					case 1:
						rechargeButton.setChecked(true);
						break;
					case 2:
						((RadioButton) findViewById(R.id.maintab_webnavi)).setChecked(true);
						break;
					case 3:
						accountButton.setChecked(true);
						break;
					default:
						break;
				}
			}
		});
	}
	
	public void initViews() {
		viewPager = findViewById(R.id.maintab_viewpager);
		
		// tab初始化
		connectButton = findViewById(R.id.maintab_connect);
		connectButton.setOnClickListener(this);
		rechargeButton = findViewById(R.id.maintab_recharge);
		rechargeButton.setOnClickListener(this);
		accountButton = findViewById(R.id.maintab_account);
		accountButton.setOnClickListener(this);
		findViewById(R.id.maintab_webnavi).setOnClickListener(this);
		
		// 内容初始化
		MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		// With four pages, a limit of 4 keeps every page created, so switching tabs does not
		// rebuild any page.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After the result goes to the bridge, the web recharge mode takes priority over the
		// native one and the recharge page (1) is shown without animation; if neither mode is
		// enabled, only the bridge call happens.
		if (requestCode == 1) {
			WebPayBridge.onPayPalResult(resultCode, data);
			if (AccountState.isWebRechargeEnabled()) {
				if (RechargeWebFragment.instance != null) {
					RechargeWebFragment.instance.reloadRecharge();
				}
				viewPager.setCurrentItem(1, false);
			}
			else if (AccountState.isNativeRechargeEnabled()) {
				if (Maintab_recharge.instance != null) {
					// The native page is only flagged for reload, while the web page reloads at
					// once.
					Maintab_recharge.setNeedsReload(true);
				}
				viewPager.setCurrentItem(1, false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.maintab_connect:
				viewPager.setCurrentItem(0, false);
				break;
			case R.id.maintab_recharge:
				// With no payment method available, the pager stays where it is and a dialog opens
				// on currentActivity instead.
				if (AppConfig.payMethodAvailable) {
					viewPager.setCurrentItem(1, false);
				} else {
					DialogFactory.showCustomDialog(currentActivity, R.string.vpn_hint, R.string.vpn_nopaymethod_title);
				}
				break;
			case R.id.maintab_webnavi:
				viewPager.setCurrentItem(2, false);
				break;
			case R.id.maintab_account:
				viewPager.setCurrentItem(3, false);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintab);
		StatusBarHelper.setStatusBar(this, 0);
		
		// 底部tab初始化
		RadioButton connect = findViewById(R.id.maintab_connect);
		rechargeBadgeButton = findViewById(R.id.maintab_recharge);
		RadioButton account = findViewById(R.id.maintab_account);
		
		// Index 1 of getCompoundDrawables is the top drawable. Each tab's top icon is squared to
		// the dimension value and set back as its only drawable, so every tab layout needs a top
		// icon.
		Drawable[] connectIcon = connect.getCompoundDrawables();
		Drawable[] accountIcon = account.getCompoundDrawables();
		Drawable[] rechargeIcon = rechargeBadgeButton.getCompoundDrawables();
		int iconWidth = (int) (getResources().getDimension(R.dimen.vpn_radiobutton_icon));
		connectIcon[1].setBounds(0, 0, iconWidth, iconWidth);
		accountIcon[1].setBounds(0, 0, iconWidth, iconWidth);
		rechargeIcon[1].setBounds(0, 0, iconWidth, iconWidth);
		connect.setCompoundDrawables(null, connectIcon[1], null, null);
		account.setCompoundDrawables(null, accountIcon[1], null, null);
		rechargeBadgeButton.setCompoundDrawables(null, rechargeIcon[1], null, null);
		
		// initViews must run first, because setupPageListener attaches to the viewPager that it
		// assigns.
		initViews();
		setupPageListener();
		initAccessChecks();
		
		// Set after setup is complete; onClick passes it to the no-payment-method dialog.
		currentActivity = this;
		
		// 界面初始化完成后再切换到第三页
		SharedPreferences prefs = this.getSharedPreferences("account", MODE_PRIVATE);
		boolean firstStart = prefs.getBoolean("firstfocuswebnavi", true);
		if (firstStart) {
			// The page switch is posted so that it runs after the pager is laid out. The flag is
			// written as false straight away, so only the first launch opens on web navigation
			// (page 2).
			viewPager.post(() -> viewPager.setCurrentItem(2, false));
			getSharedPreferences("account", MODE_PRIVATE).edit().putBoolean("firstfocuswebnavi", false).apply();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the screen clears the shared error-report context and dismisses and
		// releases any global loading dialog.
		ErrorReporter.currentContext = null;
		if (AppConfig.loadingDialog != null) {
			AppConfig.loadingDialog.dismiss();
			AppConfig.loadingDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, so changes to the recharge flags take effect when the
		// user returns. The tab shows when either recharge mode is enabled and AppConfig does not
		// hide it.
		if ((AccountState.isNativeRechargeEnabled() || AccountState.isWebRechargeEnabled()) && !AppConfig.rechargeHidden) {
			rechargeButton.setVisibility(View.VISIBLE);
		} else {
			rechargeButton.setVisibility(View.GONE);
		}
	}
}
