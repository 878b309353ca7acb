/*
 * Parses one action-history record split on FIELD_DEL into timestamp, display name, item summary
 * and result document, all required; a fifth field, when present, fills ResultImageURL, which
 * otherwise stays null.
 */
package com.evvalor.peridot.client.beans;

import java.util.Vector;

public class ActionHistoryEntry {

    public String Timestamp;
    public String DisplayName;
    public String ItemSummary;
    public String ResultDoc;
    public String ResultImageURL;

    public ActionHistoryEntry(String rawData) {
        Vector v = Doc.split(rawData, Doc.FIELD_DEL);
        this.Timestamp = (String) v.elementAt(0);
        this.DisplayName = (String) v.elementAt(1);
        this.ItemSummary = (String) v.elementAt(2);
        this.ResultDoc = (String) v.elementAt(3);
        if (v.size() > 4) {
            this.ResultImageURL = (String) v.elementAt(4);
        }

    }

}
