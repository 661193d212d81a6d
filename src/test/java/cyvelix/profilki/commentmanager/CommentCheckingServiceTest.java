/*
 * Tests the background comment check. setUp serves one blog with one comment, signs in, lets the
 * main screen list it, and then leaves the screen, which sets the repeating alarm. Each test adds
 * comments on the server and starts the service through start(), with a "check" intent or with the
 * intent saved in a notification action or an alarm. It then reads the posted notification, the
 * comm table, the scheduled alarms and the "notif" preferences.
 */
package cyvelix.profilki.commentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.BloggerFeedServer;
import stubs.Telefon;

@RunWith(RobolectricTestRunner.class)
public class CommentCheckingServiceTest {

	private BloggerFeedServer server;
	private ActivityController<GlownaAktywnosc> main;
	private ServiceController<CommentCheckingService> service;
	/**
	 * Counts start commands, so each start gets a new start id.
	 */
	private int starts;

	@Before
	public void setUp() throws Exception {
		// Clears the app's static fields and starts a feed server that accepts TOKEN for the
		// owner.
		server = Proces.start();
		Proces.blogs(1);
		server.addComment(Proces.BLOG_A, Proces.POST_A, "17283940561728394056", "Marek", "Old one", Proces.now() - 3600, null);
		// INIT_DATE is set a hundred hours back, so the comments fall after the app's first start
		// and count as new.
		Proces.installedLongAgo();
		Telefon.googleAccount(Proces.TOKEN);
		main = Telefon.launch();
		// The one row must be listed before any check, so its comment is already stored.
		Telefon.waitFor(() -> Telefon.rows(main.get()).size() == 1);
		Proces.settled(main.get());
		// Leaving the screen sets the alarm that leavingSetsTheAlarmAndComingBackCancelsIt reads
		// without doing anything more.
		main.pause().stop();
	}

	@After
	public void tearDown() {
		// Waits for the AsyncTask pool to drain, then stops the server, so no task reports into
		// the next test.
		Proces.stop();
	}

	/** Starts the service with an intent, as the system does for an alarm or a notification's action. */
	private void start(Intent intent) throws Exception {
		// The controller is built and created on the first call only and then reused, so every
		// start reaches the same service instance.
		if (service == null) service = Robolectric.buildService(CommentCheckingService.class, intent).create();
		// withIntent sets the intent that the next startCommand delivers, with flags 0 and the
		// next start id.
		service.withIntent(intent).startCommand(0, ++starts);
		// Waits until every AsyncTask field of the service has finished.
		Proces.settled(service.get());
		Telefon.waitFor(() -> true);
	}

	private void check() throws Exception {
		start(new Intent(Telefon.app(), CommentCheckingService.class).putExtra("type", "check"));
	}

	/**
	 * Null when nothing is posted under SINGLE_NOTIFICATION, which the assertNull checks rely on.
	 */
	private static Notification shown() {
		return shadowOf((NotificationManager) Telefon.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(CommentCheckingService.SINGLE_NOTIFICATION);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * A PendingIntent can hold several intents; the last one is the screen it finally opens.
	 */
	private static Intent opens(PendingIntent pi) {
		Intent[] intents = shadowOf(pi).getSavedIntents();
		return intents[intents.length - 1];
	}

	private BloggerFeedServer.Comment newComment(String authorId, String name, String text) {
		// The time is five seconds back plus the server's comment count, so each comment is one
		// second newer than the last. For example, with setUp's one comment the first new one is
		// now - 4 and the next is now - 3.
		return server.addComment(Proces.BLOG_A, Proces.POST_A, authorId, name, text, Proces.now() - 5 + server.comments().size(), null);
	}

	// J16: one new comment gets a detailed notification with three actions; the next check adds up to a summary
	@Test
	public void oneNewCommentIsNotifiedThenTheCountAddsUpToASummary() throws Exception {
		BloggerFeedServer.Comment c = newComment("29384756102938475610", "Ewa", "Lovely photos");
		check();
		Notification n = shown();
		assertEquals("Ewa wrote", title(n));
		assertEquals("Lovely photos", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The three actions are read, reply and delete, in that order.
		assertEquals(3, n.actions.length);
		Intent open = opens(n.contentIntent);
		assertEquals(SingleCommentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(c.id, open.getStringExtra("EXTRA_SESSION_ID"));
		// The old comment plus the new one.
		assertEquals(2, Proces.storedComments());
		// A null id and name make an anonymous comment. With two unread, a summary replaces the
		// detailed notification.
		newComment(null, null, "Anonymous hello");
		check();
		assertEquals("There are 2 new comments", title(shown()));
		assertEquals(GlownaAktywnosc.class.getName(), opens(shown().contentIntent).getComponent().getClassName());
	}

	// J16: the user's own comments, and nothing new, post no notification
	@Test
	public void ownCommentsAndNothingNewPostNone() throws Exception {
		// Neither a check with nothing new nor one with only the owner's comment notifies, though
		// the owner's comment is stored.
		check();
		newComment(Proces.OWNER, "Owner", "My own answer");
		check();
		assertEquals(2, Proces.storedComments());
		assertNull(shown());
	}

	// J17: "read" marks the comment read, removes the notification and starts the count again; reply and delete open the comment
	@Test
	public void readActionMarksReadAndStartsTheCountAgain() throws Exception {
		BloggerFeedServer.Comment c = newComment("29384756102938475610", "Ewa", "Lovely photos");
		check();
		Notification.Action[] actions = shown().actions;
		assertEquals("reply", opens(actions[1].actionIntent).getStringExtra("action"));
		assertEquals("delete", opens(actions[2].actionIntent).getStringExtra("action"));
		assertEquals(SingleCommentActivity.class.getName(), opens(actions[2].actionIntent).getComponent().getClassName());
		// The read action's saved intent is sent to the service directly, as a tap on it would.
		start(opens(actions[0].actionIntent));
		assertNull(shown());
		assertEquals(1, Proces.count("SELECT id FROM comm WHERE read=1 AND id=" + c.id));
		BloggerFeedServer.Comment next = newComment("17283940561728394056", "Marek", "Another one");
		// After read the count starts again, so one more comment gets a detailed notification, not
		// a summary of two.
		check();
		assertEquals("Marek wrote", title(shown()));
		start(opens(shown().actions[0].actionIntent));
		assertEquals(1, Proces.count("SELECT id FROM comm WHERE read=1 AND id=" + next.id));
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) Telefon.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	// J18: leaving the main screen sets the repeating check; coming back cancels it and clears the count and the notification
	@Test
	public void leavingSetsTheAlarmAndComingBackCancelsIt() throws Exception {
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms();
		// setUp already left the screen, so exactly one alarm is set.
		assertEquals(1, set.size());
		assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());
		// The pref_alarm default of five minutes, in milliseconds.
		assertEquals(5 * 60 * 1000, set.get(0).getIntervalMs());
		assertEquals("check", shadowOf(set.get(0).operation).getSavedIntent().getStringExtra("type"));
		newComment("29384756102938475610", "Ewa", "Lovely photos");
		// Firing the alarm's own intent posts a notification and counts one, and coming back must
		// clear both.
		start(shadowOf(set.get(0).operation).getSavedIntent());
		main.start().resume();
		assertTrue(alarms().isEmpty());
		assertNull(shown());
		// The default of -1 makes a missing key fail here instead of passing as 0.
		assertEquals(0, Telefon.app().getSharedPreferences("notif", 0).getInt("number", -1));
	}

	// J18: with pref_alarm "0" a new start sets no alarm and cancels the one set before
	@Test
	public void alarmOffCancelsTheOneSetBefore() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_alarm", "0").commit();
		// Waits for the screen's tasks and clears static state, so the next launch acts like a new
		// process.
		Proces.restart(main.get());
		ActivityController<GlownaAktywnosc> again = Telefon.launch();
		assertTrue(alarms().isEmpty());
		again.pause();
		assertTrue(alarms().isEmpty());
	}

	// J18: a new interval, or "0", set in settings while the screen runs, counts when it is left next
	@Test
	public void alarmSettingChangedWhileRunningCountsAtTheNextLeave() {
		main.start().resume();
		// The value saved here is used only at the next pause: 10 minutes gives 600000 ms.
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_alarm", "10").commit();
		main.pause();
		assertEquals(10 * 60 * 1000, alarms().get(0).getIntervalMs());
		main.resume();
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_alarm", "0").commit();
		main.pause();
		assertTrue(alarms().isEmpty());
	}

	// J18: StartOnBoot sets the alarm after a reboot when blogs are chosen, and none with pref_alarm "0"
	@Test
	public void bootSetsTheAlarmOnlyWhenItIsOn() {
		main.start().resume();
		// While the screen runs, no alarm is set.
		assertTrue(alarms().isEmpty());
		Telefon.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Telefon.waitFor(() -> alarms().size() == 1);
		assertEquals(5 * 60 * 1000, alarms().get(0).getIntervalMs());
		// Leaving and returning cancels the boot alarm before the second boot.
		main.pause();
		main.start().resume();
		PreferenceManager.getDefaultSharedPreferences(Telefon.app()).edit().putString("pref_alarm", "0").commit();
		Telefon.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Telefon.waitFor(() -> true);
		assertTrue(alarms().isEmpty());
	}
}
