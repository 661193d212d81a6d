package cyvelix.profilki.commentmanager;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import stubs.BloggerFeedServer;

/** Each test as a fresh start of the app's process, with the stand-in for the feeds. */
class Proces {

	static final String OWNER = "01234567890123456789";
	static final String TOKEN = "token-blogger-1";

	static final String BLOG_A = "3300910022931789362", BLOG_B = "5512340987612345678", POST_A = "8001", POST_B = "8002";

	static BloggerFeedServer server;

	/** A fresh process with the stand-in for the feeds. */
	static BloggerFeedServer start() throws Exception {
		reset();
		server = new BloggerFeedServer(OWNER, "Owner");
		server.acceptToken(TOKEN);
		System.setProperty("blogger.feeds", server.start());
		return server;
	}

	/** A new start of the app's process, once the screen's tasks are done: its static fields as a new start has them. */
	static void restart(android.app.Activity activity) throws Exception {
		settled(activity);
		reset();
	}

	/** Waits until the tasks of the screen or service are done. */
	static void settled(Object activity) throws IllegalAccessException {
		for (Field f : activity.getClass().getDeclaredFields())
			if (android.os.AsyncTask.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) f.get(activity);
				stubs.Telefon.waitFor(() -> task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED);
			}
	}

	private static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { GlownaAktywnosc.class, DatabaseHelper.class, CommentCheckingService.class, SingleCommentActivity.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					if (f.getType() == SparseArray.class) f.set(null, new SparseArray<String>());
					else if (f.getType() == boolean.class) f.setBoolean(null, false);
					else if (f.getType() == int.class) f.setInt(null, 0);
					else f.set(null, null);
				}
	}

	/** Blogs A (and with two, B) that the owner manages, each with one post. */
	static void blogs(int count) {
		server.addBlog(BLOG_A, "Blog A", true);
		server.addPost(POST_A, "http://blog-a.blogspot.com/2026/12/first-post.html");
		if (count > 1) {
			server.addBlog(BLOG_B, "Blog B", true);
			server.addPost(POST_B, "http://blog-b.blogspot.com/2026/12/second-post.html");
		}
	}

	/** The app was first started long before the comments, so theirs count as new (unread). */
	static void installedLongAgo() {
		stubs.Telefon.app().getSharedPreferences("bloglist", 0).edit().putInt("INIT_DATE", (int) now() - 3600 * 100).commit();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static int storedComments() {
		return count("SELECT id FROM comm");
	}

	static int unread() {
		return count("SELECT id FROM comm WHERE read=0");
	}

	static int count(String query) {
		android.database.Cursor c = DatabaseHelper.getInstance(stubs.Telefon.app()).getReadableDatabase().rawQuery(query, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Lets the app's background tasks end first, so that none reports into the next test. */
	static void stop() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		stubs.Telefon.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		if (server != null) server.stop();
		server = null;
	}
}
