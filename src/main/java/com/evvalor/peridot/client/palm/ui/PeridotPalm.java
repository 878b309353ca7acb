/*
 * Runs the MIDlet and holds the state the screens share: the current itinerary document, stored
 * credentials, properties, date formatter and a poll thread. startApp opens the persisted store,
 * loads credentials and the saved document (or a bundled default), builds the screens through
 * DisplayManager, starts periodic polling and syncs at once when a user ID is known. resyncDoc and
 * handleItemAction enqueue authenticated HTTP requests whose callbacks replace or act on the
 * document, persist it and refresh the overview. The remaining show methods forward to
 * DisplayManager.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.Action;
import com.evvalor.peridot.client.beans.Doc;
import com.evvalor.peridot.client.beans.DocItem;
import com.evvalor.peridot.client.db.DataPersister;
import com.evvalor.peridot.client.net.Callback;
import com.evvalor.peridot.client.net.QueuedHTTPGetter;
import com.evvalor.peridot.client.util.SHA1;
import com.javaranch.common.ByteVector;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PeridotPalm extends MIDlet {
   /**
    * Built in the constructor because Display.getDisplay needs this MIDlet instance.
    */
   private DisplayManager dm = null;

   /**
    * DEBUG MODE -- shows lots more stuff like recordstore dumps
    */
   protected boolean debugMode = false;

   /**
    * Null until startApp; each successful sync replaces it with a newly parsed document.
    */
   protected com.evvalor.peridot.client.beans.Doc doc = null;

   protected com.evvalor.peridot.client.util.DateFormatter df = new com.evvalor.peridot.client.palm.i18n.PalmDateFormatter();

   /**
    * An empty user ID makes resyncDoc return at once, so no request is sent before credentials are
    * saved.
    */
   protected String userID = "";

   protected String password = "";

   protected DataPersister dp = DataPersister.instance();

   /**
    * Created in startApp and stopped in pauseApp and destroyApp.
    */
   protected com.evvalor.peridot.client.util.PollThread pollThread = null;

   protected com.evvalor.peridot.client.util.Properties props = new com.evvalor.peridot.client.util.Properties(this);

   public static final String SERVER_BASE_URL = "http://mobileclient.example/";
   

   public static final String PERIDOT_APP_NAME = "SimpleDataAccessPoint.ashx";
   public static final String SERVER_AUTH_ERROR_RESPONSE = "Invalid authentication";

   /**
    * Poll intervals in minutes, chosen by adjustPollInterval.
    */
   public static final int DEFAULT_POLL_MINUTES = 40;
   public static final int EVENT_DAY_POLL_MINUTES = 25;
   public static final int DASHBOARD_POLL_MINUTES = 10;
   
   
   public PeridotPalm() {
      // props is set by its field initializer before this body runs, so the debug flag can be read
      // here.
      this.debugMode = props.getDebugMode();
      dm = new DisplayManager(this, Display.getDisplay(this));
   }

   public void startApp() throws javax.microedition.midlet.MIDletStateChangeException {

      // The store must be open before credentials and the document are read from it.
      dp.openCore();

      loadSavedServerAuthInfo();
      
      String text = null;
      // read doc from recordstore
      text = dp.getDoc();
      // An empty or missing stored document falls back to the bundled resource.
      if ("".equals(text) || text == null)
         // if null, read local default doc from /initialdoc.txt
         this.doc = new com.evvalor.peridot.client.beans.Doc("/initialdoc.txt", Doc.DATA_LOC_RESOURCE);
      else
         this.doc = new com.evvalor.peridot.client.beans.Doc(text, Doc.DATA);

      if (doc == null)	// shoud never happen but still...
         throw new IllegalStateException("doc is null - failed to instantiate it. text is [" + text + "]. dp.getDoc returns [" + dp.getDoc() + "]");
      dm.initScreens();
      dm.showOverview();

      // poll the server periodically to refresh the data
      pollThread = new com.evvalor.peridot.client.util.PollThread(DEFAULT_POLL_MINUTES * 60 * 1000, new Runnable() {
         public void run() {
            resyncDoc();
         }
      });
      pollThread.start();

      // finally, refresh from server (to overwrite the local one)
      if (userID.length() > 0)
         resyncDoc();
   }

   public void pauseApp() {
      if (pollThread != null)
         pollThread.shutdown();	// startApp starts a new one on resume
   }

   public void destroyApp(boolean unconditional) {
      if (pollThread != null)
         pollThread.shutdown();
   }

   public com.evvalor.peridot.client.beans.Doc getDoc() {
      return doc;
   }

   public com.evvalor.peridot.client.util.DateFormatter getDateFormatter() {
      return df;
   }


   public void resyncDoc() {
      if (userID.length() == 0)
         return;

      // Show that a sync is pending
      OverviewScreen os = dm.getOverviewScreen();
      if (os != null) {
         // Dropping the last-sync time and showing a ticker marks the sync as pending until the
         // callback runs.
         os.setLastSync(null);
         os.setTicker(new javax.microedition.lcdui.Ticker("Syncing with server..."));
      }

      QueuedHTTPGetter.getInstance().enqueueRequest(getAppURLWithAuth(), 
            new Callback() {
               public void call(String text, ByteVector rawData) {
                  if (SERVER_AUTH_ERROR_RESPONSE.equals(text)) {
                     // After a rejected login polling stays off until saveServerAuthInfo turns it
                     // back on.
                     pollThread.setEnabled(false);
                     if (dm.getOverviewScreen() != null)
                        dm.getOverviewScreen().setTicker(null);
                     showErrorAlert("The server didn't accept your userid and/or password.");
                     return;	// don't overwrite existing doc
                  }
                  OverviewScreen ovs = dm.getOverviewScreen();
                  if (ovs != null) {
                     ovs.setTicker(null);
                     ovs.setLastSync(new java.util.Date());
                  }
                  Doc newdoc = new Doc(text, Doc.DATA);
                  // Copying view times lets the changed-item markers, which compare LastViewed,
                  // carry over to the new document.
                  updateNewDocWithOldDocViewedTimestamps(doc, newdoc);	// need to patch up last-viewed timestamps
                  doc = newdoc;
                  // The raw text is stored and committed so the next startApp can rebuild the same
                  // document.
                  dp.setDoc(text);
                  dp.commitCore();

                  if (ovs != null)
                     ovs.refresh();
                  // Passing the overview screen picks the 25- or 40-minute interval, depending on
                  // whether any item falls today.
                  adjustPollInterval(ovs);
               } 
            } 
      );
   }

   /**
    * Items are matched through Doc.findItem; old items with no match are skipped, and unmatched
    * new items keep the LastViewed they were parsed with.
    */
   protected void updateNewDocWithOldDocViewedTimestamps(Doc oldDoc, Doc newDoc) {
      for (int i=0; i<oldDoc.Items.size(); i++) {
         DocItem oldItem = (DocItem)oldDoc.Items.elementAt(i);
         DocItem newItem = newDoc.findItem(oldItem);  
         if (newItem != null) {
            newItem.LastViewed = oldItem.LastViewed;
            System.out.println("Patched " + newItem.TwoLine[0] + " last viewed to " + (newItem.LastViewed == null ? "null" : newItem.LastViewed.getTime().toString()));
         }
      }
   }

   protected String getAppURLWithAuth() {
      // The query sends the user ID and the hex SHA-1 of the user ID followed by the password, not
      // the password itself.
      String theURL = SERVER_BASE_URL + PERIDOT_APP_NAME + "?username=" + userID + "&pwd=" + SHA1.encodeHexString(userID + password);
      System.out.println("userid is [" + userID + "]");
      return theURL;
   }

   private void loadSavedServerAuthInfo() {
      this.userID = dp.getUser();
      this.password = dp.getPwd();
   }

   public void saveServerAuthInfo(String userid, String password) 
   {
   	this.userID = userid;
   	this.password = password;
      dp.setUser(this.userID);
      dp.setPwd(this.password);
      
   	try {
   		dp.commitCore();
   	} catch (RuntimeException re) {
   		showErrorAlert(re.toString());
   	}
   	
   	// Turns polling back on after a rejected login had disabled it.
   	pollThread.setEnabled(true);
   }

   public void addImageToForm(Form f, String imageURL) {
      // Images known to the store are read locally; any others are downloaded.
      if(!dp.isLocal(imageURL)) {
         addImageFromNetworkToForm(f, imageURL);
      } else {   
         addLocalImageToForm(f, imageURL);
      }
   }

   protected void addLocalImageToForm(Form f, String url) {
      byte[] data = DataPersister.instance().getImage(url);
      if (data == null)	// store left empty: not cached
         addImageFromNetworkToForm(f, url);
      else
         f.append(Image.createImage(data, 0, data.length));
   }

   protected void addImageFromNetworkToForm(Form f, String url) {
      // The ticker shows the download is pending while the request waits in the shared queue.
      f.setTicker(new Ticker("Downloading image..."));
      ImageDownloadCallback imageHandler = new ImageDownloadCallback(f, url, dp);
      QueuedHTTPGetter.getInstance().enqueueRequest(url, imageHandler);
   }
   
   public void handleItemAction(Action action) {
      if (action == null)
         throw new IllegalArgumentException("action can't be null.");

      Callback actionResponseHandler = new Callback() {
         public void call(String text, ByteVector rawData) {
            if (text == null)
               throw new IllegalArgumentException("text can't be null.");

            try {
               if (SERVER_AUTH_ERROR_RESPONSE.equals(text)) 
               {
               	showErrorAlert("The server didn't accept your userid and/or password.");
               	return;	// don't overwrite existing doc
               }

					// Segments: first is result text or an InvokeCommand; an optional second is an
					// image URL (starting with "http") or next actions; an optional third is next
					// actions.
					Vector v = Doc.split(text, Doc.ITEM_DEL);
					// Carriage returns become spaces so the text shows cleanly and the prefix
					// checks still match.
					String t = ((String)v.elementAt(0)).replace('\r', ' ');
               // A Dial command while the no-dial property is set falls through and is shown as
               // plain result text.
               if (t.startsWith("InvokeCommand") && !(t.startsWith("InvokeCommand:Dial") && props.getNoDial())) 
                  actionInvokeCommand(t);
               else { 
                  showActionResult(t);
                  ActionResultScreen ars = dm.getActionResultScreen();
                  if (v.size() >= 2) 
                  {
                  	String url = (String)v.elementAt(1);
                  	if (url.startsWith("http"))
                  		ars.addImage(url);
                  	else
                  		ars.nextActions(url);
                  }
                  if (v.size() >= 3)
                  	ars.nextActions((String)v.elementAt(2));
               }
               // The document is resynced after every action, and after a failure too, so the
               // overview reflects any server-side change.
               resyncDoc();
            } catch (Throwable t) {
               t.printStackTrace();
               showErrorAlert(t.toString());
               resyncDoc();
            }
         }
      };

      QueuedHTTPGetter.getInstance().enqueueRequest(getAppURLWithAuth() + "&action=" + action.InvocationName, actionResponseHandler);
   }
   
   protected void actionInvokeCommand(String cmdString) {
      // Example: "InvokeCommand:Dial:12345" splits into three segments, and segment 2, "12345", is
      // dialled.
      Vector segments = com.evvalor.peridot.client.beans.Doc.split(cmdString, ":");
		if (segments.elementAt(1).equals("Dial")) 
		   dialNumber((String)segments.elementAt(2));
   }

   public void dialNumber(String numberToDial) {
      try {
         // platformRequest returns true when the MIDlet must exit before the call can be placed,
         // so the app quits in that case.
         boolean mustExitToDial = this.platformRequest("tel:" + numberToDial);
         if (mustExitToDial) {
            debug("Must exit to dial [" + numberToDial + "]");
            quit();
         }
         else
            debug("AMS says it's concurrently dialing [" + numberToDial + "]");
      } catch (javax.microedition.io.ConnectionNotFoundException cnfe) {
         showErrorAlert(cnfe.toString());
      }
   }

   /**
    * Draws a 20 by 20 yellow square crossed by two black diagonals.
    */
   protected Image generatePlaceholderImage() {
      Image i = Image.createImage(20, 20);
      Graphics g = i.getGraphics();
      g.setColor(0xFFFF00);
      g.fillRect(0, 0, 20, 20);
      g.setColor(0x000000);
      g.drawLine(0, 0, 20, 20);
      g.drawLine(0, 20, 20, 0);
      return i;
   }

   public void debug(String message) {
      System.out.println(message);
      if (debugMode)
         dm.showDebugAlert(message);
   }

   private void quit() {
      this.notifyDestroyed();
   }

   public Font getBoldFont() {
      Font df = Font.getDefaultFont();
      // Keeps the default font's face and size and changes only the style to bold.
      return Font.getFont(df.getFace(), Font.STYLE_BOLD, df.getSize());
   }

   public void markItemJustViewed(DocItem item) {
      // Stamping the current time makes isItemChanged report the item unchanged until the server
      // reports a later change.
      item.LastViewed = java.util.Calendar.getInstance();
   }

   /**
    * Overview screen: 25 minutes if any item is today, else 40; any other screen: 10, so updates
    * come faster while the user is elsewhere.
    */
   public void adjustPollInterval(Displayable screen) {
      if (pollThread == null)
         return; // polling not started yet
      if (dm.getOverviewScreen() == screen) {
         if (doc.isAnyItemToday())
            pollThread.setIntervalMinutes(EVENT_DAY_POLL_MINUTES);
         else
            pollThread.setIntervalMinutes(DEFAULT_POLL_MINUTES);
      }
      else  // not dashboard, so it's other stuff, so if user is somewhere else, do frequent updates
         pollThread.setIntervalMinutes(DASHBOARD_POLL_MINUTES);
   }

   public boolean getDebugMode() {
      return debugMode;
   }
   public void setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
   }
   
   public com.evvalor.peridot.client.util.Properties getProperties() {
      return props;
   }
   
   public void dumpRecordStore() {
    try {
      // false opens the existing store without creating it.
      RecordStore core = RecordStore.openRecordStore("PeridotCoreDB", false);
      if (core == null)
      		throw new IllegalStateException("core is null");
      int numrecs = core.getNumRecords();
      String rs_details = numrecs + "recs\n";
      System.out.println("got past rs_details init");
      javax.microedition.rms.RecordEnumeration re = core.enumerateRecords(null, null, false);
      // i counts records in enumeration order, which need not match record IDs.
      for (int i=1; re.hasNextElement(); i++) {
	  	  byte[] b = re.nextRecord();
	  	  System.out.println("got b for i=" + i);
	  	  String rec = (b == null || b.length == 0) ? "" : new String(b);
	  	  System.out.println("rec is " + rec);
	  	  if (rec.length() > 30)
	  	  	rec = rec.substring(0, 30);
		  rs_details += i + ": " + rec + "\n";		
      }
	  // debug always prints; the alert appears only in debug mode.
	  debug("RS details:\n" + rs_details);
	  core.closeRecordStore();
	  
	} catch (RecordStoreException rse) {
	  showErrorAlert(rse.toString());
    }
   }
   
   public void showErrorAlert(String errorMessage) {
        dm.showErrorAlert(errorMessage);
   }
   
   public void showDetails(com.evvalor.peridot.client.beans.DocItem item) {
        dm.showDetails(item);
   }
   
   public void showOverview() {
        dm.showOverview();
   }
   
   public void refreshOverview() {
        // Requires the screens to have been built by startApp.
        dm.getOverviewScreen().refresh();
   }
   
   public void showOverviewCommands(com.evvalor.peridot.client.beans.DocItem item) {
        dm.showOverviewCommands(item);
   }
   
   public void showInteractionHistory() {
        dm.showInteractionHistory();
   }
   
   public void showConfig() {
        dm.showConfig();
   }
   
   public void showTravelNumbers() {
        dm.showTravelNumbers();
   }
   
   public void showActionResult(com.evvalor.peridot.client.beans.ActionHistoryEntry ahe) {
		dm.showActionResult(ahe);
   }
   
   public void showActionResult(String resultText) {
		dm.showActionResult(resultText);
   }
   
}
