/*
 * The menu's entries and commandAction's index arithmetic must stay in the same order; adding or
 * moving an entry needs both changed.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.Action;
import com.evvalor.peridot.client.beans.DocItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * The item menu: Details and the item's actions (when an item is given), then the other screens.
 */
public class OverviewCommandsScreen extends List implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;
   protected DocItem item = null;

   protected Command backCmd = new Command("Back", Command.BACK, 1);

   public OverviewCommandsScreen(PeridotPalm pp, DocItem item) {
      super("Menu", List.IMPLICIT);
      this.pp = pp;
      this.item = item;
      if (item != null) {
         this.append("Details", null);
         for (int i = 0; i < item.Actions.size(); i++)
            this.append(((Action) item.Actions.elementAt(i)).DisplayName, null);
      }
      this.append("My Travel Numbers", null);
      this.append("Interaction History", null);
      this.append("Configure", null);
      if (pp.getDebugMode())
         this.append("Dump Record Store", null);
      this.addCommand(backCmd);
      this.setCommandListener(this);
   }

   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      if (backCmd == c) {
         pp.showOverview();
         return;
      }
      // The selected index is mapped back to an entry. With an item, 0 is Details and 1 up to the
      // action count are its actions; the rest are shifted down so the fixed entries always start
      // at 0. Example with two actions: index 4 is not 0 and exceeds 2, so it becomes 4 - 3 = 1,
      // Interaction History.
      int i = this.getSelectedIndex();
      if (item != null) {
         if (i == 0) {
            pp.showDetails(item);
            return;
         }
         if (i <= item.Actions.size()) {
            pp.handleItemAction((Action) item.Actions.elementAt(i - 1));
            return;
         }
         i -= 1 + item.Actions.size();
      }
      // Index 3 exists only in debug mode, where Dump Record Store is appended last.
      if (i == 0)
         pp.showTravelNumbers();
      else if (i == 1)
         pp.showInteractionHistory();
      else if (i == 2)
         pp.showConfig();
      else if (i == 3)
         pp.dumpRecordStore();
   }
}
