/*
 * Runs a worker thread that repeatedly drives a SurfaceRender through onBeforeFrame, doDraw and
 * onFrameFinished. After each frame it sleeps so that frames start about maxSleepMS apart, and
 * about once a second it recomputes the frame rate it achieved. start stores the render and
 * launches mRunnable. stop clears the thread reference and the running flag, which ends the loop,
 * and the loop then reports a last onFrameFinished. A Handler on the main looper also calls
 * fillRender for any message it receives, so render and countFrame are used from both threads.
 */
package com.valbedor.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

	public class SurfaceRenderThread{
		private float mFPS                    = 0f;
		private long  lastSecondStart         = 0;
		private long  countFrame              = 0;
		private long  mSetFramePerSec         = 25;
		protected long    maxSleepMS          = 0;
		private long lastFrameStartTime       = 0;
		private Context mContext              = null;
		private Handler mHandler              = null;
		private volatile Thread thread        = null;
		private AtomicBoolean running         = new AtomicBoolean(false);
		private String           name         = this.getClass().getSimpleName();
		private SurfaceRender render          = null;
		private Runnable mRunnable            = new Runnable() {
			@Override
			public void run() {
				Log.v("SurfaceRenderThread", "run---------------");
				// Captured once so that the exit hook below reaches the render this loop was
				// started with, even if start has since installed another.
				final SurfaceRender own = render;
				// Checking the thread identity as well as running lets an old loop end when stop
				// and a new start both happen before it wakes: stop nulls thread, start makes a
				// new one, and the old loop no longer matches it.
				while (running.get() && Thread.currentThread() == thread) {
					checkFlush();
				}
				// Takes the same lock as start. If no new thread exists, finished notifies the
				// render and drops it; if a restart has already happened, only the old render is
				// notified and the new one stays in place.
				synchronized (SurfaceRenderThread.this) {
					if (thread == null) {
						finished();
					} else if (own != null) {
						own.onFrameFinished();
					}
				}
			}
		};

		public interface SurfaceRender {
			public void doDraw();
			public void onBeforeFrame();
			public void onFrameFinished();
		}
		
		public SurfaceRenderThread(Context ctx) {
			super();
			mContext = ctx.getApplicationContext();
			
			Looper looper = mContext.getMainLooper();
			mHandler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					fillRender();
				}
			};
		}

		public long getmSetMaxSleepMS() {
			return maxSleepMS;
		}
		
		public float getmFPS() {
			return mFPS;
		}

		public void setmSetMaxSleepMS(long maxSleepMS) {
			this.maxSleepMS = maxSleepMS;
		}

		public synchronized void start(SurfaceRender render) {
			if(running.get()) {
				return;
			}
			this.render = render;
			running.set(true);
			thread = new Thread(mRunnable, name);
			thread.start();
		}

		public boolean isRunning() {
			return running.get();
		}
		
		public long getmFramePerSec() {
			return mSetFramePerSec;
		}

		/**
		 * Example: 25 frames gives a 40 ms frame period, while 0 throws ArithmeticException from
		 * the long division. Until this method or the setter runs, maxSleepMS is 0 and the loop
		 * sleeps 1 ms per frame.
		 */
		public void setFPS(int frames) {
			mSetFramePerSec = frames;
			maxSleepMS = 1000 / mSetFramePerSec;
		}
		
		public void stop() {
			if(!running.get()) {
				return;
			}
			if(thread != null) {
				// Wakes the worker from Thread.sleep; checkFlush catches the interrupt, and the
				// loop test then fails.
				thread.interrupt();
			}
			thread = null;
			running.set(false);
		}
		
		private void finished() {
			render.onFrameFinished();
			render = null;
		}

		
		
		private void checkFlush() {
			if (lastSecondStart == 0) {
				lastSecondStart = System.currentTimeMillis();
			}

			if (lastFrameStartTime == 0) {
				lastFrameStartTime = System.currentTimeMillis();
			}

			timeToFillRender();
			
			long millisCurrent = System.currentTimeMillis();
			long msDiffOneSecond = millisCurrent - lastSecondStart;
			
			if (msDiffOneSecond >= 1000) {
				// Example: 30 frames counted over a 1250 ms window gives 24.0 fps.
				float oneSecond = 1.0f * msDiffOneSecond / 1000;
				if (oneSecond == 0.0f) {
					oneSecond = 1.0f;	
				}
				
				mFPS = 1.0f * countFrame / oneSecond;
				mFPS = FloatChangeLength(mFPS, 10);

				lastSecondStart = millisCurrent;
				countFrame = 0;
			}

	
			// lastFrameStartTime was reset after the previous sleep, so this difference is the
			// time spent drawing. With maxSleepMS 40 and a 15 ms frame the thread sleeps 25 ms; a
			// frame of 40 ms or more still sleeps 1 ms.
			long diffLastGraghStart = millisCurrent - lastFrameStartTime;
			lastFrameStartTime = millisCurrent;
			
			long s = 1L;
			if (diffLastGraghStart < maxSleepMS) {
				s = maxSleepMS - diffLastGraghStart;
			}
			
			try {
				Thread.sleep(s);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lastFrameStartTime = System.currentTimeMillis();
		}

		private void timeToFillRender() {
			fillRender();
		}

		private void fillRender() {
			if(render != null) {
				// running is checked again before each step, so a stop in mid-frame skips the
				// remaining steps; countFrame counts only completed doDraw calls.
				if(running.get()) {
					render.onBeforeFrame();
				}
				if(running.get()) {
					render.doDraw();
					countFrame += 1;
				}
				if(running.get()) {
					render.onFrameFinished();
				}
			}
		}
		
	    /**
	     * Rounds to steps of 1/length: 23.456 with length 10 becomes round(234.56) = 235, which
	     * gives 23.5.
	     */
	    public static float FloatChangeLength(float x, int length) {
	        float t = (float)length;
	        return Float.valueOf(Math.round(x * t) / t);
	    }
	}
