/*
 * Calls loop() again and again on its own background thread, sleeping getSleepTime() milliseconds
 * between calls, until stopped. The public methods lock mLock, so start and stop never overlap.
 * start does nothing while a thread is still alive. stop only sets a flag that the thread checks
 * around each loop and sleep, so the stop takes effect after the current iteration. A subclass can
 * return false from onStart to skip the run, and can use onStop for final work on the worker
 * thread.
 */
package com.lanlezo.rpolalert;

abstract class Periodic {
    private PeriodicThread mThread = null;
    private final Object mLock = new Object();

    final boolean isRunning() {
        synchronized (this.mLock) {
            return isRunningInternal();
        }
    }

    final void start() {
        synchronized (this.mLock) {
            startInternal();
        }
    }

    final void stop() {
        synchronized (this.mLock) {
            stopInternal();
        }
    }

    final void stopAndWait() {
        synchronized (this.mLock) {
            stopAndWaitInternal();
        }
    }

    private void startInternal() {
        if (isRunningInternal()) return;
        this.mThread = new PeriodicThread();
        this.mThread.start();
    }

    private void stopInternal() {
        if (isRunningInternal()) this.mThread.stopThread();
    }

    private void stopAndWaitInternal() {
        if (isRunningInternal()) {
            this.mThread.stopThread();
            try {
                // The wait is bounded. mThread is cleared even if the join times out, so a later
                // start creates a fresh thread.
                this.mThread.join(getSleepTime() * 5);
            } catch (InterruptedException ignored) {
            }
            this.mThread = null;
        }
    }

    private boolean isRunningInternal() {
        return this.mThread != null && this.mThread.isAlive();
    }

    long getSleepTime() {
        return 1L;
    }

    abstract void loop();

    boolean onStart() {
        return true;
    }

    void onStop() {
    }

    private class PeriodicThread extends Thread {
        /**
         * Volatile, as it is written by one thread and read by another.
         */
        private volatile boolean mStop = false;

        private void stopThread() {
            this.mStop = true;
        }

        @Override
        public void run() {
            // If onStart returns false, the thread ends without calling loop or onStop.
            if (!Periodic.this.onStart()) return;

            while (!this.mStop) {
                Periodic.this.loop();
                if (!this.mStop) {
                    try {
                        sleep(Periodic.this.getSleepTime());
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            Periodic.this.onStop();
        }
    }
}
