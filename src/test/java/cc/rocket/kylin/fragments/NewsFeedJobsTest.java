/*
 * Drives MainActivity's news tab against a BackendServer on which each test registers the same
 * user. The tests cover cache-then-network loading, paging by drag, item taps gated on a VPN
 * connection, the unread badge, first-visit guides, the hot-keyword dialog, picture loading
 * through Glide, and a failed refresh. startMain keeps the activity controller in a static field,
 * so stopMain can destroy it after the first list load has landed. Teardown then undoes
 * connected(), clears the current profile and stops the server. Touches are synthesized as
 * MotionEvents, and view fields that have no getter are read by reflection.
 */
package cc.rocket.kylin.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.MainActivity;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.content.ImageViewActivity;
import cc.rocket.kylin.VpnProfile;
import cc.rocket.kylin.core.VpnManager;
import cc.rocket.kylin.core.VpnStatus;
import cc.rocket.kylin.database.ContentDetailStore;
import cc.rocket.kylin.glide.OkHttpModelLoader;
import cc.rocket.kylin.model.ContentDetail;
import cc.rocket.kylin.views.GuideLinearLayout;
import server.BackendServer;

/** The news tab (page 2 of MainActivity), each job driven from the screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedJobsTest {

	private BackendServer server;
	private Context context;
	private SharedPreferences account;

	/**
	 * Set by startMain and cleared by stopMain. Both are static, so the controller is held in a
	 * static field too.
	 */
	private static ActivityController<MainActivity> running;

	/** MainActivity as the launcher reaches it, with the connect tab's services bound for real. */
	public static MainActivity startMain(Context context) {
		running = Robolectric.buildActivity(MainActivity.class).setup();
		return running.get();
	}

	/**
	 * Destroys the started MainActivity, so its fragments leave the VPN state listeners, once the
	 * news tab's first load has landed (its answer would otherwise reach a destroyed fragment).
	 */
	public static void stopMain() throws Exception {
		if (running != null) {
			// The waitFor result is ignored, so teardown proceeds even if the list never loaded.
			Backend.waitFor(() -> list(running.get()).getAdapter() != null);
			running.pause().stop().destroy();
			running = null;
		}
	}

	@Before
	public void start() throws Exception {
		server = Backend.start();
		// The user exists on the server before the app starts. firstfocuswebnavi false makes the
		// app open on the connect tab, unlike the first-visit test.
		Backend.post(AppConfig.serverUrl, "register", "", "username", "fay", "password", "pw");
		context = RuntimeEnvironment.getApplication();
		account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		account.edit().putBoolean("user_registered", true).putString("username", "fay")
				.putBoolean("firstfocuswebnavi", false).commit();
	}

	@After
	public void stop() throws Exception {
		AppConfig.stoppedByUser = true; // a stop of the user's own: the connect tab's stop watcher stays quiet
		// Resets VpnStatus to not connected, undoing connected() from tests that used it. The flag
		// is cleared after stopMain so it does not carry into the next test.
		VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
		stopMain();
		AppConfig.stoppedByUser = false;
		VpnManager.setCurrentProfile(null);
		server.stop();
	}

	private static ContentDetail item(int id, String title, String time) {
		ContentDetail info = new ContentDetail();
		// An item with id 0 gets type 0 and any other id gets type 1. The cached lists put an id-0
		// item first, so titles are read from row 1 on.
		info.type = id == 0 ? 0 : 1;
		info.id = id;
		info.title = title;
		info.publishTime = time;
		return info;
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.content_pullablelistview);
	}

	private static String title(ListView list, int row) {
		return ((ContentDetail) list.getAdapter().getItem(row)).title;
	}

	/**
	 * True only when the adapter holds exactly rows items, so a partial page does not count.
	 */
	private static boolean loaded(ListView list, int rows) throws Exception {
		return Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	/**
	 * Same gesture shape as a pull: a DOWN, ten even MOVEs from fromY to toY, then an UP, 1 ms
	 * apart at x=100.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * Scans only the decor view's direct children; null means no guide is showing.
	 */
	private static GuideLinearLayout guide(MainActivity main) {
		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof GuideLinearLayout) {
				return (GuideLinearLayout) decor.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Sends only a DOWN at (10,10); the guides are expected to move on from that event alone.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** A connected VPN as the connect tab sees it: a current profile and the connected state. */
	private void connected() {
		// Sets a current profile named Tokyo and the connected level directly, without starting
		// any service.
		VpnProfile profile = new VpnProfile();
		profile.name = "Tokyo";
		VpnManager.setCurrentProfile(profile);
		VpnStatus.updateState("CONNECTED", "", 0, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);
	}

	@Test
	public void listShowsTheCacheThenThePageTheServerSends() throws Exception {
		// The cache holds two rows. While the server's answers are held back, row 1 must show the
		// cached title. Afterwards the server's first page of 11 rows must replace it, both in the
		// list and in the store.
		new ContentDetailStore(context).replaceAllContentDetails(new ArrayList<>(Arrays.asList(
				item(0, null, null), item(99, "cached", "2000-01-02 00:00:00"))));
		MainActivity main;
		synchronized (server) { // holds the stand-in's answers
			main = startMain(context);
			assertEquals("cached", title(list(main), 1));
		}
		assertTrue(loaded(list(main), 11));
		assertEquals("Faster routes to Tokyo", title(list(main), 1));
		ArrayList<ContentDetail> stored = new ContentDetailStore(context).loadContentDetails();
		assertEquals(11, stored.size());
		assertEquals("Faster routes to Tokyo", stored.get(1).title);
	}

	@Test
	public void aListAnswerThatLandsAfterTheTabIsGoneIsDropped() throws Exception {
		// Clearing the hint flag first lets the test see it set to "1" by the answer that arrives
		// after the host activity is destroyed.
		AppConfig.contentHintDisplay = null;
		synchronized (server) { // holds the stand-in's answer until the tab's activity is gone
			ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
			host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewsFeedFragment()).commitNow();
			host.pause().stop().destroy();
		}
		assertTrue(Backend.waitFor(() -> "1".equals(AppConfig.contentHintDisplay))); // read, and no crash
	}

	@Test
	public void pullingUpLoadsTheNextPageAndPullingDownReloadsTheFirst() throws Exception {
		MainActivity main = startMain(context);
		ListView list = list(main);
		assertTrue(loaded(list, 11));
		View layout = main.findViewById(R.id.content_pullablelist_layout);
		// setSelection plus an idle looper puts the list at its end before the upward drag. The
		// next page grows the list from 11 to 15 rows, the last titled "Tip 8". Back at the top, a
		// downward drag reloads the first page of 11.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		drag(layout, 400, 100);
		assertTrue(loaded(list, 15));
		assertEquals("Tip 8", title(list, 14));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(layout, 100, 400);
		assertTrue(loaded(list, 11));
	}

	@Test
	public void tappingAnItemAsksForTheVpnFirstThenOpensItsPageOrPicture() throws Exception {
		MainActivity main = startMain(context);
		ListView list = list(main);
		assertTrue(loaded(list, 11));
		main.findViewById(R.id.maintab_webnavi).performClick();
		// While not connected, tapping row 1 must show the connect-first dialog. Its button must
		// switch the pager to page 0.
		list.performItemClick(null, 1, 1);
		TextView hint = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(context.getString(R.string.first_connect_vpn), hint.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_btn).performClick();
		assertEquals(0, ((MainViewPager) main.findViewById(R.id.maintab_viewpager)).getCurrentItem());

		connected();
		list.performItemClick(null, 1, 1);
		// Once connected, row 1 must open the page for news 6 as a VIEW intent, and row 2 must
		// open ImageViewActivity with the picture URL for news 5. The server must then count one
		// play for each.
		assertEquals(AppConfig.serverUrl + "page?news=6", started(main, Intent.ACTION_VIEW).getDataString());
		list.performItemClick(null, 2, 2);
		assertEquals(AppConfig.serverUrl + "pic?news=5", started(main, null).getStringExtra("picurl"));
		assertTrue(Backend.waitFor(() -> plays(6) == 1 && plays(5) == 1));
	}

	/** The last started intent with this action (null: the one that opens ImageViewActivity). */
	private static Intent started(MainActivity main, String action) {
		// Drains every started activity and keeps the last match. With a null action the match is
		// the ImageViewActivity intent; otherwise it is any intent with that action.
		Intent found = null;
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) {
			boolean image = i.getComponent() != null && i.getComponent().getClassName().equals(ImageViewActivity.class.getName());
			found = action == null ? (image ? i : found) : action.equals(i.getAction()) ? i : found;
		}
		return found;
	}

	/**
	 * Reads playtimes from the first page: contents row 1 for id 6, row 2 for any other id. It
	 * returns -1 on any failure so the caller's waitFor keeps polling.
	 */
	private int plays(int id) {
		try {
			JSONObject first = Backend.post(AppConfig.serverUrl, "getNewsList", "fay", "page", 1)
					.getJSONArray("contents").getJSONObject(id == 6 ? 1 : 2);
			return first.getInt("playtimes");
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void newerItemsBadgeTheNewsTabUntilItIsShown() throws Exception {
		new ContentDetailStore(context).replaceAllContentDetails(new ArrayList<>(Arrays.asList(
				item(0, null, null), item(99, "cached", "2000-01-02 00:00:00"))));
		MainActivity main = startMain(context);
		View tab = main.findViewById(R.id.maintab_webnavi);
		// The badge state is read by reflection. Clicking the tab must hide the badge.
		assertTrue(Backend.waitFor(() -> ReflectionHelpers.<Boolean>getField(tab, "badgeVisible")));
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(tab, "badgeCount")); // 10 new: a dot
		tab.performClick();
		assertFalse(ReflectionHelpers.<Boolean>getField(tab, "badgeVisible"));
	}

	@Test
	public void firstVisitShowsTheTabGuideThenTheSearchGuideAndNeverAgain() throws Exception {
		// firstfocuswebnavi is removed, so this start counts as the first. The isshowwebguide and
		// isshowgoogleguide flags must be saved as each guide appears.
		account.edit().remove("firstfocuswebnavi").commit(); // first start opens the news tab
		MainActivity main = startMain(context);
		GuideLinearLayout web = guide(main);
		assertNotNull(web);
		assertTrue(account.getBoolean("isshowwebguide", false));
		tap(web);
		GuideLinearLayout google = guide(main);
		assertTrue(google != null && google != web);
		assertTrue(account.getBoolean("isshowgoogleguide", false));
		assertTrue(Backend.waitFor(() -> list(main).getChildCount() > 0));
		View input = list(main).getChildAt(0).findViewById(R.id.news_search_input);
		int[] at = new int[2];
		input.getLocationInWindow(at);
		// The search guide's highlight must contain the input's window rectangle, built from
		// getLocationInWindow plus its width and height. The message prints both on failure.
		RectF hole = ReflectionHelpers.getField(google, "highlight");
		assertTrue(hole + " holds " + Arrays.toString(at), hole.contains(at[0], at[1], at[0] + input.getWidth(), at[1] + input.getHeight()));
		tap(google);
		assertNull(guide(main));
		// Leaving the tab and coming back must show no guide, because both flags are already
		// saved.
		main.findViewById(R.id.maintab_connect).performClick();
		main.findViewById(R.id.maintab_webnavi).performClick();
		assertNull(guide(main));
	}

	@Test
	public void hotKeywordHintsTheSearchAndItsDialogShowsOncePerFiveMinutes() throws Exception {
		connected();
		MainActivity main = startMain(context);
		ListView list = list(main);
		assertTrue(loaded(list, 11));
		// Connected, showing the news tab must bring up the hot-keyword dialog. The keyword must
		// be saved in googletodayhot and used as the search hint, and vpntmp's hottime must be
		// set.
		main.findViewById(R.id.maintab_webnavi).performClick();
		assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alertrichdialog_title) != null));
		assertEquals("Today's hot", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertrichdialog_title))
				.getText().toString());
		assertEquals("Faster routes to Tokyo", account.getString("googletodayhot", null));
		EditText search = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.news_search_input);
		assertEquals("今日热搜：Faster routes to Tokyo", search.getHint().toString());
		assertTrue(context.getSharedPreferences("vpntmp", Context.MODE_PRIVATE).getLong("hottime", 0) > 0);

		// With the saved keyword removed, showing the tab again soon after must not store it
		// again. The sleep and looper idle let any delayed work run before the key is checked.
		account.edit().remove("googletodayhot").commit();
		main.findViewById(R.id.maintab_connect).performClick();
		main.findViewById(R.id.maintab_webnavi).performClick();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(account.contains("googletodayhot"));
	}

	@Test
	public void zoomedPictureLoadsFromTheServerThroughTheOkHttpModule() throws Exception {
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, new Intent(context, ImageViewActivity.class)
				.putExtra("picurl", AppConfig.serverUrl + "pic?news=5")).setup().get();
		// Glide's stream loader for GlideUrl must be the app's OkHttpModelLoader. The picture must
		// then load, and a tap on it must finish the activity.
		assertTrue(Glide.buildStreamModelLoader(GlideUrl.class, image) instanceof OkHttpModelLoader);
		ImageView view = (ImageView) image.findViewById(R.id.news_image);
		assertTrue(Backend.waitFor(() -> view.getDrawable() != null));
		view.performClick();
		assertTrue(image.isFinishing());
	}

	@Test
	public void aFailedRefreshClosesTheSpinnerAndKeepsTheList() throws Exception {
		MainActivity main = startMain(context);
		ListView list = list(main);
		assertTrue(loaded(list, 11));
		AppConfig.serverUrl += "gone/"; // the stand-in answers 404
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.content_pullablelist_layout);
		// The layout's second child is the refresh spinner. The drag shows it, and the failed
		// refresh must hide it while the list keeps its 11 rows.
		View spinner = layout.getChildAt(1);
		drag(layout, 100, 400);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(Backend.waitFor(() -> spinner.getVisibility() == View.GONE));
		assertEquals(11, list.getAdapter().getCount());
	}
}
