/*
 * Shows the text of an action's result with a Back command, and can add an image and one screen
 * command per follow-up action. Back returns to the overview; a follow-up command is matched to
 * its action by position and handed to pp to run.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.Action;
import com.evvalor.peridot.client.beans.DocItem;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class ActionResultScreen extends Form implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;

   protected Command backCmd = new Command("Back", Command.BACK, 1);
   /**
    * actions and actionCmds are parallel: the command at index i runs the action at index i, so
    * both are always appended together.
    */
   protected Vector actions = new Vector();
   protected Vector actionCmds = new Vector();

   public ActionResultScreen(PeridotPalm pp, String resultText) {
      super("Action Result");
      this.pp = pp;
      this.append(resultText);
      this.addCommand(backCmd);
      this.setCommandListener(this);
   }

   public void addImage(String url) {
      pp.addImageToForm(this, url);
   }

   /**
    * Each call adds to the commands already there; an empty action list adds none.
    */
   public void nextActions(String rawActions) {
      Vector v = DocItem.loadActions(rawActions);
      for (int i = 0; i < v.size(); i++) {
         Action a = (Action) v.elementAt(i);
         Command cmd = new Command(a.DisplayName, Command.SCREEN, 2);
         actions.addElement(a);
         actionCmds.addElement(cmd);
         this.addCommand(cmd);
      }
   }

   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      if (d != this)
         throw new IllegalArgumentException("Wrong controller for " + d.getTitle());
      int i = actionCmds.indexOf(c);
      if (backCmd == c)
         pp.showOverview();
      else if (i >= 0)
         pp.handleItemAction((Action) actions.elementAt(i));
      else
         pp.debug("Unrecognized command " + c.getLabel());
   }
}
