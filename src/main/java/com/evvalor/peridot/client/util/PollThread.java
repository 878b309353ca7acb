/*
 * Repeatedly calls a supplied Runnable about once per interval on its own thread, waking every 100
 * ms to compare elapsed time with the interval. Other threads may change the interval, pause
 * calls, or stop the loop.
 */
package com.evvalor.peridot.client.util;

public class PollThread extends Thread
{
	private int timeout;
	private volatile boolean enabled = true;
	private volatile boolean run = true;
	private Runnable pollAction;
	private int internalTimeout = 100; // how often to wake up and check clock 
	private long lastClockCheck = System.currentTimeMillis();
	
	public PollThread(int intervalMilliseconds, Runnable pollAction) {
		this.timeout = intervalMilliseconds;
		this.pollAction = pollAction;
	}
	
	public void setIntervalMinutes(int t) {
		synchronized(this) {
			// Minutes become milliseconds, e.g. 2 gives 120000; the constructor instead takes
			// milliseconds directly.
			this.timeout = t * 60 * 1000;
			System.out.println("Just set interval to " + t);
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	private int getIntervalMillis() {
		synchronized(this) { return timeout; } 
	}
	
	public void shutdown() {
		this.run = false;
	}
	
	public void run() {
		while (run) {
			if ( (System.currentTimeMillis() - lastClockCheck) > getIntervalMillis() ) {
				lastClockCheck = System.currentTimeMillis();
				if (enabled) {
				 pollAction.run();
				}
			}

			// An interrupt ends the loop just as shutdown does.
			try { Thread.sleep(internalTimeout); }
			catch (InterruptedException ie) { break; }     
		}
	}
}
