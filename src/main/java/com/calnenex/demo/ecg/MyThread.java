/*
 * Loops a task on a worker thread with a 10 ms sleep between runs; start and cancel share the
 * running flag, and each start makes a new Thread.
 */
package com.calnenex.demo.ecg;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a task over and over on its own thread, 10 ms apart, until cancel().
 */
public class MyThread {
    private static final long PAUSE_MS = 10;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;

    /**
     * Ignored while already running.
     */
    public synchronized void start(final Runnable task) {
        if (running.get()) {
            return;
        }
        // Set under the lock before the thread starts, so a second start in the meantime is
        // ignored.
        running.set(true);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running.get()) {
                    task.run();
                    try {
                        Thread.sleep(PAUSE_MS);
                    } catch (InterruptedException e) {
                        // The interrupt from cancel wakes the sleep, so the loop ends right away
                        // instead of after the next run.
                        break;
                    }
                }
                synchronized (MyThread.this) {
                    // Only the current thread clears running, so a cancelled thread that ends
                    // after a new start cannot clear the new loop's flag.
                    if (thread == Thread.currentThread()) {
                        running.set(false);
                    }
                }
            }
        }, "MyThread");
        thread.start();
    }

    public synchronized void cancel() {
        running.set(false);
        if (thread != null) {
            // The interrupt ends a sleep; a task already running still finishes its current run.
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isRunning() {
        return running.get();
    }
}
