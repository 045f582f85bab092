/*
 * Runs a SurfaceRender on a background thread, calling its three callbacks once per pass and then
 * sleeping to pace frames to maxSleepMS. It also measures the achieved frame rate about once a
 * second. start and stop share the running flag and the renderThread reference; a loop exits as
 * soon as either shows it is no longer the active thread, so after a restart the old thread winds
 * down without touching the new one.
 */
package com.calnenex.osdk.ecgbrowser;

import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceRenderThread {

	public interface SurfaceRender {

		void onBeforeFrame();

		void doDraw();

		void onFrameFinished();
	}

	/** 帧率 rate计算 */
	private float mFPS = 0;
	private long lastSecondStart = 0;
	private long countFrame = 0;

	/** 帧率控制 ideal */

	private long mSetFramePerSec = 25; // 设定的 帧率

	/** 最大休眠 m秒 */
	protected long maxSleepMS = 0;

	private long lastFrameStartTime = 0;

	public long getmSetMaxSleepMS() {
		return maxSleepMS;
	}

	public float getmFPS() {
		return mFPS;
	}

	public void setmSetMaxSleepMS(long maxSleepMS) {
		this.maxSleepMS = maxSleepMS;
	}

	/**
	 * Identity of the one thread allowed to keep looping; volatile so a stop from another thread
	 * is seen by the loop.
	 */
	volatile Thread renderThread = null;
	private Thread lastStarted = null;
	private AtomicBoolean running = new AtomicBoolean(false);
	String threadName = getClass().getSimpleName();

	/**
	 * 启动线程 按设定的渲染速率
	 * 
	 * @param render
	 */
	public synchronized void start(SurfaceRender render) {
		// A second start while running is ignored and keeps the first renderer.
		if (running.get()) {
			return;
		}
		renderer = render;
		running.set(true);

		renderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (running.get() && renderThread == Thread.currentThread()) {
					checkFlush();
				}

				finished();
			}
		}, threadName);
		lastStarted = renderThread;
		renderThread.start();
	}

	public boolean isRunning() {
		return running.get();
	}
	
	// 获取设定帧率
	public long getmFramePerSec() {
		return mSetFramePerSec;
	}

	// 设定帧率
	public void setFPS(int sec) {
		mSetFramePerSec = sec;
		long s = 1000 / sec;
		// Example: 25 fps gives 40 ms per frame; zero throws ArithmeticException from the integer
		// division.
		maxSleepMS = s;
	}

	// 结束线程
	public void stop() {
		if (!running.get()) {
			return;
		}

		// Clearing the reference ends the loop once its current pass finishes, including any sleep
		// already under way.
		renderThread = null;
		running.set(false);
	}

	private synchronized void finished() {
		// Only the most recently started thread clears the renderer, so an older thread that exits
		// after a restart leaves the new renderer in place.
		if (lastStarted == Thread.currentThread()) {
			renderer = null;
		}
	}

	private void checkFlush() {

		// count fps
		if (lastSecondStart == 0) {
			lastSecondStart = System.currentTimeMillis();
		}
		// count sleep
		if (lastFrameStartTime == 0) {
			lastFrameStartTime = System.currentTimeMillis();
		}

		// draw
		if (renderer != null) {
			// Each callback rechecks the flag and the thread identity, so a stop between callbacks
			// skips the rest of the frame.
			if (running.get() && renderThread == Thread.currentThread()) {
				renderer.onBeforeFrame();
			}

			if (running.get() && renderThread == Thread.currentThread()) {
				renderer.doDraw();
				countFrame++;
			}

			if (running.get() && renderThread == Thread.currentThread()) {
				renderer.onFrameFinished();
			}

		}

		// count fps
		long l = System.currentTimeMillis();
		long diff = l - lastSecondStart;

		if (diff >= 1000) {//计算每秒帧数
			float mSecDiff = (float) diff / 1000;
			if (mSecDiff == 0) {
				mSecDiff = 1;
			}
			// Example: 23 frames in 1040 ms gives 22.115, rounded to 22.1.
			mFPS = (float) countFrame / mSecDiff;
			mFPS = FloatChangeLength(mFPS, 10);

			lastSecondStart = l;
			countFrame = 0;
		}

		// count sleep
		long frameEndTime = l;
		// Covers the time since the previous sleep ended, which is this frame's work: with a 40 ms
		// budget and 15 ms spent it sleeps 25 ms. It sleeps 1 ms when over budget or while
		// maxSleepMS is still 0.
		long frameSpend = frameEndTime - lastFrameStartTime;
		lastFrameStartTime = frameEndTime;
		long sleepTime = frameSpend < maxSleepMS ? (maxSleepMS - frameSpend)
				: 1;
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			// An interrupt only cuts this sleep short; the loop keeps running.
			e.printStackTrace();
		}
		lastFrameStartTime = System.currentTimeMillis();

	}

	private SurfaceRender renderer = null;

	public static float FloatChangeLength(float f, int len) {
		float result;
		// Rounds to steps of 1/len, so len 10 keeps one decimal.
		result = ((float) Math.round(f * len) / len);
		return Float.valueOf(result);
	}
}
