/*
 * Records mono 16-bit PCM at 44100 Hz from the default audio source on a dedicated max-priority
 * thread and passes each filled chunk to the mic listener. startAudioIO clears the stop flag,
 * opens and starts the recorder, and starts the thread only when none is running; stopAudioIO only
 * sets the flag. The thread reads until the flag is set, then finishInput releases the recorder.
 * If startAudioIO has cleared the flag again in between, finishInput returns false and the same
 * thread keeps reading.
 */
package com.valbedor.audio.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class IOinput {
	private AudioRecord _audioRecord;
	public  static final int _sampleFrequency = 44100;
	private boolean _isInitialized = false;
	private boolean _isRunning = false;
	/**
	 * Volatile because the input thread reads it outside any lock while stopAudioIO writes it.
	 */
	private volatile boolean _stop = true;
	private short[] _recBuffer;
	private Thread _inputThread;
	public ShortArrayDataListener getMicListener() {
		return micListener;
	}

    private long   count=0;
    private long _sum=0;
    private ShortArrayDataListener micListener;

	public void setMicListener(ShortArrayDataListener micListener) {
		this.micListener = micListener;
	}

	public void initialize() {
		_isInitialized = true;
	}
	/**
	 * @summary Prepares required audio resources for IO operations, starts audio
	 *          recorder
	 */
	private void attachAudioResources() {
		// Returns early when a recorder is already open, so a restart before the thread has
		// released it reuses that recorder.
		if (_isInitialized)
			return;
		// Calculate minimum buffer size.
		int inBufSize = AudioRecord.getMinBufferSize(_sampleFrequency,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Init soundcard audio
		_audioRecord = new AudioRecord(AudioSource.DEFAULT, _sampleFrequency,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, inBufSize);
		// The array length in shorts is taken from the byte count that getMinBufferSize returns.
		_recBuffer = new short[inBufSize];
		_audioRecord.startRecording();
		_isInitialized = true;
	}

	/**
	 * @summary Releases the recorder and its buffer
	 */
	private synchronized void releaseAudioResources() {
		_audioRecord.release();
		_audioRecord = null;
		_recBuffer = null;
		_isInitialized = false;
	}
	/**
	 * @summary Starts the recorder and the input thread
	 */
	public synchronized void startAudioIO() {
        if(!_stop){
            return ;
        }
        _stop=false;
		attachAudioResources();
		if (!_isRunning) {
			_isRunning = true;
			_inputThread = new Thread(_inputProcessor,"YK-IOinput");
			_inputThread.start();
		}
	}
	public synchronized void stopAudioIO() {
        _stop=true;
	}
	/**
	 * Synchronized with startAudioIO, so a restart cannot slip in between checking the flag and
	 * releasing the recorder.
	 */
	private synchronized boolean finishInput() {
		if (!_stop)
			return false;
		releaseAudioResources();
		_isRunning = false;
		return true;
	}
	long startTime=0,lastReadTime=0;
	private Runnable _inputProcessor = new Runnable() {

		public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            startTime=System.currentTimeMillis();
            lastReadTime=startTime;
            do {
            while (!_stop) {
                // Zero and negative results, which are AudioRecord error codes, are not forwarded.
                int res = _audioRecord.read(_recBuffer, 0, _recBuffer.length);
                if (res > 0&&micListener!=null) {
                    micListener.addArray(_recBuffer,0,res);
                }
                long leaveTime=System.currentTimeMillis();
                lastReadTime=leaveTime;
            }
            } while (!finishInput());
		}
	};

}
