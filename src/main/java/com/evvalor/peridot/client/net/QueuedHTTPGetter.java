/*
 * Fetches URLs with HTTP GET one at a time, oldest first, on a single worker thread that the
 * lazily created shared instance starts. enqueueRequest appends a URL and its callback and wakes
 * the worker. run takes the oldest pair under the object's lock, then fetches and calls back
 * outside it. Enqueuing therefore never waits on the network, and a slow callback delays all later
 * requests.
 */
package com.evvalor.peridot.client.net;

import com.javaranch.common.ByteVector;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs queued GET requests in order on one background thread and hands each answer to its
 * callback.
 */
public class QueuedHTTPGetter implements Runnable {
    private static QueuedHTTPGetter instance = null;

    /**
     * These are parallel queues: both are changed only together under this object's lock, so index
     * 0 of each always belongs to the same request.
     */
    private Vector urls = new Vector();
    private Vector callbacks = new Vector();

    private QueuedHTTPGetter() {
        new Thread(this).start();
    }

    public static synchronized QueuedHTTPGetter getInstance() {
        if (instance == null) {
            instance = new QueuedHTTPGetter();
        }
        return instance;
    }

    public synchronized void enqueueRequest(String url, Callback callback) {
        urls.addElement(url);
        callbacks.addElement(callback);
        notify();
    }

    public void run() {
        while (true) {
            String url;
            Callback callback;
            synchronized (this) {
                while (urls.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                url = (String) urls.elementAt(0);
                callback = (Callback) callbacks.elementAt(0);
                urls.removeElementAt(0);
                callbacks.removeElementAt(0);
            }
            try {
                ByteVector body = get(url);
                // A failing fetch or callback is only printed, and the loop goes on with the next
                // request; a failed fetch never reaches its callback.
                callback.call(new String(body.toByteArray()), body);
            } catch (Throwable t) {
                System.out.println("Request for " + url + " failed: " + t.toString());
                t.printStackTrace();
            }
        }
    }

    protected ByteVector get(String url) throws java.io.IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            c.setRequestMethod(HttpConnection.GET);
            InputStream is = c.openInputStream();
            ByteVector body = new ByteVector();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                body.append(buf, 0, n);
            }
            is.close();
            return body;
        } finally {
            c.close();
        }
    }
}
