/*
 * Schedules the repeating comment check when a broadcast arrives. It reads the check interval in
 * minutes from the pref_alarm preference and, when that is above zero and at least one blog is
 * selected, sets a wake-up alarm that starts CommentCheckingService with type check.
 */
package cyvelix.profilki.commentmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class StartOnBoot extends BroadcastReceiver {

	private BlogListStorage blogListStorage;

	public StartOnBoot() {}

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Minutes are converted to milliseconds, so the default of 5 gives 5*60*1000 = 300000 ms;
		// a value of 0 skips scheduling.
		int timeForAlarm = Integer.parseInt(prefs.getString("pref_alarm", "5")) * 60 * 1000;
		if(timeForAlarm > 0) {
			blogListStorage = new BlogListStorage(context);
			if(blogListStorage.getNumberSelected() > 0) {
				Log.i("aaa","Wystartowalismy przy reboocie..");
				Intent serviceIntent = new Intent(context, CommentCheckingService.class);
				serviceIntent.putExtra("type", "check");
				PendingIntent pendingIntent = PendingIntent.getService(context, 987454321, serviceIntent, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The first check runs one interval from now and then repeats every interval.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeForAlarm, timeForAlarm, pendingIntent);
			}
			blogListStorage = null;
		}
	}
	
	
}
