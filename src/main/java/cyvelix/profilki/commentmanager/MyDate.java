package cyvelix.profilki.commentmanager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// daty komentarzy jako znaczniki czasu w sekundach
public class MyDate {

	public static int currentTimestamp() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	// czas RFC 3339 w UTC dla published-min i published-max, bez znakow do escapowania w URL
	public static String timestampToISODate(int timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timestamp * 1000L));
	}

	// dzisiaj i wczoraj slowami z godzina, starsze jako data
	public static String getReadable(int timestamp, String today, String yesterday) {
		Date date = new Date(timestamp * 1000L);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		if (!date.before(day.getTime()))
			return today + " " + time;
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (!date.before(day.getTime()))
			return yesterday + " " + time;
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date);
	}
}
