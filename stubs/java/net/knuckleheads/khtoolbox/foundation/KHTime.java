// Stand-in for the KH toolbox's KHTime (net.knuckleheads.khtoolbox, a library no registry serves):
// the time-zone and time-of-day helpers the models and EchoController call.
//
// Time-of-day values ("2000-01-01T17:00:00Z") carry the user's wall-clock time. KHBaseObject parses them as GMT
// and then ADDS getUserTimeDifferenceFromGmtInMs(); for the result to be 17:00 on the device's clock, this
// difference is GMT minus local time (-7,200,000 at GMT+2). todayAtGMTTime reverses the same shift.
package net.knuckleheads.khtoolbox.foundation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KHTime {

	private static final long MS_IN_MINUTE = 60L * 1000L;
	private static final long MS_IN_DAY = 24L * 60L * MS_IN_MINUTE;

	/** GMT minus the device's local time, now, in ms (negative east of Greenwich, e.g. -7,200,000 at GMT+2). */
	public static long getUserTimeDifferenceFromGmtInMs() {
		return -TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public static long getMillisecondsInMinute() {
		return MS_IN_MINUTE;
	}

	/**
	 * Today (device's local date) at the time of day timeOfDay carries, as shifted by KHBaseObject.
	 * A null or epoch-0 argument means "no time" and gives null.
	 */
	public static Date todayAtGMTTime(Date timeOfDay) {
		if (timeOfDay == null || timeOfDay.getTime() == 0) return null;

		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.setTime(timeOfDay);
		long msOfDay = ((gmt.get(Calendar.HOUR_OF_DAY) * 60L + gmt.get(Calendar.MINUTE)) * 60L
				+ gmt.get(Calendar.SECOND)) * 1000L;
		long wallClock = ((msOfDay - getUserTimeDifferenceFromGmtInMs()) % MS_IN_DAY + MS_IN_DAY) % MS_IN_DAY;

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, (int) (wallClock / (60L * MS_IN_MINUTE)));
		today.set(Calendar.MINUTE, (int) (wallClock / MS_IN_MINUTE % 60L));
		today.set(Calendar.SECOND, (int) (wallClock / 1000L % 60L));
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	/** e.g. (17, 5) gives "5:05 PM", (0, 30) gives "12:30 AM". */
	public static String timeStringFromHoursMinutes(int hourOfDay, int minute) {
		int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
		return String.format(Locale.US, "%d:%02d %s", hour, minute, hourOfDay < 12 ? "AM" : "PM");
	}

	/** e.g. "March 5, 2019", read in the calendar's own time zone. */
	public static String getDescriptiveDateString(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
