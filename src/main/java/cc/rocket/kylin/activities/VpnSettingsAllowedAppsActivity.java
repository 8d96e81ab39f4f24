/*
 * Builds a checkable list of every installed app except this one, sorted by label; each row's
 * check is read from the saved package set and written straight back to it. Row positions in the
 * ListView match indexes in apps, and that is how a click finds its package name.
 */
package cc.rocket.kylin.activities;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cc.rocket.kylin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-app VPN filter. Lists the installed apps; the checked ones are kept in prefs "AllowedApps"
 * under "apps", which ConnectFragment adds to the profile's package list beside the server's
 * disallowed apps, so they bypass the VPN from the next connection on.
 */
public class VpnSettingsAllowedAppsActivity extends VpnStatusActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_allowed_apps);
		initToolbar();
		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_setting_allowed_apps_title);

		final SharedPreferences prefs = getSharedPreferences("AllowedApps", MODE_PRIVATE);
		// Copied because the set SharedPreferences returns must not be modified; the copy is the
		// working state for every click.
		final Set<String> chosen = new HashSet<String>(prefs.getStringSet("apps", new HashSet<String>()));
		PackageManager pm = getPackageManager();
		final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			// This app is left out, so it can never be put on its own list.
			if (!app.packageName.equals(getPackageName())) {
				apps.add(app);
			}
		}
		// Sorting happens before the labels are built, so labels and apps share indexes; any
		// change that adds or filters rows must keep both lists in step.
		Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
		List<String> labels = new ArrayList<String>();
		for (ApplicationInfo app : apps) {
			labels.add(app.loadLabel(pm).toString());
		}

		final ListView list = (ListView) findViewById(R.id.allowed_apps_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		for (int i = 0; i < apps.size(); i++) {
			list.setItemChecked(i, chosen.contains(apps.get(i).packageName));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pkg = apps.get(position).packageName;
				if (list.isItemChecked(position)) {
					chosen.add(pkg);
				} else {
					chosen.remove(pkg);
				}
				// A fresh copy is stored each time, never the working set itself; apply() saves
				// without blocking the click.
				prefs.edit().putStringSet("apps", new HashSet<String>(chosen)).apply();
			}
		});
	}
}
