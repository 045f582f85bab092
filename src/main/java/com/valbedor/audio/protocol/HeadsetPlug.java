/*
 * Tracks whether a wired headset with a microphone is plugged in and tells a listener after plug
 * events settle. reg() registers receivers for headset-plug and audio-becoming-noisy broadcasts
 * and starts a polling thread; the receivers update the two flags and bump a shared event counter
 * through callListener(). The thread checks every 500 ms and calls the listener once, when events
 * are pending and none came in the last waittime ms. unreg() clears checking and unregisters both
 * receivers, so the loop ends on its next check; call reg() before unreg().
 */
package com.valbedor.audio.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 耳机插入检测及监听
 */
public class HeadsetPlug {
	private boolean isMicPlug = false;
	private boolean isHeadsetPlug = false;
	private volatile boolean checking = false;
	private boolean checkfinished = true;
	/**
	 * Quiet period in milliseconds that must pass after the last event before the listener is
	 * called.
	 */
	private long waittime = 1000;
	private Context mContext;
	private Runnable checkHeadsetPlug = new Runnable() {

		@Override
		public void run() {
			checkfinished = false;
			while (checking) {
				long delta = System.currentTimeMillis() - lastCallListener;
				// Debounce: events at t=0 and t=300 leave count=2 and lastCallListener=300, so the
				// first poll after t=1300 reports once for both.
				if (delta > waittime && countReceiver > 0) {
					// Only the events seen so far are subtracted, so one that arrives during the
					// listener call stays counted for the next round.
					int handled = countReceiver;
					if (null != mHeadsetPlugListener) {
						mHeadsetPlugListener.headsetPlug(isHeadsetPlug, isMicPlug);
					}
					synchronized (HeadsetPlug.this) {
						countReceiver -= handled;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			synchronized (HeadsetPlug.this) {
				// checking can be true again when reg() ran while this thread was still finishing;
				// a new thread is started instead of marking the check finished.
				if (checking) {
					// reg() ran after the loop ended and saw this thread still running.
					mThread = new Thread(checkHeadsetPlug, "YK-Check-HeadsetPlug");
					mThread.start();
				} else {
					checkfinished = true;
				}
			}
		}

	};
	private NoisyReceiver mNoisyReceiver; //监听耳机拔出
	/**
	 * Number of events not yet reported; written under the object lock by callListener and the
	 * polling thread.
	 */
	private int countReceiver = 0;
	private long lastCallListener = 0;

	public class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra("name");
			// state is 0 for unplugged and 1 for plugged; any other value leaves isHeadsetPlug as
			// it was.
			int state = intent.getIntExtra("state", 0);
			int microphone = intent.getIntExtra("microphone", 0);
			Log.i("HeadsetPlug", "state=" + state + ",microphone=" + microphone);
			StringBuffer sb = new StringBuffer();
			sb.append("检测到耳机口[" + name + "]设备插入:");
			switch (state) {
			case 0:
				isHeadsetPlug = false;
				sb.append("未连接");

				break;
			case 1:
				isHeadsetPlug = true;
				sb.append("已经连接");
				break;
			}
			// The mic flag is read only while plugged; on unplug it keeps its old value, but
			// isConnected still returns false.
			if (isHeadsetPlug) {
				switch (microphone) {
				case 0:
					isMicPlug = false;
					break;
				case 1:
					isMicPlug = true;
					sb.append("有mic的设备，");
					break;
				}
			}
			
			callListener();

		}

	}

    /**
     * 监听耳机拔出事件
     */
    public class NoisyReceiver extends BroadcastReceiver {

        private static final String TAG = "NoisyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
			// Audio output falling back to the speaker is treated as an unplug.
			isMicPlug = false;
			isHeadsetPlug = false;
			callListener();
        }
    }

	private HeadsetPlugReceiver headsetPlugReceiver;
	private Thread mThread;

	public HeadsetPlug(Context context) {
		super();
		mContext = context;
	}

	public boolean isConnected() {
		return isMicPlug && isHeadsetPlug;
	}

	public void reg() {
		// A second reg() before unreg() returns here and does not register the receivers twice.
		if (checking)
			return;
		synchronized (this) {
		checking = true;
        // checkfinished is false while an earlier thread is still running; that thread then
        // restarts itself as its run method shows.
        if(checkfinished) {
            checkfinished = false;
			mThread = new Thread(checkHeadsetPlug, "YK-Check-HeadsetPlug");
            mThread.start();
        }
		}
		// Sets the time to now so that the first events, including the sticky plug broadcast, wait
		// a full quiet period.
		lastCallListener = System.currentTimeMillis();

		isMicPlug = false;
		isHeadsetPlug = false;

		//注册耳机插拔广播
		IntentFilter receiverFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetPlugReceiver = new HeadsetPlugReceiver();
		mContext.registerReceiver(headsetPlugReceiver, receiverFilter);

        //注册耳机拔出（音频输出变为外放）的广播
        IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        mNoisyReceiver = new NoisyReceiver();
        mContext.registerReceiver(mNoisyReceiver, noisyFilter);
	}

	public void unreg() {
		// Makes unreg() a no-op when not registered, so unregisterReceiver is not called for
		// receivers that were never added.
		if (!checking) return;
        isMicPlug = false;
        isHeadsetPlug = false;
		checking = false;
		mContext.unregisterReceiver(headsetPlugReceiver);
        mContext.unregisterReceiver(mNoisyReceiver);
	}

	/**
	 * Records the event time and count only; the listener itself runs on the polling thread.
	 */
	private synchronized void callListener() {
		lastCallListener = System.currentTimeMillis();
		countReceiver++;
	}

	private HeadsetPlugListener mHeadsetPlugListener;

	public static final int HEADSET_PLUG_IN = 1;
	public static final int HEADSET_OUT = 2;

	public  void setmHeadsetPlugListener(HeadsetPlugListener mHeadsetPlugListener) {
		this.mHeadsetPlugListener = mHeadsetPlugListener;
	}
	

	public interface HeadsetPlugListener {
		void headsetPlug(boolean isPlug, boolean hasMic);
	}
}
