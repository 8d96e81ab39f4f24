/*
 * Runs the feedback features from their own screens: the case list, the conversation screen, the
 * compose screen, the swipe-to-delete row, and the sync in FeedbackClient. Before each test a
 * backend server is started, an account is registered on it and marked as registered in the
 * account preferences, and a FeedbackStore is opened on the application context. newCase adds a
 * case both on the server and in that store so the two begin in step. Server answers arrive
 * asynchronously, so tests wait with Backend.waitFor and idle the main looper before reading
 * views; stop also calls NewsFeedJobsTest.stopMain for tests that started the main screen.
 */
package cc.rocket.kylin.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cc.rocket.kylin.Backend;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.VpnHelpActivity;
import cc.rocket.kylin.database.FeedbackStore;
import cc.rocket.kylin.fragments.NewsFeedJobsTest;
import cc.rocket.kylin.model.FeedbackCase;
import server.BackendServer;

/** The feedback jobs, each driven from its screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

	private BackendServer server;
	private Context context;
	/**
	 * The local case table the screens read; tests compare it with the server's own records.
	 */
	private FeedbackStore store;

	@Before
	public void start() throws Exception {
		server = Backend.start();
		Backend.post(AppConfig.serverUrl, "register", "", "username", "fay", "password", "pw");
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putBoolean("user_registered", true).putString("username", "fay").commit();
		store = new FeedbackStore(context);
	}

	@After
	public void stop() throws Exception {
		NewsFeedJobsTest.stopMain();
		server.stop();
	}

	/** A case opened on the server (unread: the service acknowledges it), mirrored in the store. */
	private int newCase(String message, int unread) throws Exception {
		// The server answers with the new case id and its creation time; the local record copies
		// both and uses the message as its title, which is what the list rows show.
		JSONObject r = Backend.post(AppConfig.serverUrl, "submitFeedback2", "fay", "message", message);
		FeedbackCase record = new FeedbackCase();
		record.setCaseId(r.getInt("caseid"));
		record.setCreateTime(r.getString("createtime"));
		record.setTitle(message);
		record.setUnread(unread);
		store.insertFeedback(record);
		return record.getCaseId();
	}

	/** The case list, opened from the help screen's feedback entry. */
	private FeedbackListActivity openList() {
		// The list is reached as a user reaches it, so it starts from the very intent the help
		// screen builds.
		VpnHelpActivity help = Robolectric.buildActivity(VpnHelpActivity.class).setup().get();
		help.findViewById(R.id.vpn_help_feedback).performClick();
		return Robolectric.buildActivity(FeedbackListActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
	}

	private static View row(Activity list, int i) {
		// Idling the main looper first lets posted adapter work lay out the rows; getChildAt then
		// returns the laid-out row at that position.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) list.findViewById(R.id.feedback_list)).getChildAt(i);
	}

	private static boolean badge(View row) {
		// Reads the badgeVisible field of the row's title view by reflection.
		return ReflectionHelpers.getField(row.findViewById(R.id.feedback_list_title), "badgeVisible");
	}

	/** Waits for the server's answer dialog (not the loading one) and taps its button. */
	private static void tapAnswer() throws Exception {
		// A loading dialog can be the latest one for a while; only the answer dialog has
		// customdialog_btn, so the wait holds until that one is latest and showing. Idling
		// afterwards runs the work the tap posts.
		assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_btn) != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when no dialog exists or the latest has no content view, so a loading dialog
		// reads as null instead of throwing.
		return d == null || d.findViewById(R.id.customdialog_content) == null ? null : text(d.getWindow().getDecorView(), R.id.customdialog_content);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void caseListShowsEachCaseWithABadgeOnlyWhenUnread() throws Exception {
		newCase("read one", 0);
		newCase("unread one", 1);
		FeedbackListActivity list = openList();
		// The first-inserted case is row 0; only the unread case carries the badge, and the date
		// column shows ten characters of the creation time.
		assertEquals("read one", text(row(list, 0), R.id.feedback_list_title));
		assertFalse(badge(row(list, 0)));
		assertEquals("unread one", text(row(list, 1), R.id.feedback_list_title));
		assertTrue(badge(row(list, 1)));
		assertEquals(10, text(row(list, 1), R.id.feedback_list_date).length());
	}

	@Test
	public void openingACaseShowsItsConversationAndMarksItRead() throws Exception {
		int id = newCase("slow at night", 1);
		FeedbackListActivity list = openList();
		// Tapping a row's content area starts the conversation with the case id in the caseid
		// extra.
		row(list, 0).findViewById(R.id.ll_feedback_content).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(id, next.getIntExtra("caseid", 0));
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class, next).setup().get();
		ListView messages = (ListView) dialog.findViewById(R.id.feedback_dialog);
		// A new case holds two messages, the user's opening one and the service's reply, told
		// apart by the sender text each row shows.
		assertTrue(Backend.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2));
		View first = messages.getAdapter().getView(0, null, messages);
		assertEquals("slow at night", text(first, R.id.feedback_dialog_content));
		assertEquals("用户", text(first, R.id.feedback_dialog_user));
		assertEquals("客服", text(messages.getAdapter().getView(1, null, messages), R.id.feedback_dialog_user));
		// Opening the case clears its unread flag both in the store and on the server, whose
		// unread id list is then empty.
		assertTrue(store.loadUnreadFeedbacks().isEmpty());
		assertEquals("", Backend.post(AppConfig.serverUrl, "getUserFeedbackUnReaded", "fay").getString("unreaded_caseids"));
	}

	@Test
	public void replyIsSentThenShownAsTheUsersMessage() throws Exception {
		int id = newCase("slow at night", 0);
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class,
				new Intent(context, FeedbackDialogActivity.class).putExtra("caseid", id)).setup().get();
		ListView messages = (ListView) dialog.findViewById(R.id.feedback_dialog);
		assertTrue(Backend.waitFor(() -> messages.getAdapter() != null));
		TextView input = (TextView) dialog.findViewById(R.id.feedback_dialog_input);
		input.setText("still slow");
		// Submitting sends the reply and shows an answer dialog; once it is tapped, the reply is
		// row 2 after the two existing messages, the input is cleared, and the server holds it at
		// the same index.
		dialog.findViewById(R.id.feedback_dialog_submit).performClick();
		tapAnswer();
		assertEquals(3, messages.getAdapter().getCount());
		assertEquals("still slow", text(messages.getAdapter().getView(2, null, messages), R.id.feedback_dialog_content));
		assertEquals("", input.getText().toString());
		assertEquals("still slow", Backend.post(AppConfig.serverUrl, "getUserFeedbackDetail", "fay", "caseid", id)
				.getJSONArray("feedbackdetail").getJSONObject(2).getString("content"));
	}

	@Test
	public void aNewConversationKeepsItsCaseForTheNextMessage() throws Exception {
		// Built with no caseid, the screen starts a new conversation; the first send creates a
		// case on the server and the second must reuse that case instead of opening another.
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class).setup().get();
		ListView messages = (ListView) dialog.findViewById(R.id.feedback_dialog);
		assertTrue(Backend.waitFor(() -> messages.getAdapter() != null));
		for (String message : new String[] { "first", "second" }) {
			((TextView) dialog.findViewById(R.id.feedback_dialog_input)).setText(message);
			dialog.findViewById(R.id.feedback_dialog_submit).performClick();
			tapAnswer();
		}
		// The screen lists only the two sent messages, while the server's single case has three
		// entries, with the second message at index 2 after the first message and the service's
		// reply.
		assertEquals(2, messages.getAdapter().getCount());
		JSONArray cases = Backend.post(AppConfig.serverUrl, "getUserFeedback", "fay").getJSONArray("feedback");
		assertEquals(1, cases.length());
		assertEquals("second", Backend.post(AppConfig.serverUrl, "getUserFeedbackDetail", "fay", "caseid",
				cases.getJSONObject(0).getInt("caseid")).getJSONArray("feedbackdetail").getJSONObject(2).getString("content"));
	}

	@Test
	public void newCaseIsStoredAndTheListReopens() throws Exception {
		FeedbackListActivity list = openList();
		// The right action bar text starts the compose screen and closes the list, which the
		// compose screen starts again once the case is sent.
		list.findViewById(R.id.actionbar_right_tv).performClick();
		assertTrue(list.isFinishing());
		FeedbackActivity compose = Robolectric.buildActivity(FeedbackActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		((TextView) compose.findViewById(R.id.feedback_edittext)).setText("cannot connect");
		// The counter shows typed length over the 200 limit; cannot connect has 14 characters.
		assertEquals("14/200", text(compose.getWindow().getDecorView(), R.id.feedback_text_limit));
		compose.findViewById(R.id.feedback_submit_btn).performClick();
		tapAnswer();
		assertEquals("cannot connect", store.loadFeedbacks().get(0).getTitle());
		assertEquals(FeedbackListActivity.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
		assertTrue(compose.isFinishing());
	}

	@Test
	public void swipingARowOpenAndTappingDeleteRemovesTheCase() throws Exception {
		newCase("keep", 0);
		int id = newCase("remove", 0);
		FeedbackListActivity list = openList();
		View row = row(list, 1);
		// A drag from x 400 down to 100 in steps of 20, with times rising from t to t plus 400,
		// opens the row's delete layout; the adapter's openLayout field then holds that row.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 30, 0));
		for (int x = 380; x >= 100; x -= 20) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - x, MotionEvent.ACTION_MOVE, x, 30, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 30, 0));
		assertEquals(row, ReflectionHelpers.getField(((ListView) list.findViewById(R.id.feedback_list)).getAdapter(), "openLayout"));
		// Delete goes to the server first; after the answer dialog the case leaves both the
		// adapter and the store, and the server no longer returns details for that id.
		row.findViewById(R.id.ll_feedback_del).performClick();
		tapAnswer();
		assertEquals(1, ((ListView) list.findViewById(R.id.feedback_list)).getAdapter().getCount());
		assertEquals(1, store.loadFeedbacks().size());
		assertFalse(Backend.post(AppConfig.serverUrl, "getUserFeedbackDetail", "fay", "caseid", id).getBoolean("result"));
	}

	@Test
	public void unreadRepliesAreMarkedWhenTheAppStarts() throws Exception {
		newCase("answered", 0); // read locally, unread on the server
		// Starting the main screen runs the unread check, which marks the case that is unread on
		// the server as unread in the store.
		NewsFeedJobsTest.startMain(context);
		assertTrue(Backend.waitFor(() -> store.loadUnreadFeedbacks().size() == 1));
	}

	@Test
	public void emptyTextOrNoNetworkIsRefusedBeforeSending() throws Exception {
		FeedbackActivity compose = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Empty text is refused with an alert before any request; with text but no active network
		// the check-network message shows, and the server never receives a case.
		compose.findViewById(R.id.feedback_submit_btn).performClick();
		assertEquals(context.getString(R.string.vpn_feedback_alert), dialogText());
		((TextView) compose.findViewById(R.id.feedback_edittext)).setText("offline");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		compose.findViewById(R.id.feedback_submit_btn).performClick();
		assertEquals(context.getString(R.string.vpn_check_network), dialogText());
		assertEquals(0, Backend.post(AppConfig.serverUrl, "getUserFeedback", "fay").getJSONArray("feedback").length());
	}

	@Test
	public void listSyncKeepsTheUnreadFlags() throws Exception {
		int unread = newCase("answered", 1);
		// Fetching the detail of the second case marks it read on the server, so after the sync
		// only the first case comes back unread.
		Backend.post(AppConfig.serverUrl, "getUserFeedbackDetail", "fay", "caseid", newCase("seen", 0));
		// Emptying the store makes the sync rebuild it entirely from the server list.
		store.replaceAllFeedbacks(new java.util.ArrayList<FeedbackCase>());
		new FeedbackClient(context).fetchFeedbackList();
		assertTrue(Backend.waitFor(() -> store.loadFeedbacks().size() == 2 && store.loadUnreadFeedbacks().size() == 1));
		assertEquals(unread, store.loadUnreadFeedbacks().get(0).getCaseId());
	}

	@Test
	public void answersWithoutTheirListKeepTheCasesAndOpenAnEmptyConversation() throws Exception {
		int id = newCase("kept", 0);
		// AppConfig.serverUrl is global, so every later request in this test gets the refusing
		// answer.
		AppConfig.serverUrl += "deleteFeedback?"; // each request is refused: 200, result false, no list
		new FeedbackClient(context).fetchFeedbackList();
		FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class,
				new Intent(context, FeedbackDialogActivity.class).putExtra("caseid", id)).setup().get();
		ListView messages = (ListView) dialog.findViewById(R.id.feedback_dialog);
		assertTrue(Backend.waitFor(() -> messages.getAdapter() != null));
		// With no list in the answers, the conversation opens with zero messages and the sync
		// leaves the stored case in place.
		assertEquals(0, messages.getAdapter().getCount());
		assertEquals(1, store.loadFeedbacks().size());
	}

	@Test
	public void aRefusedDeleteShowsTheServersReasonAndKeepsTheRow() throws Exception {
		// A case that exists only in the store: the server refuses to delete it, the dialog shows
		// the server's reason, and both the stored case and the row stay.
		FeedbackCase stranger = new FeedbackCase();
		stranger.setCaseId(77);
		stranger.setCreateTime("2026-01-01 10:00:00");
		stranger.setTitle("not on the server");
		store.insertFeedback(stranger);
		FeedbackListActivity list = openList();
		row(list, 0).findViewById(R.id.ll_feedback_del).performClick();
		assertTrue(Backend.waitFor(() -> "No such case".equals(dialogText())));
		assertEquals(1, store.loadFeedbacks().size());
		assertEquals(1, ((ListView) list.findViewById(R.id.feedback_list)).getAdapter().getCount());
	}
}
