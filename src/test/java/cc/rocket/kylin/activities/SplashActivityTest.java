/*
 * Starts SplashActivity in three situations: a fresh install, where it shows a guide pager whose
 * start button opens MainActivity and clears the first-run flag; an install whose flag is already
 * cleared, where it starts MainActivity at once; and a return from the app settings page opened
 * through the permission dialog, where the guide is built anew at its first page.
 */
package cc.rocket.kylin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.DialogFactory;

/** The launcher: first-run guide into MainActivity, later runs straight through. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * The guide pager is taken as the first child of the content view, so this depends on the
	 * splash using the pager as its whole content.
	 */
	private static ViewPager guide(SplashActivity splash) {
		return (ViewPager) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void firstRunShowsGuideWhoseStartButtonOpensMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// On a first run nothing is started until the start button is tapped.
		assertNull(shadowOf(splash).getNextStartedActivity());
		ViewPager pager = guide(splash);
		// The pager jumps to its last page without animation, where a user would reach the start
		// button.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		splash.findViewById(R.id.guide_start_btn).performClick();

		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The key uses the same AppConfig suffix as the activity, and the default true means a
		// false result can only come from the value the activity wrote.
		assertFalse(splash.getSharedPreferences("account", 0)
				.getBoolean("isFirstIn" + AppConfig.getFirstInKeySuffix(splash), true));
	}

	@Test
	public void laterRunGoesStraightToMain() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
		SplashActivity splash = controller.get();
		// The flag is written before setup because the activity reads it while being created;
		// going through the application puts it in the same preferences the activity opens.
		splash.getApplication().getSharedPreferences("account", 0).edit()
				.putBoolean("isFirstIn" + AppConfig.getFirstInKeySuffix(splash.getApplication()), false).commit();
		controller.setup();

		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** A plain resume keeps the guide page; back from the permission prompt's settings page it checks again. */
	@Test
	public void backFromPermissionSettingsChecksAgain() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		ViewPager pager = guide(splash);
		// Moving off page 0 lets the test tell a kept pager from a rebuilt one.
		pager.setCurrentItem(1, false);
		controller.pause().resume();
		assertSame(pager, guide(splash));

		DialogFactory.showPermissionDialog(splash);
		// The dialog's single button starts the app details settings page; the resume after it
		// makes the splash check again, reset permissionSettingsOpened and put in a new guide.
		ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_one_btn).performClick();
		Intent settings = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		controller.pause().resume();

		assertFalse(SplashActivity.permissionSettingsOpened);
		assertNotSame(pager, guide(splash));
		assertEquals(0, guide(splash).getCurrentItem());
	}
}
