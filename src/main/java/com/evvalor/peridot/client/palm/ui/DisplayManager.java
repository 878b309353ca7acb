/*
 * Every screen change goes through show, which records the screen so that alerts can return to it
 * and lets pp adjust polling for it. The overview and travel numbers screens are built once by
 * initScreens and refreshed on each showing. Every other screen is built anew each time it is
 * shown.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.beans.ActionHistoryEntry;
import com.evvalor.peridot.client.beans.DocItem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Creates and shows the screens; each screen shown sets the poll interval.
 */
public class DisplayManager {
   protected PeridotPalm pp = null;
   protected Display display = null;

   protected OverviewScreen overviewScreen = null;
   protected TravelNumbersScreen travelNumbersScreen = null;
   protected ActionResultScreen actionResultScreen = null;
   protected Displayable currentScreen = null;

   public DisplayManager(PeridotPalm pp, Display display) {
      this.pp = pp;
      this.display = display;
   }

   /**
    * Must run before showOverview or showTravelNumbers, which call refresh on these fields and
    * would fail on null.
    */
   public void initScreens() {
      overviewScreen = new OverviewScreen(pp);
      travelNumbersScreen = new TravelNumbersScreen(pp);
   }

   protected void show(Displayable screen) {
      currentScreen = screen;
      display.setCurrent(screen);
      pp.adjustPollInterval(screen);
   }

   public OverviewScreen getOverviewScreen() {
      return overviewScreen;
   }

   public ActionResultScreen getActionResultScreen() {
      return actionResultScreen;
   }

   public void showOverview() {
      overviewScreen.refresh();
      show(overviewScreen);
   }

   public void showOverviewCommands(DocItem item) {
      show(new OverviewCommandsScreen(pp, item));
   }

   public void showDetails(DocItem item) {
      pp.markItemJustViewed(item);
      show(new DetailsScreen(pp, item));
   }

   public void showInteractionHistory() {
      show(new InteractionHistoryScreen(pp));
   }

   public void showConfig() {
      show(new ConfigScreen(pp));
   }

   public void showTravelNumbers() {
      travelNumbersScreen.refresh();
      show(travelNumbersScreen);
   }

   /**
    * The overload replaces actionResultScreen before the image is added, so the image lands on the
    * new screen and not on one shown earlier.
    */
   public void showActionResult(ActionHistoryEntry ahe) {
      showActionResult(ahe.ResultDoc);
      if (ahe.ResultImageURL != null)
         actionResultScreen.addImage(ahe.ResultImageURL);
   }

   public void showActionResult(String resultText) {
      actionResultScreen = new ActionResultScreen(pp, resultText);
      show(actionResultScreen);
   }

   public void showErrorAlert(String message) {
      showAlert("Error", message, AlertType.ERROR);
   }

   public void showDebugAlert(String message) {
      showAlert("Debug", message, AlertType.INFO);
   }

   /**
    * The alert stays until dismissed and then goes back to currentScreen; it is not recorded as
    * currentScreen and does not change the poll interval.
    */
   protected void showAlert(String title, String message, AlertType type) {
      Alert alert = new Alert(title, message, null, type);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, currentScreen);
   }
}
