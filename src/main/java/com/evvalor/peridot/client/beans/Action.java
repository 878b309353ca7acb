/*
 * Holds one action parsed from an S2_FIELD_DEL-separated string: field 0 is the display name and
 * field 1 the invocation name, and fewer fields make the constructor throw.
 */
package com.evvalor.peridot.client.beans;

import java.util.Vector;

public class Action {

    public static final int DISPLAY_NAME = 0;
    public static final int INVOCATION_NAME = 1;

    public String DisplayName;
    public String InvocationName;

    public Action(String rawData) {
        Vector fields = Doc.split(rawData, Doc.S2_FIELD_DEL);
        this.DisplayName = (String) fields.elementAt(DISPLAY_NAME);
        this.InvocationName = (String) fields.elementAt(INVOCATION_NAME);
    }

}
