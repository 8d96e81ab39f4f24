/*
 * Base class that the account tests extend. Before each test it starts a BackendServer, creates a
 * test account there, presets the shared preferences as an app already registered to that account,
 * builds MainActivity, waits for the stored session_id and opens the account tab. After each test
 * it tears everything down. The static helpers open activities from clicks and read texts and
 * dialogs.
 */
package cc.rocket.kylin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import server.BackendServer;

/**
 * Shared setup of the account tests: the backend stand-in with the account fay/pw, the app
 * registered as fay after its first start, and MainActivity on its account tab.
 */
abstract class AccountHost {

	BackendServer server;
	ActivityController<MainActivity> controller;
	MainActivity main;
	SharedPreferences prefs;

	@Before
	public void openAccountTab() throws Exception {
		server = Backend.start();
		// The account must exist at the server before the app starts with its credentials.
		Backend.post(AppConfig.serverUrl, "register", "", "username", "fay", "password", "pw");
		Application app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE);
		// commit, not apply, so the values are written before MainActivity reads them.
		prefs.edit().putBoolean("user_registered", true).putBoolean("firstfocuswebnavi", false)
				.putString("username", "fay").putString("password", "pw").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The app writes session_id once its start-up exchange with the server is done; tests
		// begin only after that.
		Backend.waitFor(() -> prefs.contains("session_id"));
		main.findViewById(R.id.maintab_account).performClick();
	}

	@After
	public void stop() {
		// A test may already have destroyed the activity; destroying it twice is avoided.
		if (!main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		server.stop();
		// Resets a static flag so its value cannot leak into the next test.
		AppConfig.rechargeHidden = false;
	}

	/** Clicks the view and builds the activity that the click started, which must be a cls. */
	static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with both class names when the click started a different activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the latest dialog, or null. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs without the custom content view give null, as does having no dialog.
		TextView content = dialog == null ? null : (TextView) dialog.findViewById(R.id.customdialog_content);
		return content == null ? null : content.getText().toString().trim();
	}

	/** Waits for the latest dialog to show the string res. */
	static void assertDialog(int res) throws InterruptedException {
		String expected = RuntimeEnvironment.getApplication().getString(res);
		// Waits first, then asserts, so a timeout fails with the text actually shown.
		Backend.waitFor(() -> expected.equals(dialogText()));
		assertEquals(expected, dialogText());
	}
}
