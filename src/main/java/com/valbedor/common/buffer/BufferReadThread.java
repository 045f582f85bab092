/*
 * Provides a paced read loop for subclasses. start copies a starting LastPackage into lastPackage
 * and readPosition, taking it from readAble when none is passed, then launches a thread that calls
 * the abstract readframe about fps times per second. stop only clears running; the loop notices
 * this on its next pass, and then finish runs onFinish and the FinishCallBack and marks the thread
 * idle. Subclasses read through readAble into the shared dataStruct and advance readPosition and
 * lastPackage.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import java.io.IOException;

abstract public class BufferReadThread {

	public static interface FinishCallBack{
		public abstract void finished();
	}

	static int threadCount = 0;
	ReadAble readAble;
	DataStruct dataStruct = new DataStruct();
	int fps = 50;

	public void setName(String name) {
		this.threadName = name;
	}
	String threadName = "BufferReadThread";
	Thread thread;
	boolean running = false;
	boolean threadIdle = true;
	int readPosition = 0;
	private long lastFrameStartTime = 0;
	private long startPackageNum = 0;

	LastPackage lastPackage = new LastPackage();

	public long getStartPackageNum() {
		return startPackageNum;
	}

	public void setReadAble(ReadAble readAble) {
		this.readAble = readAble;
	}
	public void setFps(int fps) {
		this.fps = fps;	
	}
	public void setFrameMs(int frameMs) {
		// Example: 20 ms gives 50 fps; any value above 1000 gives fps 0, which makes the loop's
		// 1000/fps throw.
		this.setFps(1000/frameMs);
	}
	public synchronized void start() {
		start(null);
	}
	public synchronized void start(LastPackage newLastpackage) {
		// The position is reset only when the loop is not already running, and a thread is spawned
		// only when the previous loop has finished. A start right after stop, before the old loop
		// exits, therefore reuses that loop with the new position.
		if(!running) {
			running = true;
			if(newLastpackage == null) {
				newLastpackage = readAble.getLastPackageGroupNum();
			}
			lastPackage.lastPackageNum = newLastpackage.lastPackageNum;
			lastPackage.position = newLastpackage.position;
			Log.d("BufferReadThread", "start   ---   lastPackageNum="+lastPackage.lastPackageNum + ",position="+lastPackage.position);
			readPosition = lastPackage.position;

			lastFrameStartTime = System.currentTimeMillis();
			startPackageNum = lastPackage.lastPackageNum;
		}
		
		if(threadIdle) {
			threadIdle = false;
			threadCount++;
			// The name grows with each new thread: with the default name the first thread is
			// BufferReadThread-1 and the next is BufferReadThread-1-2.
			threadName =threadName+"-"+threadCount;
			thread = new Thread(readRunnable,threadName);
			thread.start();
		}
	}

	
	 Runnable readRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	threadIdle = false;
	        	
	    		// Read once per loop, so setFps takes effect only for a new thread; fps 50 gives
	    		// 20 ms per frame.
	    		int needSleep = 1000/fps;
	            while(isrunning()) {
	            	
	        		readframe();
	        		
	        		long diffReadStart = System.currentTimeMillis() - lastFrameStartTime;
	        		long s = 1L;
	        		if (diffReadStart < needSleep) {
	        			s = needSleep - diffReadStart;
	        		}
	        		
	        		try {
						Thread.sleep(s);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        		
	        		lastFrameStartTime = System.currentTimeMillis();
	            }
	            try {
					finish();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    };
	public synchronized void finish() throws IOException {
		Log.d(getClass().getSimpleName(), " ---  finished");
		threadIdle = true;
		onFinish();
		if(finishCallBack != null) {
			finishCallBack.finished();
		}
	}
	public synchronized boolean isrunning() {
		return running;
	}
	public synchronized void stop() {
		Log.d(getClass().getSimpleName(), " ---  stop");
		running = false;
	}
	FinishCallBack finishCallBack;
	public void setFinishCallBack(FinishCallBack finishCallBack) {
		this.finishCallBack = finishCallBack;
	}
	public abstract void readframe();
	protected void onFinish() throws IOException {}
}
