/*
 * Runs a handshake with a device over an audio link and routes the decoded packets to listeners.
 * start() starts the audio I/O and a read thread. Each pass of that thread reads the input stream,
 * feeds the bytes to a package splitter, and then either keeps a connected link alive or moves the
 * handshake on. connectAudioDevice() puts the service in SYN. When AudioIo reports connectOk, the
 * service steps through output/input voltage pairs and sends a command at each one. A reply
 * package marks it connected, and running out of time per step fails it. Writes are queued to a
 * separate handler thread.
 */
package com.valbedor.audio.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valbedor.audio.bytestream.BytePackageSplit;
import com.valbedor.audio.bytestream.PackageSplitLitsener;
import com.valbedor.audio.io.AudioIo;
import com.valbedor.audio.io.AudioSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioService {
	public final static int HEADSET_CONNECTOR_CURRENT = 0;
	public final static int HEADSET_CONNECTOR_OMTP = 1;
	public final static int HEADSET_CONNECTOR_CITA = 2;

	// output_high / input_high pairs tried in turn while connecting
	final static boolean voltagePairs[] = new boolean[] { true, true, true,
			false, false, true, false, false };

	public static final int CONNECT_MODE_AUTO = 0;
	public static final int CONNECT_MODE_SET = 1;
	/**
	 * The numeric order matters: isConnecting() treats every value strictly between SYN and
	 * CONNECTED (STEP_1 through TRY_END) as connecting.
	 */
	public static final int CONNECT_STATE_IDLE = 0;
	public static final int CONNECT_STATE_SYN = 1;
	public static final int CONNECT_STATE_STEP_1 = 2;
	public static final int CONNECT_STATE_STEP_2 = 3;
	public static final int CONNECT_STATE_STEP_3 = 4;
	public static final int CONNECT_STATE_STEP_4 = 5;
	public static final int CONNECT_STATE_TRY_END = 6;
	public static final int CONNECT_STATE_CONNECTED = 7;
	public static final int ECG_TIMEOUT_MS = 3000;
	private int state = CONNECT_STATE_IDLE;
	private int mode = CONNECT_MODE_AUTO;
	private long connectTryStartTime = 0;
	private CommandAnswer mCommandAnswer;
	/**
	 * Time each handshake step gets before checkConnectingState() moves on or gives up.
	 */
	public static final int CONNECT_TRY_MAX_MS = 3000;
	private ByteStreamDecoder mByteStreamDecoder = new ByteStreamDecoder();
	private int count = 0;
	private int max = 0;
	private long countBytes = 0;
	private DecodeListener mDecodeListener;
	private long connectStartTime = 0;
	public SocketStateListener getmSocketStateListener() {
		return mSocketStateListener;
	}

	public void setmSocketStateListener(SocketStateListener mSocketStateListener) {
		this.mSocketStateListener = mSocketStateListener;
	}

	private boolean running = false;
	private InputStream mInputStream;

	private AudioIo mAudioIo = new AudioIo();
	/**
	 * Guards mCommandAnswer between its setter and the read thread's answer dispatch.
	 */
	Object stateLock = new Object();
	/**
	 * connectOk only acts in SYN, where it starts step 1. connectFailse fails a SYN attempt and
	 * reports a lost link when connected; during the voltage steps it is ignored.
	 */
	AudioIo.ConnectListener connectListener = new AudioIo.ConnectListener() {

		@Override
		public void connectOk() {
			if (state == CONNECT_STATE_SYN)
				tryConnect();
		}

		@Override
		public void connectFailse() {
			if (state == CONNECT_STATE_SYN) {
				connectFailed();
			} else {
				if (isConnected())
					connectLost();
				else if (isConnecting()) {

				}
			}
		}

	};
	private BytePackageSplit mBytePackageSplit;

	/**
	 * The streams are fetched once here, so the read thread and the write handler use these same
	 * objects across every start/stop cycle.
	 */
	AudioService() {
		mAudioIo.setConnectListener(connectListener);
		mInputStream = mAudioIo.getInputStream();
		mUartOutputStream = mAudioIo.getOutputStream();
		mBytePackageSplit = new BytePackageSplit(1024 * 10, mByteStreamDecoder);
		mBytePackageSplit.setmPackageSplitLitsener(packageSplitListener);
		state = CONNECT_STATE_IDLE;

	}

	/**
	 * Resets state to IDLE, so connectAudioDevice() must be called again after each start. The new
	 * thread replaces mReadThread, and any older loop then exits on its next check.
	 */
	public synchronized void start() {
		Log.i("AudioService", "--------------start  ");
		if (running)
			return;
		running = true;
		state = CONNECT_STATE_IDLE;
		mAudioIo.start();
		mReadThread = new Thread(readRunnable, "YK-AudioService-readBytes");
		mReadThread.start();
	}

	/**
	 * Sends nothing itself; the handshake begins when AudioIo calls connectOk. With a device,
	 * setFirstTry() picks the first voltage pair and mode becomes SET. With null, auto mode keeps
	 * the startPoint that was already set.
	 */
	public synchronized void connectAudioDevice(AudioSet audioSet) {
		AudioSet audioDevice = audioSet;
		Log.i("AudioService", "connectAudioDevice-------------- a ");
		if (audioDevice != null) {
			mode = CONNECT_MODE_SET;
			state = CONNECT_STATE_SYN;
			Log.i("AudioService",
					"connectAudioDevice--------------audioDevice:"
							+ audioDevice.toString());
			mAudioIo.setAudioDevice(audioDevice);
			setFirstTry(audioDevice.outhigh, audioDevice.inputhigh);
			state = CONNECT_STATE_SYN;
		} else {
			mode = CONNECT_MODE_AUTO;
			state = CONNECT_STATE_SYN;
		}
		connectStartTime=System.currentTimeMillis();
		Log.i("AudioService","connectAudioDevice connectStartTime="+connectStartTime);
		Log.i("AudioService", "connectAudioDevice--------------b  ");
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * If connected, connectLost() reports the loss; its own call to stop() returns early because
	 * running is already false.
	 */
	public synchronized void stop() {
		if (!running)
			return;
		running = false;
		mAudioIo.stop();
		if (isConnected()) {
			connectLost();
		}
	}

	boolean isConnected() {
		synchronized (this) {
			return state == CONNECT_STATE_CONNECTED;
		}
	}

	synchronized boolean isConnecting() {
		return (state > CONNECT_STATE_SYN && state < CONNECT_STATE_CONNECTED);
	}

	public CommandAnswer getmCommandAnswer() {
		return mCommandAnswer;
	}

	public void setmCommandAnswer(CommandAnswer mCommandAnswer) {
		synchronized (stateLock) {
			this.mCommandAnswer = mCommandAnswer;
		}
	}

	public DecodeListener getmFromDevice() {
		return mDecodeListener;
	}

	public void setmFromDevice(DecodeListener mDecodeListener) {
		this.mDecodeListener = mDecodeListener;
	}

	private Thread mReadThread;
	/**
	 * Target length of one read-loop pass in milliseconds, changed by setReadSleepTimeMax().
	 */
	long readSleepTimeMs = 50;

	public void setReadSleepTimeMax(long max) {
		readSleepTimeMs = max;
	}

	/**
	 * Reads up to 1024 bytes per pass. It hands the splitter a copy of exactly len bytes, so no
	 * stale tail of buf is passed on.
	 */
	Runnable readRunnable = new Runnable() {

		@Override
		public void run() {
			long startSpeedTime = System.currentTimeMillis();
			countBytes = 0;
			byte[] buf = new byte[1024];
			while (running && mReadThread == Thread.currentThread()) {
				long bytesReading = System.currentTimeMillis();
				try {
					int len = mInputStream.read(buf);
					if (len > 0) {
						byte[] newBuffer = new byte[len];
						System.arraycopy(buf, 0, newBuffer, 0, len);
						countBytes += len;
						mBytePackageSplit.split(newBuffer, len);
					}
					long currentTime = System.currentTimeMillis();
					if ((currentTime - startSpeedTime) / 1000.0f > 1.0f) {
						startSpeedTime = currentTime;

					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				// Checked again after the read, so a stop() that arrives during a blocking read
				// does not drive the handshake further.
				if (!running)
					break;
				if (isConnected()) {
					nothing();
				} else {
					if (isConnecting()) {
						checkConnectingState();

					}
				}
				if (!running)
					break;

				long readTime = System.currentTimeMillis() - bytesReading;
				// Sleeps only what is left of the period: with 50 ms and a 12 ms pass it sleeps 38
				// ms; with a 70 ms pass it sleeps 0.
				long sleepTime = readSleepTimeMs - readTime;
				if (sleepTime <= 0) {
					sleepTime = 0;
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// The loop ends once running is cleared or a newer read thread has replaced this one.
			// Only the current read thread falls the state back to IDLE here.
			synchronized (AudioService.this) {
				if (mReadThread == Thread.currentThread()) {
					mAudioIo.stop();
					state = CONNECT_STATE_IDLE;
					packageSplitListener.stop();
					count = 0;
				}
			}
		}

	};
	long lastEventTime = 0;
	/**
	 * Dispatches each decoded package by commandId. While connecting, packages are used only to
	 * decide whether the link is up.
	 */
	PackageSplitLitsener packageSplitListener = new PackageSplitLitsener() {

		@Override
		public void splitedOne(int commandId, short[] shortArray, int sampleRate) {
			// 16: command answer
			if (commandId == 16)
				Log.e("AudioService", "splitedOne -- type=" + commandId);
			if(shortArray==null) return;
			if (isConnected()) {
				Log.i("AudioService", "isConnected     splitedOne -- type="
						+ commandId);
				// Cleared for every package while connected and set again only by an ECG package,
				// so nothing() sees whether the latest package was ECG.
				ecgActive=false;
				// A command answer (16) goes through even with no DecodeListener; every other id
				// needs one.
				if (mDecodeListener != null || commandId == 16) {
					switch (commandId) {
					case 16: // answer
						CommandAnswer answer;
						synchronized (stateLock) {
							answer = mCommandAnswer;
						}
						if (answer != null) {
							answer.commandAnswer(shortArray[0]);
						}
						Log.w("AudioService", "splitedOne ----------------------ANSWER");
						break;
					case 30: // info
						mDecodeListener.addInfo(shortArray[0]);
						break;

					case 17: // battery
						mDecodeListener.addBattery(shortArray[0]);
						break;
					case 0: // ecg samples
						mDecodeListener.addEcgPackage(shortArray);
						ecgActive=true;
						break;
					case 18:
						// Serial bytes keep only the low 8 bits of the sample.
						mDecodeListener
								.addSn1((byte) (shortArray[0] & 0x00ff));
						break;
					case 19:
						mDecodeListener
								.addSn2((byte) (shortArray[0] & 0x00ff));
						break;
					case 20:
						mDecodeListener
								.addSn3((byte) (shortArray[0] & 0x00ff));
						break;
					case 21:
						mDecodeListener
								.addSn4((byte) (shortArray[0] & 0x00ff));
						break;
					case 22: // version
						// For b1 = 37: v1 = 37 & 0xf = 5, then 5 % 10 = 5; v2 = 37 % 10 = 7,
						// giving "5.7".
						int b1 = shortArray[0] & 0x00ff;
						int v1 = b1 & 0x000f;
						v1 = v1 % 10;
						int v2 = b1 % 10;
						String version = v1 + "" + "." + v2 + "";
						mDecodeListener.addVersion(version);
						break;
					case 23: // 0.5 Hz filter
						boolean value;
						// A low byte of 0 reports true; any other value reports false.
						if ((shortArray[0] & 0x00ff) == 0) {
							value = true;
						} else {
							value = false;
						}
						mDecodeListener.add0_5hzFilter(value);
						break;
					}
				}
			} else {
				// With fastStart, any package confirms the link; otherwise only a command answer
				// does, which is the reply to the command sent during each step.
				if(isConnecting()){
					Log.i("AudioService", "isConnecting     splitedOne -- type="
							+ commandId);
					if(fastStart){
						connected();
					}else{
						if (commandId == 16) {
							connected();
						}
					}
				}
			}
		}

		@Override
		public void stop() {

		}
	};

	/**
	 * Writes go out on their own thread. play() and stop() wait for the answer on the caller's
	 * thread, often the main one, so a Handler of that looper would hold the command back until
	 * they gave up.
	 */
	Handler writeHandler = new Handler(startWriteThread()) {

		@Override
		public void handleMessage(Message msg) {
			byte[] buffer = (byte[]) msg.obj;
			try {
				mUartOutputStream.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	};
	private OutputStream mUartOutputStream;
	private SocketStateListener mSocketStateListener;
	boolean fastStart=false;
	boolean ecgActive=false;
	/**
	 * Once a step has run CONNECT_TRY_MAX_MS, auto mode moves to the next pair and SET mode fails.
	 * Before that, each pass re-applies the current voltage and resends the command; at the
	 * default 50 ms period that is up to about 60 sends per step.
	 */
	private synchronized void checkConnectingState() {
		if (state <= CONNECT_STATE_SYN)
			return;
		if (isConnected())
			return;
		long costTime = System.currentTimeMillis() - connectTryStartTime;
		Log.v("AudioService", "checkConnectingState costime=" + costTime);
		if (costTime >= CONNECT_TRY_MAX_MS) {
			switch (mode) {
			case CONNECT_MODE_AUTO:
				tryNextStep();
				break;
			case CONNECT_MODE_SET:
				connectFailed();
				break;
			}
		} else {
			if (isConnecting()) {
				changestate(state, getSentCommand());
			}
		}

	}

	/**
	 * Goes STEP_1 to STEP_4, then TRY_END, which sends the command without changing voltage, and
	 * then fails. The step timer restarts after each advance.
	 */
	void tryNextStep() {

		if (state == CONNECT_STATE_TRY_END) {
			connectFailed();
		} else {
			if (state > CONNECT_STATE_SYN && state < CONNECT_STATE_TRY_END) {
				Log.i("AudioService", "checkConnectingState----state=" + state);
				state++;
				changestate(state, getSentCommand());
				connectTryStartTime = System.currentTimeMillis();
			}
			return;
		}
	}

	/**
	 * State is set to IDLE before stop(), so stop() does not also see a connected link and fire
	 * lostConnect; the listener gets only connectFailed.
	 */
	private synchronized void connectFailed() {
		state = CONNECT_STATE_IDLE;
		stop();
		if (mSocketStateListener != null)
			mSocketStateListener.connectFailed();
	}

	/**
	 * IDLE is set first so stop() skips its own connectLost() call and the loss is reported once.
	 */
	private synchronized void connectLost() {
		state = CONNECT_STATE_IDLE;
		stop();
		if (mSocketStateListener != null)
			mSocketStateListener.lostConnect();
	}

	public void write(byte[] buffer) throws IOException {
		// The stream write runs on the write thread, not on the caller's, and write errors are
		// only printed there.
		writeHandler.obtainMessage(0, buffer).sendToTarget();
	}

	/**
	 * Called while the writeHandler field is initialised, so each instance starts its own
	 * HandlerThread; getLooper() waits until that looper exists.
	 */
	private static Looper startWriteThread() {
		HandlerThread thread = new HandlerThread("YK-AudioService-write");
		thread.start();
		return thread.getLooper();
	}

	/**
	 * Copies AudioIo's current device settings into the object from AudioSet.getDefault(), then
	 * hands that object to the listener.
	 */
	private synchronized void connected() {
		state = CONNECT_STATE_CONNECTED;
		AudioSet audioDevice = mAudioIo.getmDevice();
		AudioSet deviceinfo = AudioSet.getDefault();
		deviceinfo.set(audioDevice);
		Log.v("AudioService", "connected----deviceinfo:"
				+ deviceinfo.toString());
		if (mSocketStateListener != null)
			mSocketStateListener.connected(deviceinfo);
	}

	/**
	 * The step timer starts before step 1 is applied, so the first timeout is measured from here.
	 */
	private void tryConnect() {
		connectTryStartTime = System.currentTimeMillis();
		byte[] command=getSentCommand();
		changestate(CONNECT_STATE_STEP_1, command);
		
	}

	public void setFastStart(boolean b) {
		fastStart=b;
		Log.i(getClass().getSimpleName(),"setFastStart  fastStart :"+b);
	}

	/**
	 * Without fastStart, the STOP command is sent, and its command answer is what connects the
	 * link.
	 */
	private byte[] getSentCommand() {
		if(fastStart){
			Log.i(getClass().getSimpleName(),"getSentCommand  fastStart sent:START");
			return ToDevice.START;
		}else{
			Log.i(getClass().getSimpleName(),"getSentCommand   STOP");
			return ToDevice.STOP;
		}
	}

	/**
	 * Finds which pair matches the given levels and starts the stepping there; for (false, true)
	 * the loop stops at i = 2.
	 */
	public void setFirstTry(boolean output_high, boolean input_high) {
		for (int i = 0; i < 4; i++) {
			if (voltagePairs[i * 2] == output_high) {
				if (voltagePairs[i * 2 + 1] == input_high) {
					startPoint = i;
					break;
				}
			}
		}
	}

	int startPoint = 0;

	/**
	 * The index wraps so that the four steps visit each pair once: with startPoint 2, STEP_3
	 * (value 4) gives (4 - 2 + 2) % 4 = 0, pair (true, true). States outside STEP_1..STEP_4 leave
	 * the voltage unchanged.
	 */
	private void getStep(int newstate) {
		if (newstate >= CONNECT_STATE_STEP_1
				&& newstate <= CONNECT_STATE_STEP_4) {
			int index = (newstate - CONNECT_STATE_STEP_1 + startPoint) % 4;

			mAudioIo.setVoltage(voltagePairs[index * 2],
					voltagePairs[index * 2 + 1]);
			Log.v("AudioService", "getStep----newstate=" + newstate
					+ ",startPoint=" + startPoint + ",index=" + index);
			Log.v("AudioService", "getStep----output_high:"
					+ voltagePairs[index * 2] + ",input_high:"
					+ voltagePairs[index * 2 + 1]);
		}

	}

	/**
	 * The state is stored before the voltage and command, so a package that arrives in between is
	 * judged against the new step.
	 */
	private synchronized void changestate(int newstate, byte[] command) {
		state = newstate;
		getStep(newstate);
		if (command != null)
			tryCommand(command);
	}

	private void tryCommand(byte[] buffer) {
		Log.i("AudioService", "tryCommand --------------write");
		try {
			write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	long lastCommandTime = 0;
	/**
	 * Runs each pass while connected. It queues a write only when the latest package was ECG and
	 * at least 500 ms have passed since its previous write.
	 */
	private void nothing() {
		if(!ecgActive) return;
		long current = System.currentTimeMillis();
		if (current - lastCommandTime >= 500) {
			try {
				write(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			lastCommandTime = System.currentTimeMillis();
		}
	}

	public void clearInputBuffer() {
		mAudioIo.clearInputBuffer();

	};
int[]emptyValues={0xffff,0xffff,0xffff};
	public void clearBuffer() {

	}

}
