/*
 * Checks FeedbackStore on the Robolectric database. A second replaceAllFeedbacks discards the
 * first batch. loadUnreadFeedbacks returns only rows whose unread is 1, in the order they were
 * inserted. updateUnread clears one case, which leaves one unread row.
 */
package cc.rocket.kylin.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.rocket.kylin.model.FeedbackCase;

@RunWith(RobolectricTestRunner.class)
public class FeedbackStoreTest {

	/**
	 * Builds a case with a fixed creation time, so only the id, title and unread flag differ
	 * between rows.
	 */
	private static FeedbackCase feedback(int caseid, String title, int unread) {
		FeedbackCase r = new FeedbackCase();
		r.setCaseId(caseid);
		r.setCreateTime("2026-12-01 10:00:00");
		r.setTitle(title);
		r.setUnread(unread);
		return r;
	}

	@Test
	public void replaceThenLoadUnreadKeepsOnlyUnreadCases() {
		FeedbackStore store = new FeedbackStore(RuntimeEnvironment.getApplication());
		store.replaceAllFeedbacks(new ArrayList<>(Arrays.asList(
				feedback(1, "old", 0), feedback(2, "new reply", 1))));
		// After this replace, cases 1 and 2 are gone: three rows remain, and two of them (4 and 5)
		// are unread.
		store.replaceAllFeedbacks(new ArrayList<>(Arrays.asList(
				feedback(3, "read", 0), feedback(4, "unread", 1), feedback(5, "unread too", 1))));

		assertEquals(3, store.loadFeedbacks().size());
		ArrayList<FeedbackCase> unread = store.loadUnreadFeedbacks();
		assertEquals(2, unread.size());
		assertEquals(4, unread.get(0).getCaseId());
		assertEquals("unread too", unread.get(1).getTitle());

		store.updateUnread(4, 0);
		assertEquals(1, store.loadUnreadFeedbacks().size());
	}
}
