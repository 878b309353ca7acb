package com.evvalor.peridot.client.palm.i18n;

import com.evvalor.peridot.client.util.DateFormatter;

import java.util.Calendar;

/**
 * Short date and time for the small screen: "HH:MM" today, "M/D HH:MM" on any other day.
 */
public class PalmDateFormatter extends DateFormatter {

    public String getShortDateTime(Calendar c) {
        String time = twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        if (isToday(c))
            return time;
        // MONTH is zero-based; e.g. 14 March at 09:30 gives "3/14 09:30". Month and day are not
        // zero-padded.
        return (c.get(Calendar.MONTH) - Calendar.JANUARY + 1) + "/" + c.get(Calendar.DATE) + " " + time;
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
