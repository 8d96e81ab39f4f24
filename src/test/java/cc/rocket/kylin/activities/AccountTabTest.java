/*
 * Drives the account tab of the main activity that AccountHost builds, checking what the tab's
 * header shows from the account data the backend returns and which activity each header control or
 * row starts. Most tests tap a view through open, which hands back the started screen so its own
 * controls can be tapped in turn. Others change server state with Backend helpers and then cycle
 * controller through pause and resume so the tab fetches again. Global switches such as
 * AppConfig.rechargeHidden are set inside a test before the tab is redrawn.
 */
package cc.rocket.kylin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.activities.feedback.FeedbackListActivity;
import cc.rocket.kylin.views.DialogFactory;

/** The account tab and the screens its header and rows open. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest extends AccountHost {

	/**
	 * Index of the page the pager shows now; 1 is the recharge page, the second of the four tabs.
	 */
	private int page() {
		return ((MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem();
	}

	@Test
	public void tabShowsUsernameTrafficAndValidity() throws Exception {
		// The traffic text fills only once the account answer has arrived, so the test waits for
		// it before reading the username and the 1024MB quota the server reports for this account.
		Backend.waitFor(() -> text(main, R.id.tv_account_traffic).length() > 0);
		assertEquals("fay", text(main, R.id.vpn_account_username));
		assertEquals("1024MB", text(main, R.id.tv_account_traffic));

		// A payment gives the account a plan stop time; reading it straight from the server lets
		// the test compare its first ten characters with the end of the validity row.
		Backend.payPal(server, "fay");
		String stop = Backend.post(AppConfig.serverUrl, "getAccountInfo", "fay").getString("timeplanstoptime");
		// Pause then resume makes the tab ask for the account again, so it picks up the paid plan.
		controller.pause().resume();
		Backend.waitFor(() -> text(main, R.id.tv_account_traffic_date).endsWith(stop.substring(0, 10)));
		// The validity row is the label string followed directly by the date with no separator,
		// and after payment the traffic row shows fixed text instead of a megabyte count.
		assertEquals(main.getString(R.string.vpn_account_validity) + stop.substring(0, 10), text(main, R.id.tv_account_traffic_date));
		assertEquals("不限流量", text(main, R.id.tv_account_traffic));
	}

	@Test
	public void accountInfoThatLandsAfterTheTabIsGoneIsDropped() throws Exception {
		// The resume sends a fresh account request, and the activity is then destroyed while that
		// answer may still be on its way.
		controller.pause().resume();
		controller.pause().stop().destroy();
		// There is no assertion: the test passes if a full second goes by, long enough for the
		// answer to land on the destroyed tab, without anything being thrown.
		long end = System.currentTimeMillis() + 1000;
		Backend.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void buyButtonFollowsTheRechargeSwitches() throws Exception {
		// With recharge shown, the button has the buy label and switches the pager to the recharge
		// page instead of starting an activity.
		assertEquals(main.getString(R.string.vpn_account_buy), text(main, R.id.tv_account_renewal));
		main.findViewById(R.id.tv_account_renewal).performClick();
		assertEquals(1, page());

		// The switch is global state; the account tab is tapped and resumed so the button is
		// relabelled, and it now starts the security screen.
		AppConfig.rechargeHidden = true;
		main.findViewById(R.id.maintab_account).performClick();
		controller.pause().resume();
		assertEquals(main.getString(R.string.vpn_account_more), text(main, R.id.tv_account_renewal));
		open(main, R.id.tv_account_renewal, VpnAccSecurityActivity.class);
	}

	@Test
	public void headerControlsOpenTheirScreens() throws Exception {
		// Each open taps the view and expects the named activity to start; the screen it returns
		// is then tapped for its own entries.
		VpnAccActivity account = open(main, R.id.vpn_account_switch, VpnAccActivity.class);
		assertEquals(main.getString(R.string.vpn_account_account), text(account, R.id.actionbar_title));
		open(account, R.id.maintab_account_switch, VpnAccSwitchActivity.class);
		open(account, R.id.maintab_account_rechargerecord, VpnAccRechargeRecordActivity.class);

		// Tapping the username opens the password screen, which leads to change and find-password
		// screens.
		VpnAccPwdActivity password = open(main, R.id.vpn_account_username, VpnAccPwdActivity.class);
		assertEquals(main.getString(R.string.vpn_account_password), text(password, R.id.actionbar_title));
		open(password, R.id.account_changepwd, VpnAccPwdChgActivity.class);
		open(password, R.id.account_findpwd, VpnAccPwdFindActivity.class);

		// The traffic and validity rows each open their own detail screen, told apart by the
		// action bar title.
		assertEquals(main.getString(R.string.vpn_remain_traffic),
				text(open(main, R.id.tv_account_traffic, VpnAccRemainTrafficActivity.class), R.id.actionbar_title));
		assertEquals(main.getString(R.string.vpn_expired_date_title),
				text(open(main, R.id.tv_account_traffic_date, VpnAccExpiredDateActivity.class), R.id.actionbar_title));
	}

	@Test
	public void helpOpensTheFeedbackList() throws Exception {
		// The inner open returns the help screen, whose feedback entry must start the feedback
		// list.
		open(open(main, R.id.vpn_account_help, VpnHelpActivity.class), R.id.vpn_help_feedback, FeedbackListActivity.class);
	}

	@Test
	public void appFilterStoresTheChoiceWhereTheProfileReadsIt() throws Exception {
		// A second package is installed so the filter list contains a known row to tap.
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.browser";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(main.getPackageManager()).installPackage(other);
		// The filter screen is reached through the vpn_account_invitingfriends row.
		VpnSettingsAllowedAppsActivity filter = open(main, R.id.vpn_account_invitingfriends, VpnSettingsAllowedAppsActivity.class);
		ListView list = (ListView) filter.findViewById(R.id.allowed_apps_list);
		int row = -1;
		// Row order is not fixed, so the loop finds the package by name; row keeps the last match
		// and stays -1 if none.
		for (int i = 0; i < list.getCount(); i++) {
			row = "org.example.browser".equals(list.getItemAtPosition(i)) ? i : row;
		}
		// One tap stores a set holding just that package under apps in the AllowedApps
		// preferences.
		shadowOf(list).performItemClick(row);
		assertEquals(Collections.singleton("org.example.browser"),
				filter.getSharedPreferences("AllowedApps", Context.MODE_PRIVATE).getStringSet("apps", null));
	}

	@Test
	public void recordsShowTheHintForNoneThenThePaidOrders() throws Exception {
		// With no payments yet the list stays empty and the hint shows the zero-records text.
		VpnAccRechargeRecordActivity records = open(main, R.id.vpn_account_order, VpnAccRechargeRecordActivity.class);
		Backend.waitFor(() -> text(records, R.id.vpnrechargerecord_error_hint).length() > 0);
		assertEquals(main.getString(R.string.vpn_rechargerecordlist_zero), text(records, R.id.vpnrechargerecord_error_hint));

		// After one payment a freshly opened screen gets one record, and the row shows its plan
		// name.
		Backend.payPal(server, "fay");
		VpnAccRechargeRecordActivity paid = open(main, R.id.vpn_account_order, VpnAccRechargeRecordActivity.class);
		ListView list = (ListView) paid.findViewById(R.id.vpnrechargerecord_listview);
		// The adapter is set only once the answer arrives, so the count is read after that.
		Backend.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		assertEquals("VIP month", text(paid, R.id.vpnrechargerecord_planname));
	}

	@Test
	public void recordsThatFailShowTheRetryHintAndRetryOnATap() throws Exception {
		// The stored username names an account the server doesn't have, so the record request
		// fails and the hint shows the failure text.
		prefs.edit().putString("username", "nobody").commit();
		VpnAccRechargeRecordActivity records = open(main, R.id.vpn_account_order, VpnAccRechargeRecordActivity.class);
		String failed = main.getString(R.string.vpn_rechargerecordlist_failed);
		Backend.waitFor(() -> text(records, R.id.vpnrechargerecord_error_hint).equals(failed));
		assertEquals(failed, text(records, R.id.vpnrechargerecord_error_hint));

		// Registering that name makes the same request succeed; tapping the hint retries it, and
		// with no orders the hint changes to the zero text.
		Backend.post(AppConfig.serverUrl, "register", "", "username", "nobody", "password", "pw");
		records.findViewById(R.id.vpnrechargerecord_error_hint).performClick();
		String zero = main.getString(R.string.vpn_rechargerecordlist_zero);
		Backend.waitFor(() -> text(records, R.id.vpnrechargerecord_error_hint).equals(zero));
		assertEquals(zero, text(records, R.id.vpnrechargerecord_error_hint));
	}

	@Test
	public void aboutShowsTheVersionAndCopiesTheAddressAndTheServiceMail() throws Exception {
		// In the default channel the version shows bare and the score row is hidden.
		VpnAbout about = open(main, R.id.vpn_account_about, VpnAbout.class);
		assertEquals("1.0", text(about, R.id.vpn_about_version));
		assertEquals(View.GONE, about.findViewById(R.id.vpn_about_score).getVisibility());
		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each copy row puts its text on the clipboard and confirms with its own toast; the second
		// tap replaces the first clip.
		about.findViewById(R.id.vpn_about_download_address).performClick();
		assertEquals(AppConfig.DOWNLOAD_URL, clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals(main.getString(R.string.vpn_account_copy_address_hint), ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.vpn_about_contact_service).performClick();
		assertEquals("service@example.com", clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals(main.getString(R.string.vpn_account_copy_mailbox_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutInTheGoogleChannelOffersTheScoreRow() throws Exception {
		// Channel meta-data set on the app's own package info changes the About screen: the
		// version gets a v prefix and the score row shows a hint dialog when tapped.
		Bundle meta = new Bundle();
		meta.putString("channel", "googleplay");
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.metaData = meta;
		VpnAbout about = open(main, R.id.vpn_account_about, VpnAbout.class);
		assertEquals("v1.0", text(about, R.id.vpn_about_version));
		about.findViewById(R.id.vpn_about_score).performClick();
		assertDialog(R.string.vpn_about_google_play_hint);
	}

	@Test
	public void vipGuideReturnsToTheRechargeTab() throws Exception {
		// These button values make handleDialogButton start an activity for a result, which is
		// taken as the VIP guide intent.
		new DialogFactory().handleDialogButton(main, new JSONObject().put("dialog_button_type", 1)
				.put("dialog_button_url", "no").put("dialog_button_action", 5), null, 0);
		Intent guide = shadowOf(main).getNextStartedActivityForResult().intent;
		VipInfoActivity vip = Robolectric.buildActivity(VipInfoActivity.class, guide).setup().get();
		vip.findViewById(R.id.vip_info_recharge_btn).performClick();
		assertTrue(vip.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
		// Robolectric does not pass results between activities by itself, so the guide's result is
		// handed to main by hand; main then switches to page 1.
		shadowOf(main).receiveResult(guide, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
		assertEquals(1, page());
	}
}
