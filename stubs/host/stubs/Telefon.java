/*
 * The phone's part, which Robolectric hosts: the Google account in its account manager, the
 * network, the launcher's start of the main screen, and a user's wait while the app's tasks run.
 * Used by the start (Start) and the tests alike.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cyvelix.profilki.commentmanager.GlownaAktywnosc;
import cyvelix.profilki.commentmanager.R;

public class Telefon {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void googleAccount(String token) {
		Account account = new Account("owner@gmail.com", "com.google");
		AccountManager am = AccountManager.get(app());
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "blogger", token);
	}

	public static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static ActivityController<GlownaAktywnosc> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), GlownaAktywnosc.class);
		return Robolectric.buildActivity(GlownaAktywnosc.class, intent).setup();
	}

	/** Lets time pass on the main looper, as on a phone, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("the app did not get there in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a new dialog to show, and returns it. */
	public static AlertDialog dialog(AlertDialog before) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The main list's comment rows as a user reads them: the texts of each row, joined by " | ". */
	public static List<String> rows(GlownaAktywnosc activity) {
		ListView list = (ListView) activity.findViewById(R.id.listViewComments);
		List<String> rows = new ArrayList<String>();
		if (list.getAdapter() == null) return rows;
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) s.append(s.length() > 0 ? " | " : "").append(t);
			}
		return s.toString();
	}
}
