/*
 * Drives the account security screens from MainActivity's account tab and checks the results at
 * the server as well as in the stored preferences: email binding, password change and recovery,
 * account switching, the registration-failed screen, and first-run registration. Each test reaches
 * its screen through AccountHost.open, types into fields directly, clicks the confirm button, then
 * waits for the dialog, toast or finish that ends the flow. Server state is set or checked with
 * direct posts through Backend rather than through the app.
 */
package cc.rocket.kylin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.core.CryptoHelper;
import cc.rocket.kylin.views.CommonItem;

/** The security page and its screens, opened from the account tab; registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest extends AccountHost {

	/**
	 * Opens the security page from the account tab's security row.
	 */
	private VpnAccSecurityActivity security() {
		return open(main, R.id.vpn_account_security, VpnAccSecurityActivity.class);
	}

	/**
	 * Sets the text directly rather than simulating key presses.
	 */
	private static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/**
	 * Posts straight to the server and returns its result flag, used both to set up state and to
	 * check credentials.
	 */
	private static boolean ok(String endpoint, String user, Object... fields) throws Exception {
		return Backend.post(AppConfig.serverUrl, endpoint, user, fields).getBoolean("result");
	}

	@Test
	public void securityShowsWhetherAnEmailIsBound() throws Exception {
		// The bind-email row's detail text shows whether an address is bound.
		TextView status = ((CommonItem) security().findViewById(R.id.vpn_acc_security_bind_email)).getDetailTextView();
		String unbound = main.getString(R.string.vpn_acc_security_email_unbound);
		Backend.waitFor(() -> status.getText().toString().equals(unbound));
		assertEquals(unbound, status.getText().toString());

		// Binds an address at the server, bypassing the app; reopening the page must then show the
		// bound text.
		ok("bindemail", null, "username", "fay", "email", "fay@example.com");
		TextView bound = ((CommonItem) security().findViewById(R.id.vpn_acc_security_bind_email)).getDetailTextView();
		Backend.waitFor(() -> bound.getText().toString().equals(main.getString(R.string.vpn_acc_security_email_bound)));
		assertEquals(main.getString(R.string.vpn_acc_security_email_bound), bound.getText().toString());
	}

	@Test
	public void bindEmailBindsItAtTheServer() throws Exception {
		VpnAccMailActivity mail = open(security(), R.id.vpn_acc_security_bind_email, VpnAccMailActivity.class);
		type(mail, R.id.vpnaccbinmail_edittext, "fay@example.com");
		mail.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		assertDialog(R.string.vpn_account_bindmail_done);
		// After binding through the app, the server reports emailvalidate as "1" and the address
		// is kept locally.
		assertEquals("1", Backend.post(AppConfig.serverUrl, "getGeneral", "fay").getString("emailvalidate"));
		assertEquals("fay@example.com", prefs.getString("emailaddress", null));
	}

	@Test
	public void bindEmailRefusesAnEmptyOrMalformedOrTakenAddress() throws Exception {
		VpnAccMailActivity mail = open(security(), R.id.vpn_acc_security_bind_email, VpnAccMailActivity.class);
		// An empty field is refused before any request is made.
		mail.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		assertDialog(R.string.vpn_account_bindemail_warning);
		// An address without a dot in its domain is refused as malformed.
		type(mail, R.id.vpnaccbinmail_edittext, "fay@example");
		mail.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		assertDialog(R.string.vpn_account_bindemail_format);

		// A second account takes the address at the server, so binding it here must fail.
		ok("register", "", "username", "gus", "password", "pw");
		ok("bindemail", null, "username", "gus", "email", "gus@example.com");
		type(mail, R.id.vpnaccbinmail_edittext, "gus@example.com");
		mail.findViewById(R.id.vpnaccbindmail_btn_ok).performClick();
		// The server's own error message is shown in the dialog unchanged.
		Backend.waitFor(() -> "This address belongs to another account".equals(dialogText()));
		assertEquals("This address belongs to another account", dialogText());
	}

	@Test
	public void changePasswordChangesItAtTheServer() throws Exception {
		VpnAccPwdChgActivity change = open(security(), R.id.vpn_acc_security_change_pwd, VpnAccPwdChgActivity.class);
		type(change, R.id.account_pwd_chgpwd_ori, "pw");
		type(change, R.id.account_pwd_chgpwd_new, "new1");
		type(change, R.id.account_pwd_chgpwd_again, "new1");
		change.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		assertDialog(R.string.vpn_account_change_password_done);
		// The new password replaces the stored one.
		assertEquals("new1", prefs.getString("password", null));
		// Registering the existing user with the new password succeeds, which proves that the
		// server accepted the change.
		assertTrue(ok("register", "", "username", "fay", "password", "new1"));
	}

	@Test
	public void changePasswordRefusesEmptyFieldsAWrongOldPasswordAndAMismatch() throws Exception {
		VpnAccPwdChgActivity change = open(security(), R.id.vpn_acc_security_change_pwd, VpnAccPwdChgActivity.class);
		type(change, R.id.account_pwd_chgpwd_new, "new1");
		type(change, R.id.account_pwd_chgpwd_again, "new1");
		change.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		// An empty old password is refused first.
		assertDialog(R.string.vpn_account_input_password_hint);
		type(change, R.id.account_pwd_chgpwd_ori, "wrong");
		change.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		// A wrong old password is refused after the server checks it.
		assertDialog(R.string.vpn_account_change_password_ori_wrong);
		type(change, R.id.account_pwd_chgpwd_ori, "pw");
		type(change, R.id.account_pwd_chgpwd_again, "new2");
		change.findViewById(R.id.vpnaccpwd_chg_btn_ok).performClick();
		// Mismatched new passwords are refused, and in the next line the server still takes the
		// old password.
		assertDialog(R.string.vpn_account_change_password_not_equal);
		assertTrue(ok("register", "", "username", "fay", "password", "pw"));
	}

	@Test
	public void findPasswordSendsTheAddress() throws Exception {
		VpnAccPwdFindActivity find = open(security(), R.id.vpn_acc_security_find_pwd, VpnAccPwdFindActivity.class);
		type(find, R.id.vpnaccpwd_find_mail, "fay@example.com");
		find.findViewById(R.id.vpnaccpwd_find_btn_ok).performClick();
		assertDialog(R.string.vpn_account_find_done);
	}

	@Test
	public void switchAccountRegistersANewOneOrLogsInToAnother() throws Exception {
		VpnAccSwitchActivity change = open(security(), R.id.vpn_acc_security_switch_acc, VpnAccSwitchActivity.class);
		type(change, R.id.acc_switch_username, "gus");
		type(change, R.id.acc_switch_password, "pw2");
		change.findViewById(R.id.acc_switch_btn_ok).performClick();
		// The screen finishes on success, so that is the signal to check the toast and
		// preferences.
		Backend.waitFor(change::isFinishing);
		assertEquals(main.getString(R.string.acc_switch_done), ShadowToast.getTextOfLatestToast());
		assertEquals("gus", prefs.getString("username", null));
		// The new account now exists at the server with the password typed.
		assertTrue(ok("register", "", "username", "gus", "password", "pw2"));

		VpnAccSwitchActivity back = open(security(), R.id.vpn_acc_security_switch_acc, VpnAccSwitchActivity.class);
		type(back, R.id.acc_switch_username, "fay");
		type(back, R.id.acc_switch_password, "pw");
		back.findViewById(R.id.acc_switch_btn_ok).performClick();
		Backend.waitFor(back::isFinishing);
		// Switching back stores the first account's name and password again.
		assertEquals("fay", prefs.getString("username", null));
		assertEquals("pw", prefs.getString("password", null));
	}

	@Test
	public void switchAccountRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		VpnAccSwitchActivity change = open(security(), R.id.vpn_acc_security_switch_acc, VpnAccSwitchActivity.class);
		type(change, R.id.acc_switch_username, "fay");
		change.findViewById(R.id.acc_switch_btn_ok).performClick();
		// A missing password is refused before any request is made.
		assertDialog(R.string.acc_switch_empty);
		type(change, R.id.acc_switch_password, "bad");
		change.findViewById(R.id.acc_switch_btn_ok).performClick();
		// The server's wrong-password message is shown and the screen stays open.
		Backend.waitFor(() -> "Wrong password".equals(dialogText()));
		assertEquals("Wrong password", dialogText());
		assertFalse(change.isFinishing());
	}

	@Test
	public void registerFailedScreenShowsTheReasonAndSendsTheEmail() throws Exception {
		// Built directly with the error_message extra, the screen shows that text.
		VpnRegisterFailedActivity failed = Robolectric.buildActivity(VpnRegisterFailedActivity.class,
				new Intent(main, VpnRegisterFailedActivity.class).putExtra("error_message", "Registrations are closed")).setup().get();
		assertEquals("Registrations are closed", text(failed, R.id.register_failed_message));
		failed.findViewById(R.id.register_failed_btn_ok).performClick();
		// The email field goes through the same empty and format checks as binding, then a valid
		// address sends the request.
		assertDialog(R.string.vpn_account_bindemail_warning);
		type(failed, R.id.register_failed_email, "fay@");
		failed.findViewById(R.id.register_failed_btn_ok).performClick();
		assertDialog(R.string.vpn_account_bindemail_format);
		type(failed, R.id.register_failed_email, "fay@example.com");
		failed.findViewById(R.id.register_failed_btn_ok).performClick();
		assertDialog(R.string.vpn_register_email_do);
	}

	@Test
	public void firstRunRegistersANewAccountAtTheServerUrl() throws Exception {
		// Clearing the preferences makes initAccount treat this as a first run and register a new
		// account.
		prefs.edit().clear().commit();
		String base = AppConfig.serverUrl;
		List<Integer> answers = new ArrayList<>();
		// The handler runs on the main looper, so waitFor's idling delivers its messages.
		AppConfig.initAccount(main, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		});
		Backend.waitFor(() -> !answers.isEmpty());
		// What value 8 is the first answer that initAccount sends on this path.
		assertEquals(Integer.valueOf(8), answers.get(0));
		assertTrue(prefs.getBoolean("user_registered", false));
		// The generated name and password it stored work at the server.
		assertTrue(ok("register", "", "username", prefs.getString("username", null), "password", prefs.getString("password", null)));
		// session_id holds the server URL encrypted under AppConfig.key, and serverUrl itself is
		// unchanged.
		assertEquals(base, CryptoHelper.decrypt(AppConfig.key, prefs.getString("session_id", null)));
		assertEquals(base, AppConfig.serverUrl);
	}
}
