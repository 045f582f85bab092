/*
 * Repeats a send task on its own thread, started by the constructor, every
 * ControlCenter.SEND_RETRY_TIME ms until an answer arrives or timeoutMs has passed since
 * construction. commandAnswer marks success and a timeout marks failure; isFinished and checkOk
 * let callers poll the outcome.
 */
package com.valbedor.protocol.connect;

import com.valbedor.protocol.ControlCenter;

import java.util.concurrent.atomic.AtomicBoolean;

public class CheckAnswer implements CommandAnswerLisener {
	AtomicBoolean running = new AtomicBoolean(true);
	AtomicBoolean resultOk = new AtomicBoolean(false);

	Runnable checkTask = null;
	long timeoutMs = 0;
	long startTimeMs = 0;
	int checkId = 0;
	
	public CheckAnswer(Runnable task, int id, long timeoutMs) {
		this.checkTask = task;
		this.checkId = id;
		this.timeoutMs = timeoutMs;
		startTimeMs = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(running.get()) {
					// The task runs under the instance lock, so an answer that arrives meanwhile
					// waits until that run finishes.
					synchronized (CheckAnswer.this) {
						if(System.currentTimeMillis() - startTimeMs >= CheckAnswer.this.timeoutMs) {
							resultOk.set(false);
							running.set(false);
						} else {
							checkTask.run();
						}
					}
					try {
						Thread.sleep(ControlCenter.SEND_RETRY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, "CheckAnswer id:"+id).start();
	}
	
	@Override
	public void commandAnswer(int commandId, int answerId) {
		// Both ids are ignored; any answer counts as success.
		synchronized (CheckAnswer.this) {
			resultOk.set(true);
			running.set(false);	
		}
	}
	
	/**
	 * Stops the loop without setting a result, so checkOk stays false unless an answer came first.
	 */
	public void destroy() {
		running.set(false);
	}
	
	public boolean isFinished() {
		synchronized (CheckAnswer.this) {
			return !running.get();
		}
	}
	
	public boolean checkOk() {
		synchronized (CheckAnswer.this) {
			return resultOk.get();
		}
	}
}
