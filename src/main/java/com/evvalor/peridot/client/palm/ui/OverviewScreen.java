/*
 * Shows the itinerary as an implicit list with one row per item of the shared document held by
 * PeridotPalm, and turns a selection into a request for the overview command menu. refresh
 * rebuilds the commands and rows from the current document, then reselects the remembered row if
 * it is still in range. Items viewed before their last server change are marked either with a
 * leading "! " or with a bold font, depending on a property. Row indexes double as indexes into
 * the document's item vector, so rows must be appended in document order.
 */
package com.evvalor.peridot.client.palm.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class OverviewScreen extends List implements javax.microedition.lcdui.CommandListener {
   /**
    * Index of the row last acted on, or -1 for none; kept across refreshes so the selection
    * survives a rebuild of the list.
    */
   int selectedItemNumber = -1;
   public static final String TITLE_NAME = "Itinerary";
   protected PeridotPalm pp = null;

   /**
    * Added only while the document has no items, so the command menu can still be reached when
    * there is no row to select.
    */
   protected Command menuCmd = new Command("Menu", Command.SCREEN, 1);

   public OverviewScreen(PeridotPalm pp) {
      super(TITLE_NAME, List.IMPLICIT);
      this.pp = pp;

      // refresh runs before the listener is set; pp must already hold a non-null document or
      // redisplayItems throws.
      refresh();

      this.setCommandListener(this);
   }

   public synchronized void refresh() {
      redisplayCommands();
      redisplayItems();
      // Example: with 5 items and a remembered index of 3 the row is reselected; if a sync shrinks
      // the list to 2 items the index is reset to -1.
      if (selectedItemNumber > -1 && selectedItemNumber < pp.getDoc().Items.size())
         this.setSelectedIndex(selectedItemNumber, true);
      else
         selectedItemNumber = -1;
   }

   private void redisplayCommands() {
      // Removing first keeps repeated refreshes from leaving the command attached once items
      // exist.
      this.removeCommand(menuCmd);
      if (pp.getDoc().Items.size() < 1)
         this.addCommand(menuCmd);
   }

   public void setLastSync(java.util.Date lastSyncDate) {
      if (lastSyncDate == null)
         this.setTitle(TITLE_NAME); 
      else {
         java.util.Calendar c = java.util.Calendar.getInstance();
         c.setTime(lastSyncDate);
         this.setTitle(TITLE_NAME + " (last sync " + pp.getDateFormatter().getShortDateTime(c) + ")");
      }
   }

   private void displayOneDocItem(com.evvalor.peridot.client.beans.DocItem item, boolean changed, boolean exclam) {
      if (1 > item.TwoLine.length || 2 < item.TwoLine.length)
         throw new IllegalArgumentException("item.TwoLine must have 1 or 2 elements. Got " + item.TwoLine.length + " elements. full item text is: " + item.FullText);
      // Two lines are joined by a newline, so {"Flight", "Gate 4"} becomes "Flight\nGate 4", which
      // is then prefixed by the short start time and a colon.
      String twoline = 1 == item.TwoLine.length ? item.TwoLine[0] : (item.TwoLine[0] + "\n" + item.TwoLine[1]);
      String itemOutput = item.getShortStartTime(pp.getDateFormatter()) + ":" + twoline;
      // The marker is used only in exclamation mode; otherwise redisplayItems bolds the row
      // instead.
      if (changed && exclam)
         itemOutput = "! " + itemOutput; 
      this.append(itemOutput, null);
   }

   private void redisplayItems() {
      this.deleteAll();
      this.setFitPolicy(pp.getProperties().getHintNoWrap() ? List.TEXT_WRAP_OFF : List.TEXT_WRAP_ON);
      com.evvalor.peridot.client.beans.Doc doc = pp.getDoc();
      if (doc == null)
         throw new IllegalStateException("doc cannot be null.");
      if (doc.Items == null)
         throw new IllegalStateException("doc.Items cannot be null.");
      int numitems = doc.Items.size();
      com.evvalor.peridot.client.beans.DocItem item = null;
      // Row indexes of changed items, bolded only after every row has been appended.
      java.util.Vector bold = new java.util.Vector();
      boolean useExclam = pp.getProperties().getExclamChangedItems();
      for (int i = 0; i < numitems; i++) {
         item = (com.evvalor.peridot.client.beans.DocItem) doc.Items.elementAt(i);
         boolean changed = isItemChanged(item);
         displayOneDocItem(item, changed, useExclam);
         if (changed && !useExclam)
            bold.addElement(new Integer(i));
      }
      if (!useExclam)
         for (int j = 0; j < bold.size(); j++)
            this.setFont(((Integer) bold.elementAt(j)).intValue(), pp.getBoldFont());
   }

   public com.evvalor.peridot.client.beans.DocItem getSelectedItem() {
      return (com.evvalor.peridot.client.beans.DocItem) pp.getDoc().Items.elementAt(this.getSelectedIndex());
   }

   public boolean isItemChanged(com.evvalor.peridot.client.beans.DocItem item) {
      com.evvalor.peridot.client.util.DateFormatter df = pp.getDateFormatter();
      String lv = item.LastViewed == null ? "null" : df.getShortDateTime(item.LastViewed);
      String lc = item.LastChangedGMT == null ? "null" : df.getShortDateTime(item.LastChangedGMT);
      System.out.println("last viewed is " + lv + ", last changed is " + lc);
      // An item never viewed counts as unchanged, so a newly loaded document shows no markers.
      if (item.LastViewed == null)
         return false;
      // Calendar.before returns false for a null argument, so an item without a change time also
      // counts as unchanged.
      return item.LastViewed.before(item.LastChangedGMT);
   }

   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      if (d != this)
         throw new IllegalArgumentException("Wrong controller for " + d.getTitle());
      // The menu command is present only with an empty list, where getSelectedIndex returns -1 and
      // the menu is shown with a null item.
      if (List.SELECT_COMMAND == c || menuCmd == c) {
         // Stored so the next refresh, such as after a sync, reselects this row.
         selectedItemNumber = this.getSelectedIndex();
         com.evvalor.peridot.client.beans.DocItem item = null;
         if (selectedItemNumber > -1)
            item = (com.evvalor.peridot.client.beans.DocItem) pp.getDoc().Items.elementAt(selectedItemNumber);
         pp.showOverviewCommands(item);
      }
      else
         throw new IllegalArgumentException("Unrecognized command " + c.getLabel());
   }

}
