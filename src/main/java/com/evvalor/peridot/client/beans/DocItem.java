/*
 * Builds one document item from a FIELD_DEL-separated record. Field 0 holds a start time and an
 * optional last-changed time, fields 1 and 2 the two-line and multi-line text, and field 3 the
 * full text. Optional fields 4 and 5 hold the actions, which loadActions parses into Action beans,
 * and a numeric identity.
 */
package com.evvalor.peridot.client.beans;

import com.evvalor.peridot.client.util.DateFormatter;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class DocItem {

    static final String DATE_FIELD_DEL = "/";

    static final int START_TIME = 0;
    static final int TWO_LINE = 1;
    static final int MULTI_LINE = 2;
    static final int FULL_TEXT = 3;
    static final int ACTIONS_RAW = 4;
    static final int OBJ_IDENTITY = 5;

    // indexed by 1-based month number; index 0 also maps to January
    static final int[] months = {
            Calendar.JANUARY,
            Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH,
            Calendar.APRIL, Calendar.MAY, Calendar.JUNE,
            Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER,
            Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER
    };

    public Calendar StartTime;
    public Calendar LastChangedGMT;
    public Calendar LastViewed;  // not persisted
    public int ObjectIdentity;
    public String[] TwoLine;
    public String[] MultiLine;
    public String FullText;
    public Vector Actions;

    public DocItem(String rawData) {

        Vector fields = Doc.split(rawData, Doc.FIELD_DEL);
        // Date fields are slash-separated: month, day, year and HHMM, optionally followed by the
        // same four for the last-changed time. For example, month "3" maps through months[3] to
        // MARCH, and "0930" gives hour 9 and minute 30.
        Vector dateFields = Doc.split((String) fields.elementAt(START_TIME), DATE_FIELD_DEL);

        // Starting from the current time means seconds and milliseconds keep their current values,
        // since only month, date, year, hour and minute are set.
        StartTime = Calendar.getInstance();
        int monthIndex = Integer.parseInt((String) dateFields.elementAt(0));
        StartTime.set(Calendar.MONTH, months[monthIndex]);
        StartTime.set(Calendar.DATE, Integer.parseInt((String) dateFields.elementAt(1)));
        StartTime.set(Calendar.YEAR, Integer.parseInt((String) dateFields.elementAt(2)));
        StartTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(((String) dateFields.elementAt(3)).substring(0, 2)));
        StartTime.set(Calendar.MINUTE, Integer.parseInt(((String) dateFields.elementAt(3)).substring(2)));

        // Fewer than eight date fields leaves LastChangedGMT null.
        if (dateFields.size() >= 8) {
            // lastchanged time
            LastChangedGMT = Calendar.getInstance();
            monthIndex = Integer.parseInt((String) dateFields.elementAt(4));
            LastChangedGMT.set(Calendar.MONTH, months[monthIndex]);
            LastChangedGMT.set(Calendar.DATE, Integer.parseInt((String) dateFields.elementAt(5)));
            LastChangedGMT.set(Calendar.YEAR, Integer.parseInt((String) dateFields.elementAt(6)));
            LastChangedGMT.set(Calendar.HOUR_OF_DAY, Integer.parseInt(((String) dateFields.elementAt(7)).substring(0, 2)));
            LastChangedGMT.set(Calendar.MINUTE, Integer.parseInt(((String) dateFields.elementAt(7)).substring(2)));
            LastChangedGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        Vector twoLineViewLines = Doc.split((String) fields.elementAt(TWO_LINE), "\n");
        // TwoLine always has two entries; a missing second line becomes the empty string.
        this.TwoLine = new String[]{
                (String) twoLineViewLines.elementAt(0),
                (twoLineViewLines.size() > 1) ? (String) twoLineViewLines.elementAt(1) : ""
        };

        Vector lines = Doc.split((String) fields.elementAt(MULTI_LINE), "\n");
        // An empty multi-line field yields a zero-length array, because split returns no pieces
        // for empty input.
        this.MultiLine = new String[lines.size()];
        lines.copyInto(this.MultiLine);

        this.FullText = (String) fields.elementAt(FULL_TEXT);

        // is action present?
        if (fields.size() > ACTIONS_RAW) {
            this.Actions = loadActions((String) fields.elementAt(ACTIONS_RAW));
        } else {
            this.Actions = new Vector();
        }

        // objectIdentity
        if (fields.size() > OBJ_IDENTITY) {
            // Without field 5, ObjectIdentity stays 0, which Doc.findItem compares like any other
            // identity.
            this.ObjectIdentity = Integer.parseInt((String) fields.elementAt(OBJ_IDENTITY));
        }

        // LastViewed is stamped with the construction time and doubles as the 'now' used in the
        // check below.
        this.LastViewed = Calendar.getInstance();

        if (LastChangedGMT != null) {
            System.out.println("Item " + this.TwoLine[0] + " last changed " + LastChangedGMT.getTime().toString());
            // A last-changed time later than construction is replaced by the current time, so it
            // never lies ahead of LastViewed.
            if (LastChangedGMT.after(LastViewed)) {
                System.out.println("Item " + this.TwoLine[0] + " last changed in the 'future'... changing to 'now'");
                LastChangedGMT = Calendar.getInstance();
            }
        }

    }

    public static Vector loadActions(String rawData) {

        // Each SUBFIELD_DEL piece is one action, whose own fields Action splits on S2_FIELD_DEL.
        Vector actionStrings = Doc.split(rawData, Doc.SUBFIELD_DEL);

        Vector actions = new Vector();

        for (int i = 0; i < actionStrings.size(); i++) {
            actions.addElement(new Action((String) actionStrings.elementAt(i)));
        }

        return actions;
    }

    public String getShortStartTime(DateFormatter df) {
        return df.getShortDateTime(StartTime);

    }

    public String getNewlineJoinedMultiline() {
        StringBuffer sb = new StringBuffer();
        // Every line, including the last, is followed by a newline: [a, b] gives "a\nb\n", and an
        // empty array gives "".
        for (int j = 0; j < MultiLine.length; j++) {
            sb.append(MultiLine[j]);
            sb.append("\n");
        }
        return sb.toString();
    }

}
