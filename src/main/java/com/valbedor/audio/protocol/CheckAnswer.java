/*
 * Tracks one pending command. The constructor starts a thread that calls the command every 400 ms
 * until timeOut passes or commandAnswer is called, while the caller polls isFinished and then
 * checkOk. running and succeeded give three states: pending (true, false), answered (false, true)
 * and timed out (false, false). destroy only stops further sends.
 */
package com.valbedor.audio.protocol;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 判断应答
 *
 *
 */
public class CheckAnswer implements CommandAnswer {
	AtomicBoolean running = new AtomicBoolean(true);
	AtomicBoolean succeeded = new AtomicBoolean(false);
	
	private Runnable command = null;
	private long timeOut = 0l;
	private long startTime = 0l;
	private int id = 0;
	public CheckAnswer (  final Runnable command,final int id,long timeOut) {
		this.command = command;
		this.id = id;
		this.timeOut = timeOut;
		startTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				int i = 0;
				while (running.get()) {
					// Sending, timing out and commandAnswer all lock this object, so an answer
					// cannot land partway through a send or a timeout check.
					synchronized (CheckAnswer.this) {
						long now = System.currentTimeMillis();
						long time = now - startTime;
						if(time>=CheckAnswer.this.timeOut){
							succeeded.set(false);
							running.set(false);
						}else{
							command.run();
							i++;
							Log.v("CheckAnswer", "run id:"+id+",count="+i);
						}
					}
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		},"CheckAnswer id:"+id).start();
	}
	
	public void destroy(){
		running.set(false);
		Log.v(this.getClass().getSimpleName(), "id:"+id+",destroy");
	}

	public boolean isFinished() {
		synchronized (this) {
			return !running.get();
		}
	}
	
	public boolean checkOk() {
		synchronized (this) {
			return succeeded.get();
		}
	}

	@Override
	public void commandAnswer(int msg) {
		synchronized (this) {
			succeeded.set(true);
			running.set(false);
			Log.v(getClass().getSimpleName(),"id:"+id+",msg:"+msg);
		}
	}
}
