/*
 * Runs a small HTTP server as a separate Java process against a temporary data directory and
 * points HTTP traffic at it through proxy properties. Each test logs the emulated device in as the
 * test user, so it starts from a synced document. The tests then check syncing, a refused login,
 * action results with images and follow-up actions, dialing, and the interaction history.
 */
package com.evvalor.peridot.client.palm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalor.peridot.client.beans.DocItem;
import com.evvalor.peridot.client.db.DataPersister;
import com.evvalor.peridot.client.net.QueuedHTTPGetter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs that talk to the server, against the stand-in in stubs/server started on a free port. */
public class ServerJobsTest {
   /**
    * One item with three actions, Ticket, Call desk and Status, both in the server's document and
    * in the saved copy the sync test expects.
    */
   static final String ITEM = "01/05/2031/0700/01/02/2020/0800@1@Train 42\nPlatform 3@1@Train 42\nCoach 5@1@Seat 51"
         + "@1@Ticket@3@ticket@2@Call desk@3@desk@2@Status@3@status@1@7";
   static final String PASS = "http://mobileclient.example/pass.png";
   static Path data;
   static Process server;

   @BeforeClass
   public static void startServer() throws Exception {
      // The data directory holds the accepted login and, under the user's folder, the document and
      // the texts the actions are expected to return, plus a 4 by 4 PNG served as PASS.
      data = Files.createTempDirectory("peridot-server");
      Files.writeString(data.resolve("users.properties"), "dora=pw\n");
      Path dora = Files.createDirectory(data.resolve("dora"));
      Files.writeString(dora.resolve("document.txt"), ITEM + "@-1@555-0123@1@Desk\n");
      Files.writeString(dora.resolve("ticket.txt"), "Ticket 42/5/51@0@" + PASS);
      Files.writeString(dora.resolve("desk.txt"), "InvokeCommand:Dial:555-0123");
      Files.writeString(dora.resolve("status.txt"), "On time@0@Seat map@3@seats");
      Files.writeString(dora.resolve("seats.txt"), "Window seats free");
      ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", data.resolve("pass.png").toFile());
      int port;
      // Port 0 lets the system choose a free port; the socket is closed so the server process can
      // bind it.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/server/PeridotServer.java", String.valueOf(port), data.toString()).inheritIO().start();
      // Polls until a connection succeeds, for up to the helper's 200 tries of 50 ms, ten seconds
      // in all.
      Emulator.waitFor(() -> {
         try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
         } catch (Exception notYet) {
            return false;
         }
      });
      // The standard java.net proxy properties send HTTP requests to the local server whatever
      // host the URL names, which is how the PASS URL is answered locally.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(port));
   }

   /** Lets the requests a test left queued (an action's sync after its result) finish before the next test. */
   @After
   public void finishQueuedRequests() throws Exception {
      // The getter is one shared instance that outlives each emulator, so leftover requests would
      // run into the next test. Its queue is first in, first out: when the marker request's
      // callback runs, every request queued before it is done. The second round covers a request
      // that a callback queued after the first marker. A timeout is not treated as a failure.
      for (int round = 0; round < 2; round++) {
         CountDownLatch done = new CountDownLatch(1);
         QueuedHTTPGetter.getInstance().enqueueRequest(PASS, (text, rawData) -> done.countDown());
         done.await(10, TimeUnit.SECONDS);
      }
   }

   @AfterClass
   public static void stopServer() {
      server.destroy();
   }

   /**
    * Starts a device with the given JAD lines and saves the test user with this password, which
    * starts a sync.
    */
   static Emulator logIn(String password, String... jadLines) throws Exception {
      Emulator e = new Emulator(jadLines);
      e.pick("Menu");
      e.shown(OverviewCommandsScreen.class);
      e.select("Configure");
      Form config = e.shown(ConfigScreen.class);
      ((TextField) config.get(0)).setString("dora");
      ((TextField) config.get(1)).setString(password);
      e.pick("Save");
      return e;
   }

   static void openItemMenu(Emulator e) throws Exception {
      e.waitForOverviewEntry("1/5 07:00:Train 42\nPlatform 3");
      e.select("1/5");
      e.shown(OverviewCommandsScreen.class);
   }

   /**
    * A sync retitles the overview with its time, clears the ticker and saves the server's
    * document.
    */
   @Test
   public void syncReplacesSavesAndKeepsLastViewed() throws Exception {
      Emulator e = logIn("pw", "Peridot-ExcChanged: true");
      e.waitForOverviewEntry("1/5 07:00:Train 42\nPlatform 3");
      OverviewScreen overview = e.shown(OverviewScreen.class);
      assertTrue(overview.getTitle().startsWith("Itinerary (last sync "));
      assertNull(overview.getTicker());
      assertEquals(1, overview.size());
      assertTrue(DataPersister.instance().getDoc().startsWith(ITEM));

      // Resyncing builds new item objects. Waiting for the first one to be replaced and then
      // comparing dates shows that the new item takes over the old LastViewed, so it counts as
      // changed since viewing and gets the mark.
      DocItem viewed = (DocItem) e.pp.getDoc().Items.elementAt(0);
      viewed.LastViewed.set(2019, Calendar.JANUARY, 1);
      e.pp.resyncDoc();
      Emulator.waitFor(() -> e.pp.getDoc().Items.elementAt(0) != viewed);
      assertEquals(viewed.LastViewed, ((DocItem) e.pp.getDoc().Items.elementAt(0)).LastViewed);
      e.waitForOverviewEntry("! 1/5 07:00:Train 42\nPlatform 3");
   }

   /**
    * A refused login shows an alert, turns polling off through the poll thread's private enabled
    * flag, read here by reflection, and leaves the empty starting document.
    */
   @Test
   public void wrongPasswordAlertsDisablesPollingAndKeepsTheDocument() throws Exception {
      Emulator e = logIn("wrong");
      assertEquals("The server didn't accept your userid and/or password.", e.shown(Alert.class).getString());
      Field enabled = e.pp.pollThread.getClass().getDeclaredField("enabled");
      enabled.setAccessible(true);
      assertFalse(enabled.getBoolean(e.pp.pollThread));
      assertEquals(0, e.pp.getDoc().Items.size());
   }

   /**
    * The Ticket result shows its text first and its image later: the image is in once the form has
    * two items and the ticker is cleared, and by then it is cached. Status returns a new result
    * screen whose Seat map command runs a follow-up action. The Call desk result dials in debug
    * mode.
    */
   @Test
   public void actionsShowResultsImagesNextActionsAndDial() throws Exception {
      Emulator e = logIn("pw", "Peridot-DebugMode: true");
      openItemMenu(e);
      e.select("Ticket");
      Form result = e.shown(ActionResultScreen.class);
      assertEquals("Ticket 42/5/51", ((StringItem) result.get(0)).getText());
      Emulator.waitFor(() -> result.size() == 2 && result.getTicker() == null);
      assertTrue(result.get(1) instanceof ImageItem);
      assertTrue(DataPersister.instance().isLocal(PASS));

      e.pick("Back");
      openItemMenu(e);
      e.select("Status");
      Emulator.waitFor(() -> e.current() != result && e.current() instanceof ActionResultScreen);
      e.pick("Seat map");
      Emulator.waitFor(() -> e.current() instanceof ActionResultScreen
            && ((StringItem) ((Form) e.current()).get(0)).getText().equals("Window seats free"));

      e.pick("Back");
      openItemMenu(e);
      e.select("Call desk");
      assertEquals("AMS says it's concurrently dialing [555-0123]", e.shown(Alert.class).getString());
   }

   @Test
   public void historyShowsTheActionJustRunWithItsCachedImage() throws Exception {
      Emulator e = logIn("pw");
      openItemMenu(e);
      e.select("Ticket");
      Form result = e.shown(ActionResultScreen.class);
      Emulator.waitFor(() -> result.size() == 2);
      // History is written after the result appears, so the test waits for an entry.
      Emulator.waitFor(() -> e.pp.getDoc().ActionHistory.size() > 0);

      e.pick("Back");
      openItemMenu(e);
      e.select("Interaction History");
      e.shown(InteractionHistoryScreen.class);
      assertTrue(e.entries().get(0).endsWith(" Ticket Train 42"));
      Path pass = data.resolve("pass.png");
      byte[] png = Files.readAllBytes(pass);
      Files.delete(pass);   // from now on only the record store has the image
      try {
         // Showing the entry again must take the image from the record store, since the server
         // file is gone.
         e.select(e.entries().get(0));
         Form shown = e.shown(ActionResultScreen.class);
         assertEquals("Ticket 42/5/51", ((StringItem) shown.get(0)).getText());
         assertTrue(shown.get(1) instanceof ImageItem);
      } finally {
         Files.write(pass, png);
      }

      // a save that failed after clearing the store leaves it empty: the image is downloaded again
      RecordStore store = RecordStore.openRecordStore("PeriImage:" + Integer.toHexString(PASS.hashCode()), false);
      // Only the record is deleted, so the store still exists but is empty.
      store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
      store.closeRecordStore();
      e.pick("Back");
      openItemMenu(e);
      e.select("Interaction History");
      e.shown(InteractionHistoryScreen.class);
      e.select(e.entries().get(0));
      Form again = e.shown(ActionResultScreen.class);
      // A fresh download ends with the image appended and the ticker cleared, as on the first
      // showing.
      Emulator.waitFor(() -> again.size() == 2 && again.getTicker() == null);
      assertTrue(again.get(1) instanceof ImageItem);
   }
}
