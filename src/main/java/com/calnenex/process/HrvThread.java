/*
 * Background HRV reporter. Producers call addRRtimeMs, which queues (rr, time) pairs while the
 * worker runs. The worker keeps a sliding window of plausible intervals spanning at most five
 * minutes of beat times. Once a minute of beat time has passed since its last report and the
 * window holds at least 30 beats, it converts them to seconds, runs SignalProcessorHrv on them and
 * hands the 18 results to the callback. startHrvThread and stopHrvThread, both synchronized,
 * control the worker. Timing follows the beat timestamps, not the wall clock.
 */
package com.calnenex.process;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects RR intervals on its own thread and, once a minute of beats has passed, reports the HRV
 * (the 18 values of SignalProcessor.getHRVProcessing) of the last five minutes.
 */
public class HrvThread {
    private static final long WINDOW_MS = 5 * 60 * 1000;
    private static final long STEP_MS = 60 * 1000;
    /**
     * With fewer beats than this in the window, the report waits for later beats.
     */
    private static final int MIN_BEATS = 30;

    public interface HrvCallback {
        void hrvCallback(long timeMs, double[] hrv);
    }

    private final HrvCallback callback;
    /**
     * Carries beats from the caller's thread to the worker; each element is {rrMs, timeMs}.
     */
    private final LinkedBlockingQueue<long[]> queue = new LinkedBlockingQueue<>();
    private Thread thread;
    /**
     * volatile so that the worker loop sees the change made by stopHrvThread without locking.
     */
    private volatile boolean running;

    public HrvThread(HrvCallback callback) {
        this.callback = callback;
    }

    public synchronized void startHrvThread() {
        // A start while already running is ignored.
        if (running) {
            return;
        }
        running = true;
        // Beats left over from an earlier run are dropped, so a new run starts empty.
        queue.clear();
        thread = new Thread(mRunnable, "HrvThread");
        thread.start();
    }

    public synchronized void stopHrvThread() {
        running = false;
        if (thread != null) {
            // The interrupt wakes the worker from its poll, which then breaks out of the loop.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * rrMs is the RR interval ending with the beat at timeMs.
     */
    public void addRRtimeMs(long rrMs, long timeMs) {
        // Beats that arrive while the worker is stopped are discarded rather than queued.
        if (running) {
            queue.offer(new long[]{rrMs, timeMs});
        }
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayDeque<long[]> window = new ArrayDeque<>();
            long lastReport = -1;
            while (running) {
                long[] beat;
                try {
                    // The 500 ms timeout lets the loop recheck running even when no beats arrive.
                    beat = queue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (beat == null) {
                    continue;
                }
                // 24 to 240 bpm
                if (beat[0] >= 250 && beat[0] <= 2500) {
                    // An interval out of range is not stored, but its timestamp still trims the
                    // window and drives the report clock below.
                    window.add(beat);
                }
                // Drops beats more than five minutes older than the current one: with a beat at
                // 400000 ms, one at 99999 ms goes (difference 300001) and one at 100000 ms stays.
                while (!window.isEmpty() && beat[1] - window.peekFirst()[1] > WINDOW_MS) {
                    window.pollFirst();
                }
                // The first beat received, valid or not, starts the report clock.
                if (lastReport < 0) {
                    lastReport = beat[1];
                }
                // Example: with the first beat at 10000 ms, the first report comes at the first
                // beat at or after 70000 ms that finds 30 beats in the window; until then the
                // check repeats on every later beat.
                if (beat[1] - lastReport >= STEP_MS && window.size() >= MIN_BEATS) {
                    lastReport = beat[1];
                    double[] rrSec = new double[window.size()];
                    int i = 0;
                    for (long[] b : window) {
                        // From ms to the seconds passed to hrvProcessing.
                        rrSec[i++] = b[0] / 1000.0;
                    }
                    double[] hrv = new double[18];
                    // A new processor is created for each report.
                    SignalProcessorHrv processor = new SignalProcessorHrv();
                    processor.hrvProcessing(rrSec, rrSec.length, hrv, new double[1024], new int[1]);
                    processor.clear();
                    // The callback runs on the worker thread; a stop that arrives during the
                    // computation suppresses the report.
                    HrvCallback c = callback;
                    if (c != null && running) {
                        c.hrvCallback(beat[1], hrv);
                    }
                }
            }
        }
    };
}
