/*
 * Queues work items for a consumer that pulls them with next(), from three queues: immediate,
 * deferred and timed. Post methods append to a queue and wake waiters, and one background thread,
 * started by the constructor and so when INSTANCE is created, sleeps until the earliest timed
 * deadline and then moves that target into the immediate queue. next() blocks until work exists
 * and mixes deferred and immediate items through a fairness counter. The immediateQueue monitor
 * guards both the immediate and deferred lists, timedQueue guards the timed list, and the timer
 * thread takes timedQueue before immediateQueue.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import a.a.a.a.f;

/**
 *  TaskScheduler provides a convenient processing queue for the client
 */

public class TaskScheduler implements Runnable {

	/**
	 * Static, so stop() ends the timer loop and makes next() return null.
	 */
	private volatile static boolean running = false;
	private static final TaskScheduler INSTANCE = new TaskScheduler();
	
	/**
	 * Runs run(), which only services the timed queue.
	 */
	Thread thread;
	
	ObjectList immediateQueue = new ObjectList();
	/**
	 * Guarded by the immediateQueue monitor, not its own.
	 */
	ObjectList deferredQueue = new ObjectList();
	ObjectList timedQueue = new ObjectList();

	/**
	 *  @return the one and only instance of scheduler
	 */
	
	public final static TaskScheduler getInstance() {
		return INSTANCE;
	}
	
	public TaskScheduler() {
		startThread();
	}
	
	/**
	 * Counts deferred items taken in a row; read and written only under the immediateQueue lock.
	 */
	private int fairnessCounter = 0;  
	
	public void postEvent(PoolItem item) {
		synchronized(immediateQueue) {
			immediateQueue.appendElement(item);
			immediateQueue.notifyAll();
		}
	}
	
	public void postDeferred(PoolItem item) {
		synchronized(immediateQueue) {
			// Notifies on immediateQueue because next() waits on that monitor for both queues.
			deferredQueue.appendElement(item);
			immediateQueue.notifyAll();
		}
	}

	public void postRunnable(Runnable item) {
		synchronized(immediateQueue) {
			immediateQueue.appendElement(item);
			immediateQueue.notifyAll();
		}
	}
	
	public void postClosure(f item) {
		synchronized(immediateQueue) {
			immediateQueue.appendElement(item);
			immediateQueue.notifyAll();
		}
	}

	/**
	 * Removes only the first entry whose target is the identical object; an item already moved to
	 * the immediate queue is unaffected.
	 */
	public void cancelTimed(Object item) {
		synchronized(timedQueue) {
			int cnt = timedQueue.size();
			for(int i = 0; i < cnt ; i++) {
				TimedEntry entry = (TimedEntry) timedQueue.elementAt(i);
				if(entry.target == item) {
					timedQueue.removeAt(i);
					break;
				}
			}
		}
	}
	
	public void postDelayed(PoolItem item, long milliseconds) {
		scheduleTimed(item, milliseconds);
	}
	
	public void postDelayed(Runnable item, long milliseconds) {
		scheduleTimed(item, milliseconds);
	}
	
	private void scheduleTimed(Object item, long milliseconds) {

		TimedEntry entry = new TimedEntry(item, System.currentTimeMillis() + milliseconds);

		synchronized(timedQueue) {
			int i;
			int cnt = timedQueue.size();
			for(i = 0; i < cnt ; i++) {
				TimedEntry ts = (TimedEntry) timedQueue.elementAt(i);
				// Inserts after every entry with an equal or earlier deadline, so equal deadlines
				// keep posting order; with deadlines 100, 200, 200 a new 200 goes at index 3.
				if(!(ts.deadline <= entry.deadline)) {
					break;
				}
			}
			timedQueue.insertAt(entry, i);
			// Only a new head changes how long the timer thread must sleep, so only then is it
			// woken.
			if(0 == i) timedQueue.notifyAll();
		}
	}
	
	/**
	 *  wait for next event to be posted (or streamerror/whatever)
	 *  @return next event
	 */
	
	public Object next() {
		Object rc;
		synchronized(immediateQueue) {
			// Loops to recheck after spurious or interrupted wakeups, and exits once stop() clears
			// running.
			while((running) && (0 == immediateQueue.size()) && (0 == deferredQueue.size())) {
				try {
					immediateQueue.wait();
				}
				catch(InterruptedException ie) {
					//ignore and check the queues again
				}
			}
			if(running) {
				// With both queues busy, deferred items are taken while the counter is 0 to 9,
				// then the eleventh pick is immediate and resets it: ten deferred, one immediate,
				// and so on.
				if(((fairnessCounter < 10) || (0 == immediateQueue.size())) && (deferredQueue.size() > 0)) {
					rc = deferredQueue.elementAt(0);
					deferredQueue.removeAt(0);
					fairnessCounter++;
				}
				else {
					fairnessCounter = 0;
					rc = immediateQueue.elementAt(0);
					immediateQueue.removeAt(0);
				}
			}
			else {
				rc = null;
			}
		}
		return rc;
	}
	
	/**
	 *  returns true if this scheduler is running
	 *  @return true if running
	 */
	
	private synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 *  starts the scheduler thread, events will be processed when they arrive
	 */
	
	private synchronized void startThread() {
		// A second call while running does nothing; after stop() it starts a new thread.
		if(!isRunning()) {
			running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}
	
	/**
	 *  starts the scheduler thread, events will be processed when they arrive
	 */
	
	public void start() {
		startThread();
	}
	
	/**
	 *   stops the scheduler and clears all queues, next() then returns null
	 */

	public void stop() {
		synchronized(this) {
			running = false;
		}
		// Clearing and notifying under the lock wakes blocked next() calls so they return null.
		synchronized(immediateQueue) {
			deferredQueue.clearAll();
			immediateQueue.clearAll();
			immediateQueue.notifyAll();
		}
		synchronized(timedQueue) {
			timedQueue.clearAll();
			timedQueue.notifyAll();
		}
	}
	
	/**
	 * Holds the timedQueue lock throughout; wait() releases it so posters and cancelTimed can run.
	 */
	public void run() {
		TimedEntry itm;
		
		long sleep;
		synchronized(timedQueue) {
			while(running) {
				if(0 == timedQueue.size()) {
					try {
						timedQueue.wait();
					}
					catch (InterruptedException e) {
					}
				}
				else {
					itm = (TimedEntry) timedQueue.elementAt(0);
					sleep = itm.deadline - System.currentTimeMillis();
					while((running)&&(sleep > 0)) {
						try {
							timedQueue.wait(sleep);
						}
						catch (InterruptedException e) {
						}
						// An earlier entry inserted while waiting becomes the new head, and the
						// sleep is recomputed for it.
						if((timedQueue.size() > 0)&&(timedQueue.elementAt(0)!=itm)) {
							itm = (TimedEntry) timedQueue.elementAt(0);
						}
						sleep = itm.deadline - System.currentTimeMillis();
					}
					// The entry may have been cancelled or cleared during the wait; then nothing
					// is delivered.
					if(timedQueue.contains(itm)) {
						timedQueue.removeElement(itm);
						synchronized(immediateQueue) {
							immediateQueue.appendElement(itm.target);
							immediateQueue.notifyAll();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Pairs a posted item with its absolute due time in milliseconds from
	 * System.currentTimeMillis().
	 */
	private static class TimedEntry {
		
		long deadline;
		Object target;
		
		public TimedEntry(Object target, long deadline) {
			super();
			this.deadline = deadline;
			this.target = target;
		}
	}
}
