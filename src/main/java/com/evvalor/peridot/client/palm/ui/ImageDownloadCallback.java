/*
 * Puts a downloaded image on the form it was requested for and keeps its bytes for later showings.
 */
package com.evvalor.peridot.client.palm.ui;

import com.evvalor.peridot.client.db.DataPersister;
import com.evvalor.peridot.client.net.Callback;
import com.javaranch.common.ByteVector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Shows a downloaded image on its form and caches it in the record store.
 */
public class ImageDownloadCallback implements Callback {
   protected Form form = null;
   protected String url = null;
   protected DataPersister dp = null;

   public ImageDownloadCallback(Form form, String url, DataPersister dp) {
      this.form = form;
      this.url = url;
      this.dp = dp;
   }

   public void call(String text, ByteVector rawData) {
      byte[] data = rawData.toByteArray();
      // Decoding comes first, so bytes that are not a valid image throw before anything is saved
      // or shown; the ticker is cleared only after the image is on the form.
      Image image = Image.createImage(data, 0, data.length);
      dp.saveImage(url, data);
      form.append(image);
      form.setTicker(null);
   }
}
