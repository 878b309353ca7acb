/*
 * Parses one delimited text document, loaded from a class resource when asked, into items, phone
 * numbers and an action history. The constructor cuts the text into sections and passes section 0
 * to loadItems, section 1 to loadMyTravelNumbers and section 2 to loadActionHistory. Each of these
 * cuts its section into items, builds one bean per item, and that bean splits on the finer
 * delimiters, always through the static split. findItem and isAnyItemToday then query the parsed
 * Items.
 */
package com.evvalor.peridot.client.beans;

import com.evvalor.peridot.client.util.DateFormatter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class Doc {

    /**
     * Delimiters nest from coarsest to finest: sections, items, fields, the actions inside one
     * field, and the fields inside one action.
     */
    public static final String DOC_SECTION = "@-1@";
    public static final String ITEM_DEL = "@0@";
    public static final String FIELD_DEL = "@1@";
    public static final String SUBFIELD_DEL = "@2@";
    public static final String S2_FIELD_DEL = "@3@";

    // doc content, parsed elements
    public Vector Items;
    public Vector MyTravelNumbers;
    public Vector ActionHistory;

    // data sourcing
    public static final int DATA_LOC_RESOURCE = 0;
    public static final int DATA = 1;

    static final int PHONE_NUM_FORMATTED = 0;
    static final int PHONE_NUM_DESC = 1;

    private String raw;

    public Doc(String data, int dataLoc) {

        if (dataLoc == DATA_LOC_RESOURCE) {

            data = this.loadDoc(data);
        }

        // raw keeps the text before carriage returns are blanked, so getRawData returns exactly
        // what was loaded or passed in.
        this.raw = data;

        // Each '\r' becomes a space, so CRLF text later split on "\n" in DocItem leaves a trailing
        // space rather than a carriage return.
        data = data.replace('\r', ' ');

        // An empty document gives no section pieces, so the elementAt(0) below throws; sections 1
        // and 2 are optional and default to empty vectors.
        Vector sectionStrings = Doc.split(data, DOC_SECTION);

        //  load parts into memory
        Items = this.loadItems((String) sectionStrings.elementAt(0));

        // phone numbers
        if (sectionStrings.size() > 1) {
            MyTravelNumbers = loadMyTravelNumbers((String) sectionStrings.elementAt(1));
        } else {
            MyTravelNumbers = new Vector();
        }
        // action history
        if (sectionStrings.size() > 2) {
            ActionHistory = this.loadActionHistory((String) sectionStrings.elementAt(2));
        } else {
            ActionHistory = new Vector();
        }


    }

    public String getRawData() {
        return this.raw;
    }

    // load a resource file into a string
    public String loadDoc(String location) {

        // A missing or unreadable resource fails with its cause, rather than returning part of it.
        StringBuffer sb = null;

        try {

            InputStream inputStream = getClass().getResourceAsStream(location);
            InputStreamReader isr = new InputStreamReader(inputStream);
            sb = new StringBuffer();
            int c = -1;

            // Reads one char at a time with the platform default encoding until read returns -1.
            while ((c = isr.read()) >= 0) {  // read a character
                sb.append((char) c);
            }

            inputStream.close();

        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException("Can't load " + location + ": " + t.toString());
        }

        return sb.toString();
    }

    public Vector loadItems(String rawData) {

        Vector itemStrings = Doc.split(rawData, ITEM_DEL);

        Vector items = new Vector();

        for (int i = 0; i < itemStrings.size(); i++) {
            items.addElement(new DocItem((String) itemStrings.elementAt(i)));
        }

        return items;
    }

    public static Vector split(String input, String delimiter) {
        Vector v = new Vector();

        int dp = -1;
        while ((dp = input.indexOf(delimiter)) >= 0) {
            v.addElement(input.substring(0, dp));
            input = input.substring(dp + delimiter.length());
        }

        if (input.length() > 0) {
            v.addElement(input);
        }

        return v;
    }

    Vector loadMyTravelNumbers(String rawData) {

        Vector pns = new Vector();

        Vector pnStrings = Doc.split(rawData, ITEM_DEL);

        // for each raw phone number, extract the fields
        for (int i = 0; i < pnStrings.size(); i++) {

            // A piece with fewer than two fields makes elementAt throw
            // ArrayIndexOutOfBoundsException.
            Vector fields = Doc.split((String) pnStrings.elementAt(i), FIELD_DEL);

            // Field 0 is the formatted number and field 1 the description.
            pns.addElement(new PhoneNumber((String) fields.elementAt(PHONE_NUM_FORMATTED), (String) fields.elementAt(PHONE_NUM_DESC)));
        }

        return pns;
    }


    public Vector loadActionHistory(String rawData) {

        Vector ah = new Vector();

        Vector ahStrings = Doc.split(rawData, ITEM_DEL);

        // for each raw history item, extract the fields
        for (int i = 0; i < ahStrings.size(); i++) {
            ah.addElement(new ActionHistoryEntry((String) ahStrings.elementAt(i)));
        }

        return ah;
    }


    public boolean isAnyItemToday() {

        // walk through all items
        for (int i = 0; i < Items.size(); i++) {
            DocItem item = (DocItem) Items.elementAt(i);
            // Stops at the first item that DateFormatter.isToday accepts; an empty Items list
            // gives false.
            if (DateFormatter.isToday(item.StartTime)) {
                return true;
            }
        }


        return false;
    }

    public DocItem findItem(DocItem target) {
        // walk through all items
        for (int i = 0; i < Items.size(); i++) {
            DocItem d = (DocItem) Items.elementAt(i);
            // Matches by ObjectIdentity alone; items parsed without an identity field keep the
            // default 0 and so match one another.
            if (target.ObjectIdentity == d.ObjectIdentity) {
                return d;
            }
        }


        return null;

    }


}
