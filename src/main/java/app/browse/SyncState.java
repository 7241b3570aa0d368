/*
 * Holds a worker thread reference plus running and stop-requested flags for use across threads.
 * Each value has its own lock, so a call for one never blocks on another. The fields are public,
 * and only access through these methods takes the matching lock.
 */
package app.browse;

public final class SyncState {
    public final Object runningLock = new Object();
    public final Object stopLock = new Object();
    public final Object threadLock = new Object();
    public Thread worker;
    public boolean running;
    public boolean stopRequested;

    /**
     * Reads the flag under runningLock, the same lock setRunning takes.
     */
    public final boolean isRunning() {
        synchronized (runningLock) {
            return running;
        }
    }

    public final void setRunning(boolean value) {
        synchronized (runningLock) {
            running = value;
        }
    }

    public final Thread getWorkerThread() {
        synchronized (threadLock) {
            return worker;
        }
    }

    public final void setWorkerThread(Thread t) {
        synchronized (threadLock) {
            worker = t;
        }
    }

    public final void setStopRequested(boolean value) {
        synchronized (stopLock) {
            stopRequested = value;
        }
    }
}
