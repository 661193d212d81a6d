package cyvelix.profilki.commentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
	public void tearDown() {
		Proces.stop();
	}

	private static GlownaAktywnosc listed(ActivityController<GlownaAktywnosc> controller) {
		GlownaAktywnosc activity = controller.get();
		Telefon.waitFor(() -> activity.findViewById(R.id.listViewComments).getVisibility() == View.VISIBLE);
		return activity;
	}

	// J1: offline at the start, an error dialog, then the inline error text after OK
	@Test
	public void offlineStartShowsConnectionErrorThenInlineText() {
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
	public void signsInTakesTheOneBlogAndListsItsCommentsNewestFirst() {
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
	public void withoutGoogleAccountShowsNoAuthError() {
		Proces.blogs(1);
		GlownaAktywnosc activity = Telefon.launch().get();
		assertEquals(activity.getString(R.string.errorMsgNoAuth), Telefon.message(Telefon.dialog(null)));
	}

	// J1: a token that the server refuses is renewed through the account manager, and the list loads
	@Test
	public void refusedTokenIsRenewedAndTheListStillLoads() {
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
		first.pause().stop().destroy();
		BloggerFeedServer held = server;
		Proces.start();
		Proces.server.stop();
		Proces.server = held;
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

	// J3: offline with nothing stored
	@Test
	public void offlineWithNothingStoredShowsConnectionError() throws Exception {
		Proces.blogs(1);
		GlownaAktywnosc activity = againOffline().get();
		assertEquals(activity.getString(R.string.errorMsgNoConnection), Telefon.message(Telefon.dialog(null)));
	}
}
