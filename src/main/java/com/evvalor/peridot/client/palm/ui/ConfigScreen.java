/*
 * Lets the user edit the user id and password, each up to 64 characters, starting from pp's
 * current values. Save stores both and starts a sync; every command then returns to the overview.
 */
package com.evvalor.peridot.client.palm.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ConfigScreen extends Form implements javax.microedition.lcdui.CommandListener {
   protected PeridotPalm pp = null;

   protected TextField userField;
   protected TextField pwdField;
   protected Command saveCmd = new Command("Save", Command.OK, 1);
   protected Command backCmd = new Command("Back", Command.BACK, 1);

   public ConfigScreen(PeridotPalm pp) {
      super("Configure");
      this.pp = pp;
      userField = new TextField("User id", pp.userID, 64, TextField.ANY);
      pwdField = new TextField("Password", pp.password, 64, TextField.PASSWORD);
      this.append(userField);
      this.append(pwdField);
      this.addCommand(saveCmd);
      this.addCommand(backCmd);
      this.setCommandListener(this);
   }

   /**
    * Any command other than Save, Back included, returns to the overview without storing what was
    * typed.
    */
   public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
      if (saveCmd == c) {
         pp.saveServerAuthInfo(userField.getString(), pwdField.getString());
         pp.resyncDoc();
      }
      pp.showOverview();
   }
}
