/*
 * Shows one item's joined multiline text and then its full text as two string items, with a Back
 * command that returns to the overview; any other command is ignored.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.DocItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class DetailsScreen extends Form implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;

   protected Command backCmd = new Command("Back", Command.BACK, 1);

   public DetailsScreen(PeridotPalm pp, DocItem item) {
      super("Details");
      this.pp = pp;
      this.append(item.getNewlineJoinedMultiline());
      this.append(item.FullText);
      this.addCommand(backCmd);
      this.setCommandListener(this);
   }

   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      if (backCmd == c)
         pp.showOverview();
   }
}
