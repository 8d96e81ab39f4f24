/*
 * Decides, once per launch and again after a return from the permission settings page, whether to
 * show the two guide pages in a ViewPager or to forward to MainActivity and close. The first-run
 * flag lives in prefs "account" under a key built with AppConfig.getFirstInKeySuffix, and it reads
 * true when absent, so a fresh install sees the guide.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. On the first run it shows the guide pages, whose last page starts MainActivity and
 * marks the run done (GuidePagerAdapter); later runs go straight to MainActivity.
 */
public class SplashActivity extends Activity {
	// Set by DialogFactory.showPermissionDialog when the user is sent to the settings page.
	public static boolean permissionSettingsOpened = false;

	private void start() {
		String firstInKey = "isFirstIn" + AppConfig.getFirstInKeySuffix(this);
		if (getSharedPreferences("account", 0).getBoolean(firstInKey, true)) {
			List<View> pages = new ArrayList<View>();
			pages.add(getLayoutInflater().inflate(R.layout.guide_page_one, null));
			pages.add(getLayoutInflater().inflate(R.layout.guide_page_last, null));
			ViewPager pager = new ViewPager(this);
			pager.setAdapter(new GuidePagerAdapter(pages, this));
			setContentView(pager);
		} else {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the settings page the permission prompt opened: check again.
		if (permissionSettingsOpened) {
			// Cleared before start() so that a later resume, without another trip to settings,
			// does not rebuild the screen.
			permissionSettingsOpened = false;
			start();
		}
	}
}
