package cyvelix.profilki.commentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.BloggerFeedServer;
import stubs.Telefon;

@RunWith(RobolectricTestRunner.class)
public class GlownaAktywnoscTest {

	private BloggerFeedServer server;

	@Before
	public void setUp() throws Exception {
		server = Proces.start();
	}

	@After
	public void tearDown() throws Exception {
		Proces.stop();
	}

	private static GlownaAktywnosc listed(ActivityController<GlownaAktywnosc> controller) {
		GlownaAktywnosc activity = controller.get();
		Telefon.waitFor(() -> activity.findViewById(R.id.listViewComments).getVisibility() == View.VISIBLE);
		return activity;
	}

	// J1: offline at the start, an error dialog, then the inline error text after OK
	@Test
	public void offlineStartShowsConnectionErrorThenInlineText() throws Exception {
		Telefon.googleAccount(Proces.TOKEN);
		Telefon.offline();
		GlownaAktywnosc activity = Telefon.launch().get();
		AlertDialog d = Telefon.dialog(null);
		assertEquals(activity.getString(R.string.errorTitle), shadowOf(d).getTitle().toString());
		assertEquals(activity.getString(R.string.errorMsgNoConnection), Telefon.message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.waitFor(() -> activity.findViewById(R.id.textViewInitializerError).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.listViewComments).getVisibility());
	}

	// J1, J3: signs in with the account's token, takes the one blog, lists and stores its comments
	@Test
	public void signsInTakesTheOneBlogAndListsItsCommentsNewestFirst() throws Exception {
		Proces.blogs(1);
		long now = Proces.now();
		BloggerFeedServer.Comment first = server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Nice post", now - 7200, null);
		server.addComment(Proces.BLOG_A, Proces.POST_A, null, null, "Who are you?", now - 3600, first.id);
		Telefon.googleAccount(Proces.TOKEN);
		GlownaAktywnosc activity = listed(Telefon.launch());
		List<String> rows = Telefon.rows(activity);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Anonymous | Who are you? | Today ") && rows.get(0).endsWith("| first post"));
		assertTrue(rows.get(1), rows.get(1).contains("Marek | Nice post | Today "));
		assertEquals(Proces.TOKEN, new AuthPreferences(activity).getToken());
		assertEquals(2, Proces.storedComments());
	}

	// J1: no Google account on the phone
	@Test
	public void withoutGoogleAccountShowsNoAuthError() throws Exception {
		Proces.blogs(1);
		GlownaAktywnosc activity = Telefon.launch().get();
		assertEquals(activity.getString(R.string.errorMsgNoAuth), Telefon.message(Telefon.dialog(null)));
	}

	// J1: a token that the server refuses is renewed through the account manager, and the list loads
	@Test
	public void refusedTokenIsRenewedAndTheListStillLoads() throws Exception {
		Proces.blogs(1);
		server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Nice post", Proces.now() - 60, null);
		Telefon.googleAccount(Proces.TOKEN);
		new AuthPreferences(Telefon.app()).setToken("expired-token");
		new Auth(Telefon.app()).setValid(true);
		GlownaAktywnosc activity = listed(Telefon.launch());
		assertEquals(1, Telefon.rows(activity).size());
		assertEquals(Proces.TOKEN, new AuthPreferences(activity).getToken());
	}

	/** Runs the app once online, then starts it again as a new process with no network. */
	private ActivityController<GlownaAktywnosc> againOffline() throws Exception {
		Telefon.googleAccount(Proces.TOKEN);
		ActivityController<GlownaAktywnosc> first = Telefon.launch();
		listed(first);
		first.pause().stop();
		Proces.restart(first.get());
		Telefon.offline();
		return Telefon.launch();
	}

	// J3: offline, the stored comments are listed with the goOffline toast
	@Test
	public void offlineListsStoredCommentsWithToast() throws Exception {
		Proces.blogs(1);
		server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Nice post", Proces.now() - 60, null);
		GlownaAktywnosc activity = listed(againOffline());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.goOffline)));
		assertTrue(Telefon.rows(activity).get(0).contains("Marek | Nice post"));
	}

	// J3: offline with nothing stored; the Refresher tries once more each 15 s
	@Test
	public void offlineWithNothingStoredShowsConnectionError() throws Exception {
		Proces.blogs(1);
		GlownaAktywnosc activity = againOffline().get();
		assertEquals(activity.getString(R.string.errorMsgNoConnection), Telefon.message(Telefon.dialog(null)));
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
			Proces.settled(activity);
		}
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}

	private static void choose(AlertDialog chooser, int... items) {
		for (int i : items) shadowOf(chooser).clickOnItem(i);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void until(GlownaAktywnosc activity, int rows) {
		Telefon.waitFor(() -> Telefon.rows(activity).size() == rows);
	}

	private void commentsOnBothBlogs() {
		Proces.blogs(2);
		long now = Proces.now();
		server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "On A", now - 60, null);
		server.addComment(Proces.BLOG_B, Proces.POST_B, "29384756102938475610", "Ewa", "On B", now - 60, null);
		Telefon.googleAccount(Proces.TOKEN);
	}

	// J2, J4: several blogs open the chooser; the chosen ones fill the action bar's list, and picking one shows only its comments
	@Test
	public void chosenBlogsFillTheBlogListAndOneCanBePicked() throws Exception {
		commentsOnBothBlogs();
		GlownaAktywnosc activity = Telefon.launch().get();
		choose(Telefon.dialog(null), 0, 1);
		until(activity, 2);
		assertEquals(2, new BlogListStorage(activity).getNumberSelected());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getNavigationItemCount());
		bar.setSelectedNavigationItem(2);
		until(activity, 1);
		assertTrue(Telefon.rows(activity).get(0).contains("Ewa | On B"));
		bar.setSelectedNavigationItem(0);
		until(activity, 2);
	}

	// J2: choosing none asks; Back opens the chooser again, Yes ends in the error
	@Test
	public void choosingNoBlogAsksThenBackReopensAndYesEndsInError() throws Exception {
		commentsOnBothBlogs();
		GlownaAktywnosc activity = Telefon.launch().get();
		AlertDialog chooser = Telefon.dialog(null);
		choose(chooser);
		AlertDialog ask = Telefon.dialog(chooser);
		assertEquals(activity.getString(R.string.noBlogsText), Telefon.message(ask));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AlertDialog again = Telefon.dialog(ask);
		assertEquals(activity.getString(R.string.chooseblogs), shadowOf(again).getTitle().toString());
		choose(again);
		AlertDialog ask2 = Telefon.dialog(again);
		ask2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.errorMsgNoChosen), Telefon.message(Telefon.dialog(ask2)));
	}

	// J2: a screen closed while its start waits to show the chooser leaves the next start free to show it
	@Test
	public void closedWhileWaitingForTheChooserTheNextStartShowsIt() throws Exception {
		commentsOnBothBlogs();
		Robolectric.buildActivity(GlownaAktywnosc.class).create().destroy();
		GlownaAktywnosc activity = Telefon.launch().get();
		choose(Telefon.dialog(null), 0, 1);
		until(activity, 2);
	}

	/** Both blogs chosen and listed, then my_blogs; returns the chooser that it opens. */
	private static AlertDialog chooserAgain(GlownaAktywnosc activity) {
		AlertDialog chooser = Telefon.dialog(null);
		choose(chooser, 0, 1);
		until(activity, 2);
		shadowOf(activity).clickMenuItem(R.id.my_blogs);
		return Telefon.dialog(chooser);
	}

	// J2, J8: with no blog chosen any more (the question dismissed), read_all leaves an empty list
	@Test
	public void noBlogChosenAnyMoreLeavesAnEmptyList() throws Exception {
		commentsOnBothBlogs();
		GlownaAktywnosc activity = Telefon.launch().get();
		AlertDialog again = chooserAgain(activity);
		choose(again, 0, 1);
		Telefon.dialog(again).cancel();
		shadowOf(activity).clickMenuItem(R.id.read_all);
		until(activity, 0);
	}

	// J2: my_blogs opens the chooser again, and a new choice reloads the list
	@Test
	public void myBlogsReopensTheChooserAndANewChoiceReloads() throws Exception {
		commentsOnBothBlogs();
		GlownaAktywnosc activity = Telefon.launch().get();
		choose(chooserAgain(activity), 1);
		until(activity, 1);
		assertTrue(Telefon.rows(activity).get(0).contains("Marek | On A"));
		assertEquals(1, new BlogListStorage(activity).getNumberSelected());
	}

	private GlownaAktywnosc oneBlogWith(int comments) throws Exception {
		return oneBlogWith(comments, comments);
	}

	/** One blog with comments an hour apart, all newer than the app's first start; waits for the rows shown. */
	private GlownaAktywnosc oneBlogWith(int comments, int shown) throws Exception {
		Proces.blogs(1);
		Proces.installedLongAgo();
		for (int i = 1; i <= comments; i++)
			server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Comment " + i, Proces.now() - 3600 * i, null);
		Telefon.googleAccount(Proces.TOKEN);
		GlownaAktywnosc activity = listed(Telefon.launch());
		until(activity, shown);
		Proces.settled(activity);
		return activity;
	}

	// J5: the refresh item and the timed Refresher bring new comments; with nothing new, noNewComments
	@Test
	public void refreshItemAndRefresherFetchNewComments() throws Exception {
		GlownaAktywnosc activity = oneBlogWith(1);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Telefon.waitFor(() -> activity.getString(R.string.noNewComments).equals(ShadowToast.getTextOfLatestToast()));
		server.addComment(Proces.BLOG_A, Proces.POST_A, null, null, "Fresh one", Proces.now() - 5, null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		until(activity, 2);
		server.addComment(Proces.BLOG_A, Proces.POST_A, null, null, "Fresher one", Proces.now(), null);
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		until(activity, 3);
		assertTrue(Telefon.rows(activity).get(0).contains("Fresher one"));
	}

	// J6: at the end of the list older comments come page by page; then loadMoreClick finds none, and the footer goes
	@Test
	public void endOfListLoadsOlderPagesUntilNoneAreLeft() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_items", "2").commit();
		GlownaAktywnosc activity = oneBlogWith(5, 2);
		ListView list = (ListView) activity.findViewById(R.id.listViewComments);
		Telefon.waitFor(() -> {
			list.scrollListBy(list.getHeight());
			return Telefon.rows(activity).size() == 5;
		});
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Telefon.waitFor(() -> list.getFooterViewsCount() == 0);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.noOlderComments)));
		assertTrue(Telefon.rows(activity).get(4).contains("Comment 5"));
	}

	private static ActionMode select(GlownaAktywnosc activity, int... rows) {
		ListView list = (ListView) activity.findViewById(R.id.listViewComments);
		for (int row : rows) list.getChildAt(row).findViewById(R.id.comment_row_image).performClick();
		assertEquals(rows.length, GlownaAktywnosc.selectedComments.size());
		return (ActionMode) GlownaAktywnosc.mActionMode;
	}

	// J7: avatars select rows; selected_read marks them read
	@Test
	public void selectedRowsAreMarkedRead() throws Exception {
		GlownaAktywnosc activity = oneBlogWith(3);
		select(activity, 0, 2).getMenu().performIdentifierAction(R.id.selected_read, 0);
		Telefon.waitFor(() -> Proces.unread() == 1);
	}

	// J7: selected_delete asks; Cancel keeps, OK deletes on the server and from the list
	@Test
	public void selectedRowsAreDeletedAfterConfirmation() throws Exception {
		GlownaAktywnosc activity = oneBlogWith(3);
		select(activity, 1).getMenu().performIdentifierAction(R.id.selected_delete, 0);
		AlertDialog ask = Telefon.dialog(null);
		assertEquals(activity.getString(R.string.deleteMsg1) + " 1 " + activity.getString(R.string.deleteMsg2), Telefon.message(ask));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(3, server.comments().size());
		select(activity, 0, 1).getMenu().performIdentifierAction(R.id.selected_delete, 0);
		Telefon.dialog(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(activity, 1);
		assertEquals(1, server.comments().size());
		assertTrue(Telefon.rows(activity).get(0).contains("Comment 3"));
	}

	// J8: read_all marks every listed comment read
	@Test
	public void readAllMarksEveryCommentRead() throws Exception {
		GlownaAktywnosc activity = oneBlogWith(2);
		assertEquals(2, Proces.unread());
		shadowOf(activity).clickMenuItem(R.id.read_all);
		assertEquals(0, Proces.unread());
	}

	// J13: the settings screen keeps the page size as a numeric string, and the list then uses it
	@Test
	public void pageSizeSetInSettingsIsTheOneTheListUses() throws Exception {
		Proces.blogs(1);
		GlownaAktywnosc first = Telefon.launch().get();
		shadowOf(first).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(first).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		assertEquals("5", ((EditTextPreference) screen.findPreference("pref_alarm")).getText());
		assertEquals("15", ((EditTextPreference) screen.findPreference("pref_refresh")).getText());
		((EditTextPreference) screen.findPreference("pref_items")).setText("10");
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(screen).getString("pref_items", null));
		Proces.restart(first);
		assertEquals(10, Telefon.rows(oneBlogWith(30, 10)).size());
	}

	// J14, J15: about, rate and the fixed address open their screens
	@Test
	public void aboutRateAndNewestOpenTheirScreens() throws Exception {
		GlownaAktywnosc activity = oneBlogWith(1);
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		Robolectric.buildActivity(AboutActivity.class, about).setup();
		shadowOf(activity).clickMenuItem(R.id.rate);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=cyvelix.profilki.commentmanager", rate.getDataString());
		ViewGroup logo = (ViewGroup) activity.findViewById(R.id.linearLayout1);
		logo.getChildAt(1).performClick();
		assertEquals("http://partner-site.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// J19: a higher versionCode resets the preferences and the database, keeps the blogs and the author, and loads again
	@Test
	public void upgradeResetsPreferencesAndDatabaseButKeepsBlogs() throws Exception {
		GlownaAktywnosc old = oneBlogWith(2);
		old.finish();
		BlogListStorage storage = new BlogListStorage(Telefon.app());
		Telefon.app().getSharedPreferences("bloglist", 0).edit().putLong("lastRunVersionCode", 3).commit();
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_items", "7").commit();
		server.comments().forEach(c -> server.comment(c.id).content = "Edited");
		Proces.restart(old);
		Telefon.launch();
		Telefon.waitFor(() -> Proces.count("SELECT id FROM comm WHERE content='Edited'") == 2);
		assertEquals(Integer.valueOf(0), storage.checkIfNew());
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(Telefon.app()).getString("pref_items", null));
		assertEquals(1, storage.getNumberSelected());
		assertEquals(Proces.OWNER, storage.getAuthor());
	}

	// J19: with two blogs chosen, both stay chosen
	@Test
	public void upgradeKeepsTwoChosenBlogs() throws Exception {
		commentsOnBothBlogs();
		ActivityController<GlownaAktywnosc> old = Telefon.launch();
		choose(Telefon.dialog(null), 0, 1);
		until(old.get(), 2);
		old.pause().stop();
		Telefon.app().getSharedPreferences("bloglist", 0).edit().putLong("lastRunVersionCode", 3).commit();
		Proces.restart(old.get());
		Telefon.launch();
		assertEquals(2, new BlogListStorage(Telefon.app()).getSelectedIds().size());
	}
}
