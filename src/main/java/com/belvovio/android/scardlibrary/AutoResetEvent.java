/*
 * Gate shared between threads, guarded by one monitor. set opens it and wakes one waiting thread.
 * A waitOne that gets through closes the gate again, so each set lets at most one wait return.
 */
package com.belvovio.android.scardlibrary;

public class AutoResetEvent {
    private final Object _monitor = new Object();
    private volatile boolean _isOpen = false;

    public AutoResetEvent(boolean initialState) {
        _isOpen = initialState;
    }

    public void waitOne() throws InterruptedException {
        synchronized (_monitor) {
            while (!_isOpen) {
                _monitor.wait();
            }
            // Closing inside the lock means the next waiter blocks until the next set.
            _isOpen = false;
        }
    }

    /**
     * On timeout the state is forced closed and TimeoutException is thrown.
     * A timeout of 0 waits without limit in Object.wait.
     */
    public void waitOne(long timeout) throws InterruptedException, java.util.concurrent.TimeoutException {
        synchronized (_monitor) {
            long startTime = java.lang.System.currentTimeMillis();
            while (!_isOpen) {
                _monitor.wait(timeout);
                // Elapsed time is measured from the start of the call, so a wakeup with the gate
                // still closed before the time is up waits again.
                if (!_isOpen && timeout > 0 && (java.lang.System.currentTimeMillis() - startTime) >= timeout)
                    throw new java.util.concurrent.TimeoutException();
            }
            _isOpen = false;
        }
    }

    public void set() {
        synchronized (_monitor) {
            _isOpen = true;
            _monitor.notify();
        }
    }

    public void reset() {
        // Changes the flag without taking the monitor and wakes no one.
        _isOpen = false;
    }
}
