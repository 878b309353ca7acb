package com.evvalor.peridot.client.util;

import java.util.Calendar;
import java.util.Date;

/**
 * <ul>
 *   <li><code>public static boolean isToday()</code>
 *   <p>- checks whether a date falls on the current day</p></li>
 * 	<li><code>public abstract String getShortDateTime()</code>
 *   <p>- produces a short statement representing a date and time as a single string.</p></li>
 * </ul>
 *
 */
public abstract class DateFormatter {
	/* true means the given date is on the same day, month and year as now.
	 */
	public static boolean isToday(Calendar otherDate) {
		// Calendar.getInstance() already holds the current time in the default time zone, so
		// setting it from a new Date changes nothing.
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		
		// All three fields must match, since the same day number recurs every month and the same
		// month every year.
		if (otherDate.get(Calendar.DATE) == now.get(Calendar.DATE) && 
			otherDate.get(Calendar.MONTH) == now.get(Calendar.MONTH) && 
			otherDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)) return true;
		else return false;	
	}

	public abstract String getShortDateTime(Calendar c);
}
