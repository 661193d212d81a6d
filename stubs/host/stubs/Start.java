/*
 * The start: runs the app in its host, Robolectric, as a phone would. It starts the stand-in for
 * Blogger's feeds on a free loopback port with two blogs that the user manages and a few comments,
 * points the app's "blogger.feeds" setting at it, gives the account manager a Google account with
 * a "blogger" token that the stand-in accepts, starts the main screen as the launcher does, answers
 * the blog chooser, and prints what the screen then shows. Run: mvn test -Dtest=Start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cyvelix.profilki.commentmanager.GlownaAktywnosc;
import cyvelix.profilki.commentmanager.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String user = "04718245319203461072", token = "blogger-token-of-the-phone";
		BloggerFeedServer server = new BloggerFeedServer(user, "Ola Nowak");
		server.acceptToken(token);
		server.addBlog("3300910022931789362", "Kuchnia Oli", true);
		server.addBlog("5512340987612345678", "Ogrod Oli", true);
		server.addBlog("1111222233334444555", "Someone else's blog", false);
		server.addPost("8001", "http://kuchnia-oli.blogspot.com/2026/12/pierogi-z-kapusta.html");
		server.addPost("8002", "http://ogrod-oli.blogspot.com/2026/11/zimowe-roze.html");
		long now = System.currentTimeMillis() / 1000;
		BloggerFeedServer.Comment first = server.addComment("3300910022931789362", "8001", "17283940561728394056", "Marek",
				"Great recipe, thank you!", now - 26 * 3600, null);
		server.addComment("3300910022931789362", "8001", user, "Ola Nowak", "Glad you like it, Marek.", now - 2 * 3600, first.id);
		server.addComment("5512340987612345678", "8002", null, null, "Which roses survive the frost?", now - 26 * 3600, null);
		server.addComment("5512340987612345678", "8002", "29384756102938475610", "Ewa", "Lovely photos.", now - 600, null);
		System.setProperty("blogger.feeds", server.start());
		try {
			Telefon.googleAccount(token);
			GlownaAktywnosc screen = Telefon.launch().get();
			AlertDialog chooser = Telefon.dialog(null);
			System.out.println("The blog chooser asks: " + shadowOf(chooser).getTitle() + "; the user ticks both blogs.");
			shadowOf(chooser).clickOnItem(0);
			shadowOf(chooser).clickOnItem(1);
			chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Telefon.waitFor(() -> screen.findViewById(R.id.listViewComments).getVisibility() == View.VISIBLE
					&& Telefon.rows(screen).size() > 0);
			System.out.println("The main screen lists " + Telefon.rows(screen).size() + " comments:");
			for (String row : Telefon.rows(screen))
				System.out.println("  " + row);
		} finally {
			server.stop();
		}
	}
}
