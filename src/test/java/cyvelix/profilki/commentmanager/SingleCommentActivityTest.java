package cyvelix.profilki.commentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.BloggerFeedServer;
import stubs.Telefon;

@RunWith(RobolectricTestRunner.class)
public class SingleCommentActivityTest {

	private BloggerFeedServer server;
	/**
	 * Set in setUp for each test; their ids are the server's generated ids, which the tests pass
	 * to the screen.
	 */
	private BloggerFeedServer.Comment parent, reply;
	private GlownaAktywnosc main;

	@Before
	public void setUp() throws Exception {
		server = Proces.start();
		Proces.blogs(1);
		long now = Proces.now();
		parent = server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Nice post", now - 3600, null);
		// A null author id makes the feed name the author "Anonymous". The parent id gives the
		// entry a 'related' link to Marek's comment. Being ten minutes old against an hour, this
		// reply sorts first in the newest-first feed.
		reply = server.addComment(Proces.BLOG_A, Proces.POST_A, null, null, "Who are you?", now - 600, parent.id);
		Proces.installedLongAgo();
		Telefon.googleAccount(Proces.TOKEN);
		main = Telefon.launch().get();
		// waitFor idles the main looper in 20 ms steps for up to 10 s; two rows means both
		// comments have loaded.
		Telefon.waitFor(() -> Telefon.rows(main).size() == 2);
	}

	@After
	public void tearDown() {
		Proces.stop();
	}

	/** Opens the comment as a notification does: its id and, for its actions, "action". */
	private static ActivityController<SingleCommentActivity> open(String id, String action) {
		Intent intent = new Intent(Telefon.app(), SingleCommentActivity.class).putExtra("EXTRA_SESSION_ID", id);
		if (action != null) intent.putExtra("action", action);
		// setup() takes the screen through create, start and resume before returning.
		return Robolectric.buildActivity(SingleCommentActivity.class, intent).setup();
	}

	private static String text(SingleCommentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// J9: a row's click opens the comment, shown as it is now on the server, with the one it answers; it is marked read
	@Test
	public void rowClickShowsTheCommentAsItIsNowWithTheOneItAnswers() {
		// Changed only after the list has loaded, so the expected text can appear only if the
		// screen fetches the comment again rather than showing the stored row.
		server.comment(reply.id).content = "Who are you, Marek?";
		ListView list = (ListView) main.findViewById(R.id.listViewComments);
		// Row 0 is the newer reply, as the assertion on the id below relies on.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(reply.id, opened.getStringExtra("EXTRA_SESSION_ID"));
		// Built from the intent the main screen started, so it carries the same extras a real
		// click would.
		SingleCommentActivity a = Robolectric.buildActivity(SingleCommentActivity.class, opened).setup().get();
		Telefon.waitFor(() -> text(a, R.id.single_comment_content).equals("Who are you, Marek?"));
		assertEquals("Anonymous wrote", text(a, R.id.single_comment_author));
		assertTrue(text(a, R.id.single_comment_created).startsWith("Today "));
		assertEquals("Blog A >", text(a, R.id.single_comment_blog2));
		assertEquals("first post", text(a, R.id.single_comment_blog));
		assertEquals("A", text(a, R.id.single_comment_letter));
		assertEquals(View.VISIBLE, a.findViewById(R.id.single_comment_thread).getVisibility());
		// The time shown is the parent's, an hour old, so it is still today's clock time in HH:MM.
		assertTrue(text(a, R.id.single_comment_thread_info).matches("In reply to Marek who wrote \\(Today \\d\\d:\\d\\d\\)"));
		assertEquals("Nice post", text(a, R.id.single_comment_thread_content));
		assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.single_comment_content)).getCurrentTextColor());
		// Opening the comment must have set its read flag in the local table.
		assertEquals(1, Proces.count("SELECT id FROM comm WHERE read=1 AND id=" + reply.id));
	}

	// J9: a comment whose post is gone is marked deleted, in red and bold
	@Test
	public void commentOnAGonePostIsShownInRedBold() {
		// The server writes an entry's 'alternate' link only for a post id it has an address for,
		// so this comment can come without one.
		BloggerFeedServer.Comment orphan = server.addComment(Proces.BLOG_A, "8999", "17283940561728394056", "Marek", "Lost", Proces.now(), null);
		// Refresh pulls the new comment into the local store; three stored comments show it
		// arrived.
		shadowOf(main).clickMenuItem(R.id.refresh);
		Telefon.waitFor(() -> Proces.storedComments() == 3);
		SingleCommentActivity a = open(orphan.id, null).get();
		// Dark red, rgb 150, 0, 0, marks the deleted state.
		Telefon.waitFor(() -> ((TextView) a.findViewById(R.id.single_comment_content)).getCurrentTextColor() == Color.rgb(150, 0, 0));
		assertEquals(Typeface.BOLD, ((TextView) a.findViewById(R.id.single_comment_content)).getTypeface().getStyle());
	}

	// J9: one deleted on the server gives commentDeletedEarlier, whose OK closes the screen
	@Test
	public void commentGoneFromTheServerIsToldAndTheScreenCloses() {
		// With the comment removed, the server's single-comment GET falls through to 404.
		server.removeComment(parent.id);
		SingleCommentActivity a = open(parent.id, null).get();
		AlertDialog d = Telefon.dialog(null);
		assertEquals(a.getString(R.string.commentDeletedEarlier), Telefon.message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.waitFor(a::isFinishing);
	}

	/**
	 * Each call clicks Send, even when the text is empty.
	 */
	private static void type(SingleCommentActivity a, String text) {
		((EditText) a.findViewById(R.id.single_comment_reply)).setText(text);
		a.findViewById(R.id.single_comment_send).performClick();
	}

	// J10: Send posts "@author: text" linked to the comment; the field empties; an empty field sends nothing
	@Test
	public void replyIsPostedLinkedToTheComment() throws Exception {
		SingleCommentActivity a = open(parent.id, "reply").get();
		Proces.settled(a);
		// If an empty reply were posted, the third server comment would be empty and the content
		// check below would fail.
		type(a, "");
		type(a, "Thanks!");
		Telefon.waitFor(() -> server.comments().size() == 3);
		// The server keeps comments in insertion order, so index 2 is the reply just posted.
		BloggerFeedServer.Comment posted = server.comments().get(2);
		assertEquals("<a href=\"http://blog-a.blogspot.com/2026/12/first-post.html#c" + parent.id + "\">@Marek</a>: Thanks!", posted.content);
		// The server gives every posted comment the signed-in user's id.
		assertEquals(Proces.OWNER, posted.authorId);
		Telefon.waitFor(() -> a.getString(R.string.commentAdded).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(a, R.id.single_comment_reply));
	}

	// J10: a refused reply keeps its text, and an unsent draft is back when the comment opens again
	@Test
	public void refusedReplyKeepsTheTextAndTheDraftComesBack() throws Exception {
		ActivityController<SingleCommentActivity> screen = open(parent.id, null);
		SingleCommentActivity a = screen.get();
		Proces.settled(a);
		// From here every request, the reply's POST included, gets 401.
		server.refuseToken(Proces.TOKEN);
		type(a, "Thanks!");
		Telefon.waitFor(() -> a.getString(R.string.commentNotAdded).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.comments().size());
		// The screen is destroyed with the refused text still in the field; the draft must outlive
		// it.
		screen.pause().stop().destroy();
		// Accepted again so the reopened screen can load the comment.
		server.acceptToken(Proces.TOKEN);
		SingleCommentActivity again = open(parent.id, null).get();
		Telefon.waitFor(() -> text(again, R.id.single_comment_reply).equals("Thanks!"));
	}

	// J11: single_delete asks; Cancel keeps the comment, OK deletes it on the server and locally and closes
	@Test
	public void deleteAsksThenDeletesAndCloses() throws Exception {
		SingleCommentActivity a = open(reply.id, null).get();
		Proces.settled(a);
		shadowOf(a).clickMenuItem(R.id.single_delete);
		AlertDialog ask = Telefon.dialog(null);
		assertEquals(a.getString(R.string.deleteMsgFull), Telefon.message(ask));
		// Cancel must leave the server untouched.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, server.comments().size());
		shadowOf(a).clickMenuItem(R.id.single_delete);
		// Passing the first dialog makes the wait hold out for a newly shown one.
		Telefon.dialog(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.waitFor(a::isFinishing);
		assertNull(server.comment(reply.id));
		// Only Marek's comment is left in the local store.
		assertEquals(1, Proces.storedComments());
	}

	// J11: opened with action "delete" (the notification's), it asks as soon as the comment has loaded
	@Test
	public void deleteActionAsksAtOnce() {
		// No settle step: the question must appear on its own once the comment has loaded.
		SingleCommentActivity a = open(reply.id, "delete").get();
		AlertDialog ask = Telefon.dialog(null);
		assertEquals(a.getString(R.string.deleteMsgFull), Telefon.message(ask));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming sends the DELETE, after which the server no longer has the reply.
		Telefon.waitFor(() -> server.comment(reply.id) == null);
	}

	// J12: visit_website opens the post's address at the comment; home goes back
	@Test
	public void visitWebsiteOpensThePostAtTheComment() throws Exception {
		SingleCommentActivity a = open(reply.id, null).get();
		Proces.settled(a);
		shadowOf(a).clickMenuItem(R.id.visit_website);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The address is the post's page plus "#c" and the comment id, without the 'showComment'
		// query that the server's 'alternate' link carries.
		assertEquals("http://blog-a.blogspot.com/2026/12/first-post.html#c" + reply.id, web.getDataString());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}
}
