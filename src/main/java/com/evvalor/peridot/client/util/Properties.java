package com.evvalor.peridot.client.util;

import javax.microedition.midlet.MIDlet;

public class Properties {
  MIDlet midlet;
  boolean debug, exclam, nowrap, nodial;
  static final String DEBUG_MODE_JAD_PROP     = "Peridot-DebugMode",
                      EXCLAM_CHANGE_JAD_PROP  = "Peridot-ExcChanged",
                      HINT_NOWRAP_JAD_PROP    = "Peridot-HintNoWrap",
                      NO_DIAL_JAD_PROP        = "Peridot-NoDial";
  public Properties(MIDlet midlet) {
    this.midlet = midlet;
    // read once at construction
    debug = boolValue(DEBUG_MODE_JAD_PROP);
    exclam = boolValue(EXCLAM_CHANGE_JAD_PROP);
    nowrap = boolValue(HINT_NOWRAP_JAD_PROP);
    nodial = boolValue(NO_DIAL_JAD_PROP);
  }
  
  /**
   * Parses boolean properties in a case-insensitive way (e.g., T, True).  This
   * method will consider anything starting with the letter <em>T</em>, case-insensitive,
   * to be <code>true</code>.  Anything else, including a missing property, is <code>false</code>.
   */
  boolean boolValue( String prop ) {
    String propValString = this.midlet.getAppProperty(prop);
    // Lower-casing first lets both "T" and "true" count as true, and a missing property (null) is
    // read as false.
    if( propValString != null && propValString.toLowerCase().startsWith("t") ) {
      return true;
    } else {
      return false;
    }
  }
  
  public boolean getDebugMode() { return debug; }
  public boolean getExclamChangedItems() { return exclam; }
  public boolean getHintNoWrap() { return nowrap; }
  public boolean getNoDial() { return nodial; }
}
