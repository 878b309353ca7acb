/*
 * Each test starts a device in a fresh temporary home and often restarts it with a saved document
 * or extra JAD lines. It then acts through commands and list selections and checks the screens,
 * list entries, alerts and record stores that follow.
 */
package com.evvalor.peridot.client.palm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalor.peridot.client.beans.DocItem;
import com.evvalor.peridot.client.db.DataPersister;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs that need no server: start, item menu, details, login entry, debug mode, store housekeeping. */
public class ItineraryTest {
   /**
    * One item whose overview entry reads 3/14 09:30 followed by two text lines, with two actions,
    * Check in and Delay?, as the tests below expect.
    */
   static final String DOC = "03/14/2030/0930/01/02/2020/0800@1@Flight AB123\nGate 4@1@Flight AB123\nSeat 12A"
         + "@1@Economy, one bag@1@Check in@3@checkin@2@Delay?@3@delay@1@7";

   /**
    * A fresh store shows an empty overview with wrapping on. The Peridot-HintNoWrap property turns
    * wrapping off, and the saved document is read back at start.
    */
   @Test
   public void startShowsTheInitialDocumentThenTheSavedOne() throws Exception {
      Emulator e = new Emulator();
      OverviewScreen overview = e.shown(OverviewScreen.class);
      assertEquals("Itinerary", overview.getTitle());
      assertEquals(0, overview.size());
      assertEquals(List.TEXT_WRAP_ON, overview.getFitPolicy());

      e.restartWithSavedDoc(DOC, "Peridot-HintNoWrap: true");
      overview = e.shown(OverviewScreen.class);
      assertEquals(Arrays.asList("3/14 09:30:Flight AB123\nGate 4"), e.entries());
      assertEquals(List.TEXT_WRAP_OFF, overview.getFitPolicy());
   }

   /**
    * Without an item only the three screen entries appear, since debug mode is off. Selecting an
    * item adds Details and then its actions in document order.
    */
   @Test
   public void itemMenuOffersDetailsActionsAndScreens() throws Exception {
      Emulator e = new Emulator();
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      assertEquals(Arrays.asList("My Travel Numbers", "Interaction History", "Configure"), e.entries());

      e.restartWithSavedDoc(DOC);
      e.select("3/14");
      e.shown(OverviewCommandsScreen.class);
      assertEquals(Arrays.asList("Details", "Check in", "Delay?", "My Travel Numbers", "Interaction History", "Configure"),
            e.entries());
   }

   /**
    * With Peridot-ExcChanged a changed item is prefixed with '! ' in the overview; opening its
    * details marks it viewed, so the mark is gone on return.
    */
   @Test
   public void detailsMarkAChangedItemViewed() throws Exception {
      Emulator e = new Emulator();
      e.restartWithSavedDoc(DOC, "Peridot-ExcChanged: true");
      DocItem item = (DocItem) e.pp.getDoc().Items.elementAt(0);
      item.LastViewed = Calendar.getInstance();
      item.LastViewed.set(2019, Calendar.JANUARY, 1);   // viewed before its last change, as a sync keeps it
      e.pp.showOverview();
      e.waitForOverviewEntry("! 3/14 09:30:Flight AB123\nGate 4");

      e.select("! 3/14");
      e.shown(OverviewCommandsScreen.class);
      e.select("Details");
      Form details = e.shown(DetailsScreen.class);
      // The first string item holds the multiline text with a newline after each line, the last
      // one included.
      assertEquals("Flight AB123\nSeat 12A\n", ((StringItem) details.get(0)).getText());
      assertEquals("Economy, one bag", ((StringItem) details.get(1)).getText());
      e.pick("Back");
      e.shown(OverviewScreen.class);
      assertEquals(Arrays.asList("3/14 09:30:Flight AB123\nGate 4"), e.entries());
   }

   /**
    * Saving with both fields empty starts no sync, as the missing ticker shows. Saving a user id
    * shows the syncing ticker, and both values come back after a restart, so they were stored.
    */
   @Test
   public void enteredLoginIsSavedAndSyncedOnlyWithAUserId() throws Exception {
      Emulator e = new Emulator();
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("Configure");
      e.shown(ConfigScreen.class);
      e.pick("Save");
      assertNull(e.shown(OverviewScreen.class).getTicker());

      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("Configure");
      Form config = e.shown(ConfigScreen.class);
      ((TextField) config.get(0)).setString("alice");
      ((TextField) config.get(1)).setString("secret");
      e.pick("Save");
      assertEquals("Syncing with server...", e.shown(OverviewScreen.class).getTicker().getString());

      e.start();
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("Configure");
      config = e.shown(ConfigScreen.class);
      assertEquals("alice", ((TextField) config.get(0)).getString());
      assertEquals("secret", ((TextField) config.get(1)).getString());
   }

   /**
    * With Peridot-DebugMode the menu offers a dump. After two commits the store holds three
    * records with ids 4 to 6, yet the alert numbers them 1 to 3, so the dump counts records by
    * position.
    */
   @Test
   public void debugModeDumpAlertListsEveryRecordOfARewrittenStore() throws Exception {
      Emulator e = new Emulator("Peridot-DebugMode: true");
      DataPersister.instance().commitCore();
      DataPersister.instance().setUser("alice");
      DataPersister.instance().commitCore();   // record ids are now 4 to 6
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("Dump Record Store");
      assertEquals("RS details:\n3recs\n1: d\n2: p\n3: ualice\n", e.shown(Alert.class).getString());
   }

   /**
    * Travel numbers are listed as name then number; in debug mode, dialing the selected second
    * entry ends in an alert naming that number.
    */
   @Test
   public void travelNumbersDialTheNumber() throws Exception {
      Emulator e = new Emulator();
      e.restartWithSavedDoc("@-1@555-0100@1@Hotel@0@555-0199@1@Airline", "Peridot-DebugMode: true");
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("My Travel Numbers");
      e.shown(TravelNumbersScreen.class);
      assertEquals(Arrays.asList("Hotel 555-0100", "Airline 555-0199"), e.entries());
      ((List) e.current()).setSelectedIndex(1, true);
      e.pick("Dial");
      assertEquals("AMS says it's concurrently dialing [555-0199]", e.shown(Alert.class).getString());
   }

   /**
    * saveImage keeps each image in its own record store. cleanup deletes those and leaves only the
    * core store, and forceDelete removes that too, so listRecordStores returns null, as MIDP does
    * when no store exists.
    */
   @Test
   public void cleanupDeletesCachedImagesAndForceDeleteTheCoreStore() throws Exception {
      new Emulator();
      DataPersister dp = DataPersister.instance();
      dp.saveImage("http://mobileclient.example/a.png", new byte[] {1, 2});
      dp.commitCore();
      assertTrue(dp.isLocal("http://mobileclient.example/a.png"));
      dp.cleanup();
      assertFalse(dp.isLocal("http://mobileclient.example/a.png"));
      assertEquals(Arrays.asList("PeridotCoreDB"), Arrays.asList(RecordStore.listRecordStores()));
      dp.forceDelete();
      assertNull(RecordStore.listRecordStores());
   }
}
