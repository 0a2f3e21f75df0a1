/*
 * Robolectric tests of the comment screens, from reading a thread to posting in it. Each test
 * starts with the main feed synced, so entries and updates are stored before CommentActivity
 * opens. The helpers open a thread and wait for its first fetch, open the add form through a
 * button, post it, hand the result back the way the system would, and wait for the new comment to
 * appear. The tests cover order, nesting and read marks, a member's replies and top-level posts,
 * the empty-form toast, and the membership dialog for each kind of user.
 */
package com.cynevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Comment;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends AppTest {

	@Before
	public void loadFeed() {
		openMainFeed();
	}

	private static ActivityController<CommentActivity> openComments(int entryId) {
		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("entryId", entryId)).setup();
		// The spinner is shown when the fetch starts during setup and hidden in onPostExecute, so
		// its disappearance marks the end of the first fetch.
		waitFor("the comments", () -> c.get().findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
		return c;
	}

	private static String unread(Activity a) {
		return ((TextView) a.findViewById(R.id.comment_unread_num)).getText().toString();
	}

	@Test
	public void threadIsStoredShownInOrderAndMarkedRead() {
		CommentActivity a = openComments(1004).get();
		SQLManager sql = SQLManager.getInstance();
		ArrayList<Comment> stored = sql.getComments(1004, 0);
		assertEquals(4, stored.size());
		// The stored total comes from the ids request, which here returns all four comments.
		assertEquals(4, sql.getEntry(1004, true).numComments);
		assertEquals("4", unread(a));
		ListView list = (ListView) a.findViewById(R.id.comment_list);
		int[] order = new int[4];
		// List position 0 is the header, so the comments start at 1.
		for (int i = 0; i < 4; i++) order[i] = ((Comment) list.getItemAtPosition(i + 1)).id;
		// The order is not by id: 9004 comes before 9003.
		assertEquals("[9001, 9002, 9004, 9003]", java.util.Arrays.toString(order));
		// Position 3 of the header-wrapped adapter is the third comment. Its lines one and two
		// show and line three hides, the pattern of generation 3.
		View reply = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, reply.findViewById(R.id.divline2).getVisibility());
		assertEquals(View.GONE, reply.findViewById(R.id.divline3).getVisibility());

		// Tapping comment 9001 marks it read, which drops the count from 4 to 3.
		list.performItemClick(list.getChildAt(1), 1, 9001);
		assertEquals("3", unread(a));
		assertTrue(sql.getComments(1004, 0).get(0).read);
		// Mark-all leaves nothing unread, so the next-unread bar hides.
		a.findViewById(R.id.comment_mark_unread).performClick();
		assertEquals("0", unread(a));
		assertEquals(View.GONE, a.findViewById(R.id.next_unread_container).getVisibility());
	}

	/** The comment with the given id among those the list shows, or null. */
	private static Comment shown(ListView list, int id) {
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			if (((Comment) list.getItemAtPosition(i)).id == id) return (Comment) list.getItemAtPosition(i);
		}
		return null;
	}

	/** Taps the button and returns the intent of the add form the activity opens for it. */
	private static Intent addFormOpenedBy(CommentActivity a, View button) {
		button.performClick();
		// The form is started for a result, possibly after a membership check, so the test waits
		// for it.
		waitFor("the add form", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Posts the add form the activity opened, hands its result back, and waits until the comment shows; returns its id. */
	private static int post(ActivityController<CommentActivity> c, Intent add, String title) {
		CommentAddActivity form = Robolectric.buildActivity(CommentAddActivity.class, add).setup().get();
		((EditText) form.findViewById(R.id.comment_add_title)).setText(title);
		((EditText) form.findViewById(R.id.comment_add_body)).setText("Best game of the year.");
		form.findViewById(R.id.comment_add_submit_button).performClick();
		waitFor("the post", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		int posted = result.getIntExtra("commentId", 0);

		// The result arrives while the activity is stopped, and then the activity resumes, as when
		// the form closes. onResume's fetch then finds the posted comment, marks it read and
		// scrolls to it.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(add, Activity.RESULT_OK, result);
		c.restart().resume();
		ListView list = (ListView) c.get().findViewById(R.id.comment_list);
		waitFor("the new comment", () -> shown(list, posted) != null);
		assertEquals(title, shown(list, posted).title);
		assertTrue(shown(list, posted).read);
		return posted;
	}

	@Test
	public void memberRepliesOnAnUpdateThenCommentsAtTheTopAndThePostedCommentsShowRead() throws Exception {
		signIn("fan_member");
		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("updateId", 5012)).setup();
		CommentActivity a = recreated(c, R.id.action_bar_container, R.id.content_container);
		ListView list = (ListView) a.findViewById(R.id.comment_list);
		waitFor("the thread", () -> shown(list, 9005) != null && list.getChildCount() > 1);
		// Tapping 9005 opens its options, so its reply button is shown and can be clicked.
		list.performItemClick(list.getChildAt(1), 1, 9005);
		Intent add = addFormOpenedBy(a, list.getChildAt(1).findViewById(R.id.reply_button));
		assertEquals(9005, add.getIntExtra("parentId", 0));
		// The action-bar add button asks for a top-level comment.
		assertEquals(-1, addFormOpenedBy(a, a.findViewById(R.id.actionbar_comments_add)).getIntExtra("parentId", 0));
		add = addFormOpenedBy(a, list.getChildAt(1).findViewById(R.id.reply_button));
		int reply = post(c, add, "Me too");
		assertEquals(9005, shown(list, reply).parentId);
		// The update's count is refreshed from the ids request after the post, giving 2.
		assertEquals(2, SQLManager.getInstance().getUpdate(5012).numComments);

		add = addFormOpenedBy(a, a.findViewById(R.id.add_new_comment_button));
		assertEquals(-1, add.getIntExtra("parentId", 0));
		int topic = post(c, add, "New topic");
		// A top-level post gets generation 1.
		assertEquals(1, shown(list, topic).generation);
		// Both posted comments are marked read when they arrive, so the count reaches 0.
		assertEquals("0", unread(a));
	}

	@Test
	public void emptyFormGivesAToast() throws Exception {
		signIn("fan_member");
		Intent add = new Intent().putExtra("entryId", 1004).putExtra("parentId", -1);
		CommentAddActivity form = Robolectric.buildActivity(CommentAddActivity.class, add).setup().get();
		form.findViewById(R.id.comment_add_submit_button).performClick();
		// Submitting with both the title and the body empty gives a toast instead of a request.
		assertEquals("Please provide a title or body for your comment.", ShadowToast.getTextOfLatestToast());
	}

	/** The message of the dialog the add button leads to for the signed-in user, or when signed out. */
	private static AlertDialog addAs(String user) throws Exception {
		if (user != null) signIn(user);
		CommentActivity a = openComments(1004).get();
		// The previous dialog is remembered so that only one shown after the tap counts; progress
		// dialogs from the membership check are skipped.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.add_new_comment_button).performClick();
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void membershipCheckGivesEachCaseItsDialog() throws Exception {
		// Each case opens the thread anew as a different user, and the first case is signed out.
		assertEquals("Please log in.", message(addAs(null)));
		assertEquals("You cannot post because you are in this community's waiting period", message(addAs("fan_waiting")));
		assertEquals("You cannot post because you are banned", message(addAs("fan_banned")));
		assertEquals("Please check your email for confirmation", message(addAs("fan_unconfirmed")));
	}

	@Test
	public void nonMemberJoinsTheCommunity() throws Exception {
		AlertDialog offer = addAs("fan_new");
		assertTrue(message(offer).startsWith("You cannot post because you are not a member"));
		// Accepting the offer leads to a join dialog that shows the community and its wait time.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the join dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(join).startsWith("Community: Gulls Gazette\r\nWait Time: 0 days"));
		join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test polls the server until membership 11 reports member, treating failed requests
		// as not yet.
		waitFor("the membership", () -> {
			try {
				return JSONParser.parseMembership(SBNApi.getInstance().membershipsIndex(11, null).executeInThread()).member;
			} catch (Exception e) {
				return false;
			}
		});
	}
}
