/*
 * Lists each past action on one line, as timestamp, action name and item summary, in the order of
 * the document's action history; selecting a line shows that action's result again.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.ActionHistoryEntry;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class InteractionHistoryScreen extends List implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;
   protected Vector history = null;

   protected Command backCmd = new Command("Back", Command.BACK, 1);

   public InteractionHistoryScreen(PeridotPalm pp) {
      super("Interaction History", List.IMPLICIT);
      this.pp = pp;
      // Kept so that a selected index can be mapped back to its entry.
      this.history = pp.getDoc().ActionHistory;
      for (int i = 0; i < history.size(); i++) {
         ActionHistoryEntry ahe = (ActionHistoryEntry) history.elementAt(i);
         this.append(ahe.Timestamp + " " + ahe.DisplayName + " " + ahe.ItemSummary, null);
      }
      this.addCommand(backCmd);
      this.setCommandListener(this);
   }

   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      // getSelectedIndex is -1 when the list is empty, so a select then does nothing.
      if (backCmd == c)
         pp.showOverview();
      else if (List.SELECT_COMMAND == c && this.getSelectedIndex() > -1)
         pp.showActionResult((ActionHistoryEntry) history.elementAt(this.getSelectedIndex()));
   }
}
