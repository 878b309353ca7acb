/*
 * Lists the travel phone numbers of the current document as an exclusive choice list and dials the
 * selected one. Row indexes match the MyTravelNumbers vector, which commandAction relies on.
 * refresh rebuilds the rows before the commands, so the Dial command follows the current row count
 * and the no-dial property.
 */
package com.evvalor.peridot.client.palm.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class TravelNumbersScreen extends List implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;

   protected Command backCmd = new Command("Back", Command.BACK, 1);
   protected Command dialCmd = new Command("Dial", Command.ITEM, 1);

public TravelNumbersScreen(PeridotPalm pp) {
   super("My Travel Numbers", List.EXCLUSIVE);
   this.pp = pp;
   redisplayItems();
   displayCommands();
   this.setCommandListener(this);
}

public void refresh() {
   redisplayItems();
   displayCommands();
}

protected void redisplayItems() {
   this.deleteAll();
   com.evvalor.peridot.client.beans.PhoneNumber pn = null;
   java.util.Vector n = pp.getDoc().MyTravelNumbers;
   for (int i=0; i<n.size(); i++) {
      pn = (com.evvalor.peridot.client.beans.PhoneNumber) n.elementAt(i);
      this.append(pn.Description + " " + pn.Formatted, null);
   }
}
protected void displayCommands() {
   // Adding a command that is already present has no effect in MIDP, so refresh can call this
   // repeatedly.
   this.addCommand(backCmd);
   // Dial is offered only when there is at least one number and dialling is allowed, and it is
   // removed once either condition fails.
   if (this.size() > 0 && !pp.getProperties().getNoDial())
      this.addCommand(dialCmd);
   else
      this.removeCommand(dialCmd);
}
public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
   if (d != this)
      throw new IllegalArgumentException("Wrong controller for " + d.getTitle());
   if (backCmd == c)
      pp.showOverview();
   else if (dialCmd == c) {
      com.evvalor.peridot.client.beans.PhoneNumber pn = 
            (com.evvalor.peridot.client.beans.PhoneNumber)pp.getDoc().MyTravelNumbers.elementAt(this.getSelectedIndex());
      pp.dialNumber(pn.Formatted);
   }
   else
      pp.debug("Unrecognized command " + c.getLabel());

}

}
