/*
 * Builds MainActivity with Robolectric against a backend server started before each test, checking
 * the order of the pages its pager holds, how the radio tabs move the pager, and which page a
 * start opens on. Every activity built through main() is recorded and torn down in stop before the
 * server stops, so none outlives its test.
 */
package cc.rocket.kylin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.fragments.AccountFragment;
import cc.rocket.kylin.fragments.ConnectFragment;
import cc.rocket.kylin.fragments.Maintab_recharge;
import cc.rocket.kylin.fragments.NewsFeedFragment;
import server.BackendServer;

/** The main screen: four tabs over the pager, and the start-up checks against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private BackendServer server;
	/**
	 * Every controller built by main() in this test, kept so stop can destroy each one, not just
	 * the last.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = Backend.start();
	}

	/** Destroyed after the test, so the connect tab leaves VpnStatus (a process-wide bus) alone. */
	private MainActivity main() {
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		return started.get(started.size() - 1).get();
	}

	@After
	public void stop() {
		// Each activity goes through pause, stop and destroy before the server is shut down.
		started.forEach(controller -> controller.pause().stop().destroy());
		server.stop();
	}

	@Test
	public void startsWithFourTabsThatSwitchPages() throws Exception {
		MainActivity main = main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.maintab_viewpager);
		List<Class<?>> pages = new ArrayList<>();
		// The fragment manager may also list fragments that aren't the app's own, so only classes
		// in the app's package are kept, in the manager's order.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment.getClass().getName().startsWith("cc.rocket.kylin")) {
				pages.add(fragment.getClass());
			}
		}
		assertEquals(List.of(ConnectFragment.class, Maintab_recharge.class, NewsFeedFragment.class, AccountFragment.class), pages);

		int[] tabs = { R.id.maintab_connect, R.id.maintab_recharge, R.id.maintab_webnavi, R.id.maintab_account };
		// Tabs are tapped out of order, 3, 0, 2, 1, so each move starts from a different page and
		// a tab that only works from its neighbour would fail.
		for (int page : new int[] { 3, 0, 2, 1 }) {
			main.findViewById(tabs[page]).performClick();
			assertEquals(page, pager.getCurrentItem());
			assertTrue(((RadioButton) main.findViewById(tabs[page])).isChecked());
		}

		// initAccessChecks: the session answer lands in the prefs the screens read
		SharedPreferences account = main.getSharedPreferences("account", 0);
		// The session answer arrives asynchronously; waitFor's result is asserted so a session_id
		// that never arrives fails the test.
		assertTrue(Backend.waitFor(() -> account.contains("session_id")));
	}

	/** The first start opens on the news page once; later starts open on the connect page. */
	@Test
	public void firstStartFocusesNewsOnce() {
		MainActivity first = main();
		// Fresh preferences make the first build open on page 2, the news tab, and clear
		// firstfocuswebnavi; the second build reads that flag and opens on page 0.
		assertEquals(2, ((ViewPager) first.findViewById(R.id.maintab_viewpager)).getCurrentItem());
		assertTrue(((RadioButton) first.findViewById(R.id.maintab_webnavi)).isChecked());
		assertFalse(first.getSharedPreferences("account", 0).getBoolean("firstfocuswebnavi", true));

		MainActivity later = main();
		assertEquals(0, ((ViewPager) later.findViewById(R.id.maintab_viewpager)).getCurrentItem());
	}
}
