/*
 * A thread with a cooperative pause flag: pauseMe only sets the flag, and the thread blocks only
 * when its own code calls checkMe, which waits on the thread object until wakenMe clears the flag
 * and notifies it.
 */
package fr.melrenia.appmobilecommuns;

public class UPausableThread extends Thread {
	static final String s_szMVS  = "MVS - UPausableThread";

	private boolean m_bWait = false;

	public UPausableThread() {
		super();
		m_bWait = false;
	}

	public UPausableThread(Runnable runnable) {
		super(runnable);
		m_bWait = false;
	}

	public UPausableThread(Runnable runnable, String threadName) {
		super(runnable, threadName);
		m_bWait = false;
	}

	public UPausableThread(String threadName) {
		super(threadName);
		m_bWait = false;
	}

	public UPausableThread(ThreadGroup group, Runnable runnable) {
		super(group, runnable);
		m_bWait = false;
	}

	public UPausableThread(ThreadGroup group, Runnable runnable, String threadName) {
		super(group, runnable, threadName);
		m_bWait = false;
	}

	public UPausableThread(ThreadGroup group, Runnable runnable, String threadName,
			long stackSize) {
		super(group, runnable, threadName, stackSize);
		m_bWait = false;
	}

	public UPausableThread(ThreadGroup group, String threadName) {
		super(group, threadName);
		m_bWait = false;
	}

	public synchronized void pauseMe() {
		m_bWait = true;
	}

	public synchronized void wakenMe() {
		m_bWait = false;
		notify();
	}
	
	public void checkMe() {
		synchronized (this) {
			// The loop rechecks the flag after each wakeup, and a caught interrupt just leads to
			// waiting again while the flag stays set.
			while (m_bWait) {
				try {
					wait();
				} 
				catch (Exception e) {
				}
			}
		}
	}
}
