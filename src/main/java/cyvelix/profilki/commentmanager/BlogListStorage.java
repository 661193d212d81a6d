/*
 * Persists, in the private "bloglist" preferences, the user's blogs, the subset chosen for
 * display, and per-blog bookkeeping: comment totals, oldest and newest timestamps, the author, a
 * reply draft and the last run version code. Blogs are stored as indexed key pairs
 * BLOGLIST_i_ID/NAME and BLOGLIST_SELECTED_i_ID/NAME with separate count keys. Every reader loops
 * up to the stored count, so setAll and setSelected must write keys and counts together. Rows are
 * [id, name], with an optional third "1"/"0" selection flag. checkValid decides whether the stored
 * list is fresh, falling back to a comparison with blogs fetched by BloggerConnectHelper.
 */
package cyvelix.profilki.commentmanager;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class BlogListStorage {

	AccountManager accountManager;
	Context mContext;
	private SharedPreferences preferences;

	public BlogListStorage(Context context) {
		mContext = context;
		preferences = context.getSharedPreferences("bloglist", Context.MODE_PRIVATE);
	}

	/**
	 * Each row needs at least id and name. Keys left over from an earlier, longer list stay in
	 * place but lie beyond getNumberAll, so readers ignore them.
	 */
	public void setAll(ArrayList<ArrayList<String>> blogList) {
		SharedPreferences.Editor editor = preferences.edit();
		int i = 0;
		for (ArrayList<String> item : blogList) {
			editor.putString("BLOGLIST_" + i + "_ID", item.get(0));
			editor.putString("BLOGLIST_" + i + "_NAME", item.get(1));
			i++;
		}
		editor.commit();
		setNumberAll(i);
	}

	/**
	 * A single-row list is stored as selected regardless of any flag. Otherwise only rows whose
	 * third element is "1" are kept, so those rows must carry the flag.
	 */
	public void setSelected(ArrayList<ArrayList<String>> blogList) {
		SharedPreferences.Editor editor = preferences.edit();
		int i = 0;
		if (blogList.size() == 1) {
			editor.putString("BLOGLIST_SELECTED_" + i + "_ID", blogList.get(0).get(0));
			editor.putString("BLOGLIST_SELECTED_" + i + "_NAME", blogList.get(0).get(1));
			i++;
		} else {
			for (ArrayList<String> item : blogList) {
				if (item.get(2).equals("1")) {
					editor.putString("BLOGLIST_SELECTED_" + i + "_ID", item.get(0));
					editor.putString("BLOGLIST_SELECTED_" + i + "_NAME", item.get(1));
					i++;
				}
			}
		}
		// The loop below reads the old count from preferences, so the new count must be written
		// only after it. For example, 3 previously selected and 1 now removes indexes 1 and 2.
		int real_i = i;

		if (getNumberSelected() > i) {
			while (getNumberSelected() > i) {
				editor.remove("BLOGLIST_SELECTED_" + i + "_ID");
				editor.remove("BLOGLIST_SELECTED_" + i + "_NAME");
				i++;

			}
		}
		editor.commit();
		setNumberSelected(real_i);
	}

	public ArrayList<ArrayList<String>> getSelected() {
		ArrayList<ArrayList<String>> selectedBlogs = new ArrayList<ArrayList<String>>();

		for (int i = 0; i < getNumberSelected(); i++) {
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(preferences.getString("BLOGLIST_SELECTED_" + i + "_ID", null));
			tmp.add(preferences.getString("BLOGLIST_SELECTED_" + i + "_NAME", null));
			selectedBlogs.add(tmp);
		}

		return selectedBlogs;
	}

	public ArrayList<String> getSelectedPureNames() {
		ArrayList<String> selectedBlogs = new ArrayList<String>();

		for (int i = 0; i < getNumberSelected(); i++) {
			selectedBlogs.add(preferences.getString("BLOGLIST_SELECTED_" + i + "_NAME", null));
		}

		return selectedBlogs;
	}

	/**
	 * Position is not checked against the count; an unused position yields null.
	 */
	public String GetSelectedIdFromPosition(int position) {
		String r;
		r = preferences.getString("BLOGLIST_SELECTED_" + position + "_ID", null);
		return r;

	}

	/**
	 * Linear search over the selected slots; returns null when the id is not selected.
	 */
	public String GetSelectedNameFromId(String id) {
		String r = null;
		for (int i = 0; i < getNumberSelected(); i++) {
			if (preferences.getString("BLOGLIST_SELECTED_" + i + "_ID", null).equals(id)) {
				r = preferences.getString("BLOGLIST_SELECTED_" + i + "_NAME", null);
				break;
			}
		}
		return r;

	}

	public boolean CheckIfBlogIdIdSelected(String id) {
		for (int i = 0; i < getNumberSelected(); i++) {
			if (preferences.getString("BLOGLIST_SELECTED_" + i + "_ID", null).equals(id)) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<String> getSelectedIds() {

		ArrayList<String> selectedBlogs = new ArrayList<String>();

		for (int i = 0; i < getNumberSelected(); i++) {
			selectedBlogs.add(preferences.getString("BLOGLIST_SELECTED_" + i + "_ID", null));
		}

		return selectedBlogs;
	}

	public ArrayList<ArrayList<String>> getAll() {
		ArrayList<ArrayList<String>> allBlogs = new ArrayList<ArrayList<String>>();

		for (int i = 0; i < getNumberAll(); i++) {
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(preferences.getString("BLOGLIST_" + i + "_ID", null));
			tmp.add(preferences.getString("BLOGLIST_" + i + "_NAME", null));
			allBlogs.add(tmp);
		}

		return allBlogs;
	}

	/**
	 * Mutates and returns the given list. Rows of [id, name] get "1" appended when their id is
	 * among the stored selected ids and "0" otherwise. Whether flags already exist is judged from
	 * the first row only, so the list must be non-empty.
	 */
	public ArrayList<ArrayList<String>> getWithSelected(ArrayList<ArrayList<String>> blogList) {

		if (blogList == null) {
			return null;
		} else {
			if (blogList.get(0).size() == 3) {
				// jeżeli ktoś podał listę z zaznaczeniami -> zwróć bez zmian
				return blogList;
			} else {
				ArrayList<ArrayList<String>> blogListSelected = getSelected();
				ArrayList<String> selectedNumbers = new ArrayList<String>();

				for (ArrayList<String> item : blogListSelected) {
					selectedNumbers.add(item.get(0));
				}

				for (int i = 0; i < blogList.size(); i++) {

					if (blogList.get(i).size() == 2) {
						// jeżeli są stringi z numerami i nazwami to dodaj
						// informację o selected
						if (selectedNumbers.contains(blogList.get(i).get(0)))
							blogList.get(i).add("1");
						else
							blogList.get(i).add("0");
					}
				}
				return blogList;
			}
		}
	}

	/**
	 * Fetches the current blog list and compares ids position by position with the stored
	 * BLOGLIST_i_ID in both directions, so any reordering, addition or removal counts as a change.
	 * A match refreshes the timestamp and a mismatch sets it to 0. With no fetched list it returns
	 * false and leaves the timestamp alone.
	 */
	private boolean checkDeep() {
		boolean takieSame = false;
		BloggerConnectHelper bloggerConnectHelper = new BloggerConnectHelper(mContext);
		ArrayList<ArrayList<String>> blogsArray = bloggerConnectHelper
				.blogsArray();
		if (blogsArray != null) {
			takieSame = true;
			int i = 0;
			for (ArrayList<String> item : blogsArray) {
				if (!item.get(0).equals(preferences.getString("BLOGLIST_" + i + "_ID", null))) {
					takieSame = false;
				}
				i++;
			}

			for (int j = 0; j < getNumberAll(); j++) {
				if (j >= blogsArray.size() || !blogsArray.get(j).get(0).equals(preferences.getString("BLOGLIST_" + j + "_ID", null))) {
					takieSame = false;
				}
			}
			setValid(takieSame);
			return takieSame;
		} else {
			// nie ma połączenia -> pomijamy sprawdzenie
			return takieSame;
		}
	}

	/**
	 * On the first success it also records INIT_DATE, which then stays until the store is cleared.
	 */
	public void setValid(boolean success) {
		Long expires = (long) 0;
		if (success) {
			expires = System.currentTimeMillis() / 1000;
			if (getInitDate() == 0) {
				setInitDate();
			}
			Log.i("aaa", "init set");
		}
		Log.i("aaa", "init: " + getInitDate());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("BLOGLIST_EXPIRIES", expires);
		editor.commit();
	}

	public boolean checkValid() {
		Long expires = preferences.getLong("BLOGLIST_EXPIRIES", 0);
		Long tn = (System.currentTimeMillis() / 1000);
		// Example: stored 1000 and now 4000 gives 4000 < 4600, so the list is fresh without
		// network; at 5000 it falls to checkDeep. A stored 0 always means stale.
		if (tn < expires + 3600) {
			return true;
		} else {
			if (expires == 0)
				return false;
			else
				return checkDeep();
		}

	}

	public int getNumberAll() {
		return preferences.getInt("BLOGLIST_NUMBER_ALL", 0);
	}

	public int getNumberSelected() {
		return preferences.getInt("BLOGLIST_NUMBER_SELECTED", 0);
	}

	public void setNumberAll(int number) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("BLOGLIST_NUMBER_ALL", number);
		editor.commit();
	}

	public void setNumberSelected(int number) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("BLOGLIST_NUMBER_SELECTED", number);
		editor.commit();
	}

	public String getTotal(String blog) {
		return preferences.getString("BLOG_" + blog + "_TOTAL", null);
	}

	public void setTotal(String blog, int total) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("BLOG_" + blog + "_TOTAL", String.valueOf(total));
		editor.commit();
	}

	public int getInitDate() {
		return preferences.getInt("INIT_DATE", 0);
	}

	public void setInitDate() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("INIT_DATE", MyDate.currentTimestamp());
		editor.commit();
	}

	/**
	 * A missing value defaults to the current timestamp from MyDate, so any earlier date counts as
	 * older. A null blog reads the global BLOG_OLDEST.
	 */
	public int getOldest(String blog) {
		return (blog != null ? preferences.getInt("BLOG_" + blog + "_OLDEST", MyDate.currentTimestamp()) : preferences.getInt("BLOG_OLDEST",
				MyDate.currentTimestamp()));
	}

	/**
	 * Reads the same keys as getOldest, but 6 marks a missing value, which getOldestValid filters
	 * out.
	 */
	public int getOldestAsRestriction(String blog) {
		Log.i("aaa", "Get oldest as restriction.." + blog);
		return (blog != null ? preferences.getInt("BLOG_" + blog + "_OLDEST", 6) : preferences.getInt("BLOG_OLDEST", 6));
	}

	/**
	 * For one blog it returns the stored value, possibly the 6 marker. For null it takes the
	 * largest stored value among selected blogs, skipping 6, and returns 0 if none has one.
	 * Example: values 100, 6 and 250 give 250.
	 */
	public int getOldestValid(String blog) {
		Log.i("aaa", "Oldest pustego:" + preferences.getInt("BLOG_3300910022931789362" + "_OLDEST", 6));
		int t = 0;
		if (blog != null) {
			t = getOldestAsRestriction(blog);
		} else {
			for (String blogLoop : getSelectedIds()) {
				int temp = getOldestAsRestriction(blogLoop);
				Log.i("aaa", blogLoop + "gggggg" + temp + ", t: " + t);
				if (temp > t && temp != 6)
					t = temp;
			}
		}
		return t;
	}

	public int getOldest() {
		return preferences.getInt("BLOG_OLDEST", MyDate.currentTimestamp());
	}

	/**
	 * Only moves the per-blog and global values earlier. Both comparisons read committed state, so
	 * each is judged against values from before this call.
	 */
	public void setOldest(String blog, int date) {
		if ("3300910022931789362".equals(blog))
			Log.i("aaa", "data wstawiana do OLDEST pustego:" + date);
		SharedPreferences.Editor editor = preferences.edit();
		if (blog != null) {
			if (date < getOldest(blog))
				editor.putInt("BLOG_" + blog + "_OLDEST", date);
		}
		if (date < getOldest()) {
			editor.putInt("BLOG_OLDEST", date);
		}

		editor.commit();
	}

	/**
	 * Overwrites both values unconditionally, unlike setOldest, so they can also move later.
	 */
	public void resetOldest(String blog, int date) {
		if ("3300910022931789362".equals(blog))
			Log.i("aaa", "data resetowania do OLDEST pustego:" + date);
		SharedPreferences.Editor editor = preferences.edit();
		if (blog != null) {
			editor.putInt("BLOG_" + blog + "_OLDEST", date);
		}
		editor.putInt("BLOG_OLDEST", date);

		editor.commit();
	}

	/**
	 * Removing the keys makes getOldest fall back to the current time.
	 */
	public void fullResetOldest(String blog) {
		SharedPreferences.Editor editor = preferences.edit();
		if (blog != null) {
			editor.remove("BLOG_" + blog + "_OLDEST");
		}
		editor.remove("BLOG_OLDEST");

		editor.commit();
	}

	public Integer getNewest(String blog) {
		int ret = 0;
		if (blog != null) {
			ret = preferences.getInt("BLOG_" + blog + "_NEWEST", 6); // 6 =
																		// default
																		// null
																		// value
		} else {
			ret = preferences.getInt("BLOG_NEWEST", 6);
		}
		return ret == 6 ? null : ret;
	}

	public Integer getNewest() {
		int ret = preferences.getInt("BLOG_NEWEST", 6);
		return ret == 6 ? null : ret;
	}

	/**
	 * Only moves values later, and a missing value (null) takes any date. The per-blog and global
	 * values are compared separately, so the global one tracks the latest date across all blogs.
	 */
	public void setNewest(String blog, int date) {
		SharedPreferences.Editor editor = preferences.edit();
		if (blog != null) {
			if (getNewest(blog) != null) {
				if (date > getNewest(blog))
					editor.putInt("BLOG_" + blog + "_NEWEST", date);
			} else {
				editor.putInt("BLOG_" + blog + "_NEWEST", date);
			}
		}
		if (getNewest() != null) {
			if (date > getNewest())
				editor.putInt("BLOG_NEWEST", date);
		} else {
			editor.putInt("BLOG_NEWEST", date);
		}

		editor.commit();
	}

	/**
	 * Writes the 6 marker rather than removing the key, and resets either the blog's value or the
	 * global one, never both.
	 */
	public void fullResetNewest(String blog) {
		SharedPreferences.Editor editor = preferences.edit();
		if (blog != null) {
			editor.putInt("BLOG_" + blog + "_NEWEST", 6);
		} else {
			editor.putInt("BLOG_NEWEST", 6);
		}

		editor.commit();
	}

	/**
	 * Returns the current version code when a reset is needed, 0 when nothing changed, or null
	 * when the package lookup fails. With no recorded version, a stored blog list returns the
	 * current code; an empty store instead records the current code and returns 0. Otherwise, a
	 * stored code lower than the current one returns the current code.
	 */
	public Integer checkIfNew() {
		Integer ret = null;
		if (preferences.getLong("lastRunVersionCode", 0) == 0) {
			if (getNumberAll() > 0) {
				try {
					PackageInfo pInfo = mContext
							.getPackageManager()
							.getPackageInfo(
									mContext.getPackageName(),
									PackageManager.GET_META_DATA);
					ret = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				try {
					PackageInfo pInfo = mContext
							.getPackageManager()
							.getPackageInfo(
									mContext.getPackageName(),
									PackageManager.GET_META_DATA);
					SharedPreferences.Editor editorFirst = preferences.edit();
					editorFirst.putLong("lastRunVersionCode", pInfo.versionCode);
					editorFirst.commit();
					ret = 0;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

		} else {
			try {
				PackageInfo pInfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(),
								PackageManager.GET_META_DATA);
				Log.i("aaa",
						pInfo + " stara, a nowa:"
								+ preferences.getLong("lastRunVersionCode", 0));
				ret = preferences.getLong("lastRunVersionCode", 0) < pInfo.versionCode ? pInfo.versionCode
						: 0;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Clears the app's default preferences and this store. It restores the blog lists, expiry time
	 * and author only when some blogs were selected, and always writes the given version code. It
	 * then resets GlownaAktywnosc state and deletes the database contents through DbAdapter.
	 */
	public void resetPrefs(Integer version) {
		Log.i("aaa", "reseting all");

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor appPref;
		appPref = settings.edit();
		appPref.clear();
		appPref.commit();

		// The snapshot must be taken before the clear below, because bl is the same "bloglist"
		// file as preferences.
		ArrayList<ArrayList<String>> tmpAll = getAll();
		ArrayList<ArrayList<String>> tmpSelected = getSelected();
		Long now = System.currentTimeMillis() / 1000;
		// Defaults to now when absent, so restored lists count as freshly validated.
		long tmpExp = preferences.getLong("BLOGLIST_EXPIRIES", now);
		String tmpAuth = getAuthor();

		SharedPreferences bl;
		bl = mContext.getSharedPreferences("bloglist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = bl.edit();
		editor.clear();
		editor.commit();

		if (tmpSelected != null && tmpSelected.size() > 0) {
			editor = preferences.edit();
			editor.putLong("lastRunVersionCode", version);
			editor.putLong("BLOGLIST_EXPIRIES", tmpExp);
			editor.commit();
			setAuthor(tmpAuth);
			setAll(tmpAll);
			// Appending "1" makes setSelected keep every row when more than one is selected; a
			// single row is kept anyway.
			for (ArrayList<String> item : tmpSelected)
				item.add("1"); // setSelected bierze z kilku blogow te zaznaczone "1"
			setSelected(tmpSelected);
		} else {
			editor = preferences.edit();
			editor.putLong("lastRunVersionCode", version);
			editor.commit();
		}

		GlownaAktywnosc.resetAll();
		if (GlownaAktywnosc.cur != null)
			GlownaAktywnosc.cur.close();
		DbAdapter dbAdapter;

		dbAdapter = new DbAdapter(mContext);
		dbAdapter.open();
		dbAdapter.delete();
		dbAdapter.close();

	}

	public void setAuthor(String author) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("author", author);
		editor.commit();
	}

	public String getAuthor() {
		return preferences.getString("author", "0");
	}

	public void setReplyBackup(String id, String msg) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("replyBackupId", id);
		editor.putString("replyBackupMsg", msg);
		editor.commit();
	}

	/**
	 * Returns the saved text only when the saved id matches the given one, otherwise null.
	 */
	public String getReplyBackup(String id) {
		return preferences.getString("replyBackupId", "0").equals(id) ? preferences.getString("replyBackupMsg", "")
				: null;

	}

}
