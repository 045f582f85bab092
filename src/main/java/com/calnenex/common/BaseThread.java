/*
 * Runs one task repeatedly on a background thread until cancelled. start does nothing while a run
 * is active; otherwise it stores the task and spawns the thread. cancel only clears the shared
 * running flag, so the loop ends once the pass in progress returns.
 */
package com.calnenex.common;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseThread {
    Thread          thread;
    AtomicBoolean   running = new AtomicBoolean(false);
    Runnable        task = null;

    public synchronized void start(Runnable task){
        if(running.get())
            return;

        running.set(true);
        this.task = task;
        thread = new Thread(mRunnable, "BaseThread");
        thread.start();
    }

    public synchronized void cancel(){
        running.set(false);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (running.get()) {
                Runnable current;
                synchronized (BaseThread.this) {
                    // A loop whose thread was replaced by a later start stops here instead of
                    // running alongside the new one.
                    if(!running.get() || thread != Thread.currentThread())
                        break;
                    current = task;
                }
                if(current != null)
                    current.run();
            }

            finished();
        }
    };


    private void finished(){

    }
}
