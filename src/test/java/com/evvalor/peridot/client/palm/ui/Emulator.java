package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.db.DataPersister;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's Headless host and acts on its screens as a user would. */
class Emulator {
   final File home;
   PeridotPalm pp;

   /** A device whose record stores live in files under home; the JAD lines are "Name: value". */
   Emulator(String... jadLines) throws Exception {
      home = Files.createTempDirectory("peridot").toFile();
      // Record stores live under user.home, so each emulator starts with its own empty ones.
      System.setProperty("user.home", home.getPath());
      setStatic(Config.class, "meHome", null);   // the emulator keeps the first home it saw
      start(jadLines);
   }

   /** Starts the MIDlet as a fresh VM would: the persister's cached state is dropped first. */
   PeridotPalm start(String... jadLines) throws Exception {
      setStatic(DataPersister.class, "instance", null);
      StringBuilder jad = new StringBuilder("MIDlet-1: Peridot, , " + PeridotPalm.class.getName()
            + "\nMIDlet-Name: Peridot\nMIDlet-Vendor: Evvalor\nMIDlet-Version: 1.0\n");
      for (String line : jadLines)
         jad.append(line).append('\n');
      File jadFile = new File(home, "test.jad");
      Files.writeString(jadFile.toPath(), jad);
      // With "--rms file" the stores are kept on disk under home, so a restart sees what the
      // previous run saved.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jadFile.getPath(),
            PeridotPalm.class.getName()});
      pp = (PeridotPalm) MIDletBridge.getCurrentMIDlet();
      // Start counts as done once the overview is the current screen.
      waitFor(() -> current() instanceof OverviewScreen);
      return pp;
   }

   static void setStatic(Class<?> owner, String name, Object value) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   /** Saves the document as a sync does, then restarts so that it is read back from the store. */
   void restartWithSavedDoc(String docText, String... jadLines) throws Exception {
      DataPersister.instance().setDoc(docText);
      DataPersister.instance().commitCore();
      start(jadLines);
   }

   Displayable current() {
      return Display.getDisplay(pp).getCurrent();
   }

   /** Waits until a screen of this kind is shown, and returns it. */
   <T> T shown(Class<T> kind) throws InterruptedException {
      return kind.cast(waitFor(() -> kind.isInstance(current()) ? current() : null));
   }

   static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
      // Polls every 50 ms, 200 times: about ten seconds before failing.
      for (int i = 0; i < 200; i++) {
         T value = condition.get();
         // Both null and FALSE mean "not yet", so boolean and object conditions share this loop.
         if (value != null && !Boolean.FALSE.equals(value))
            return value;
         Thread.sleep(50);
      }
      throw new AssertionError("timed out waiting");
   }

   /** Picks the command of this label on the shown screen, once it is there. */
   void pick(String label) throws Exception {
      // The command and its screen are captured together, so the command goes to the screen it was
      // found on.
      Object[] found = waitFor(() -> {
         Displayable d = current();
         for (Object c : commands(d))
            if (((Command) c).getLabel().equals(label))
               return new Object[] {c, d};
         return null;
      });
      ((CommandListener) found[1]).commandAction((Command) found[0], (Displayable) found[1]);
   }

   static Vector<?> commands(Displayable d) {
      try {
         // The lcdui API offers no way to list a screen's commands, so they are read by
         // reflection.
         Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
         getCommands.setAccessible(true);
         return (Vector<?>) getCommands.invoke(d);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Selects the entry of the shown list that starts with this text. */
   void select(String entry) {
      List list = (List) current();
      for (int i = 0; i < list.size(); i++)
         if (list.getString(i).startsWith(entry)) {
            // Selecting the entry, then firing SELECT_COMMAND, acts as a user's choice in an
            // implicit list.
            list.setSelectedIndex(i, true);
            ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
            return;
         }
      throw new AssertionError("no entry " + entry + " in " + entries());
   }

   void waitForOverviewEntry(String entry) throws InterruptedException {
      // Both must hold at the same check; the overview may already be current before it lists the
      // entry.
      waitFor(() -> current() instanceof OverviewScreen && entries().contains(entry));
   }

   java.util.List<String> entries() {
      // Throws ClassCastException unless a List is shown.
      List list = (List) current();
      java.util.List<String> entries = new ArrayList<>();
      for (int i = 0; i < list.size(); i++)
         entries.add(list.getString(i));
      return entries;
   }
}
