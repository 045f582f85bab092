/*
 * Generates a 44100 Hz stereo 16-bit stream on an AudioTrack. The left channel carries bits taken
 * from an OutgoingSource as short sine segments, and the right channel carries a 21000 Hz tone
 * while power is on. startAudioIO builds the four waveform tables once, creates and starts the
 * track, and starts a worker thread that loops over updateOutputBuffer and a write. stopAudioIO
 * only raises the volatile _stop flag; the worker sees it, leaves its loop and releases the track.
 * _sentPower and _high are read for every sample while a buffer is filled.
 */
package com.valbedor.audio.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.valbedor.audio.uart.WriteByteToFile;

public class IOoutput
{
    /**
     * SINGLE sends one bit over half a waveform table, which is 17 samples. DOUBLE sends two equal
     * adjacent bits over the full 34-sample table.
     */
    enum JUMP_STATE { SINGLE, DOUBLE };

    // -- Constants --
    private final int _sampleFrequency = 44100;
    /**
     * At 44100 Hz, 21000 Hz gives 10 cycles every 21 samples.
     */
    private int _powerFrequency=21000;
    private final int _ioBaseFrequency = 613;
    /**
     * Read position inside the waveform table being copied. It is reset at the start of each fill
     * and whenever a bit or bit pair is finished.
     */
    private int _outBitBufferPos= 0;
    /**
     * Sample counter for the right-channel tone. It is kept across fills so the tone's phase runs
     * on without a jump.
     */
    private int _powerFrequencyPos = 0;
    /**
     * At 17 samples per bit, 100 bits fill the 1700 stereo frames of _stereoBuffer exactly.
     */
    private final int _bitsInBuffer = 100;
    private boolean _isInitialized=false;
    private boolean _isRunning=false;
    /**
     * Written by callers of start and stop and polled by the worker thread. While true, no output
     * session is running.
     */
    private volatile boolean _stop =true;
    private boolean _sentPower=false;
    private boolean _high=false;

    // -- Data Buffers --
    //holds the high/high, high/low, low/high, low/low audio sendable buffers
    private short[] _outHighHighBuffer;
    private short[] _outHighLowBuffer;
    private short[] _outLowHighBuffer;
    private short[] _outLowLowBuffer;

	private short[] _stereoBuffer;

    // -- Class objects --
	AudioTrack audioTrack;	//audiotrack to write to

	ShortArrayDataListener leftListener;
	ShortArrayDataListener rightListener;

	OutgoingSource outgoingSource;

	Thread ioThread;

    public ShortArrayDataListener getLeftListener() {
		return leftListener;
	}

	public void setLeftListener(ShortArrayDataListener leftListener) {
		this.leftListener = leftListener;
	}

	public ShortArrayDataListener getRightListener() {
		return rightListener;
	}

	public void setRightListener(ShortArrayDataListener rightListener) {
		this.rightListener = rightListener;
	}

	public void setOutgoingSource(OutgoingSource outgoingSource) {
		this.outgoingSource = outgoingSource;
	}

	public synchronized void startAudioIO() {
		startTime = System.currentTimeMillis();

		if(!_isInitialized)
			initialize();

		// Output is already running, so only startTime was refreshed.
		if(!_stop){
			return;
		}


		Log.v("startAudioIO", "----------_high="+_high);
		// The previous worker releases audioTrack when it exits, so it must finish before a new
		// track is attached or it would null out the new one. If the wait is interrupted, the
		// interrupt flag is restored and nothing starts.
		if (ioThread != null) {
			try {
				ioThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		_stop= false;
		attachAudioResources();
		audioTrack.play();

		//start thread for sending audio
		if(!_isRunning)
		{
			ioThread = new Thread(ioRunnable, "YK-IOoutput");
			ioThread.start();
		}
	}

	long startTime = 0;

	/**
	 * Returns true once at least a second has passed since the last start. After a stop, startTime
	 * is 0, so it also returns true.
	 */
	public boolean checkPower() {
		return System.currentTimeMillis() - startTime >= 1000;
	}

	public void setPower(boolean powerOn) {
		_sentPower = powerOn;
	}

	public void setOutputHigh(boolean high) {
		_high = high;
	}

	private void attachAudioResources() {

		// The buffer is 34 × 100 = 3400 shorts, which is 1700 interleaved frames: left samples sit
		// at even indices and right samples at odd ones.
		_stereoBuffer = new short [getBufferSize()*_bitsInBuffer];

		// The last size argument is in bytes. 44100 bytes hold 11025 stereo 16-bit frames, a
		// quarter second of audio.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleFrequency,
                AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,
                _sampleFrequency, AudioTrack.MODE_STREAM);

		// Both channels are set to 0.93333334 of the platform maximum volume.
		float maxvolume = AudioTrack.getMaxVolume();
		float minvolume = AudioTrack.getMinVolume();
		float aa = 0.93333334f;
        float volume = maxvolume * aa;
		Log.w("iooutput", "attachAudioResources  ---  maxvolume="+maxvolume+",minvolume="+minvolume+",volume="+volume+",aa="+aa);
        audioTrack.setStereoVolume(volume, volume);
	}

	/**
	 * Runs on the worker thread after its loop ends. It resets the table position and startTime
	 * for the next start.
	 */
	private void releaseAudioResources() {
		_isRunning=false;

		audioTrack.release();
		audioTrack = null;
		_stereoBuffer = null;

		_outBitBufferPos= 0;
		startTime = 0;

	}

	/**
	 * get the buffer size to use depending on the sample rate
	 * @return number of samples per bit buffer for the configured sample rate
	 */
	private int getBufferSize() {
		// 44100/44100 is integer division giving 1, so this returns round(17)*2 = 34.
		return Math.round(17 * (_sampleFrequency/44100))*2;
	}



	/**
	 * initialize the IO data structures
	 */
	public void initialize()
	{
		int bufferSize = getBufferSize();

		_outHighHighBuffer= new short[bufferSize];
		_outHighLowBuffer= new short[bufferSize];
		_outLowHighBuffer= new short[bufferSize];
		_outLowLowBuffer= new short[bufferSize];

		//setup the buffers according to what is initially set in the constants
		for(int i = 0; i < bufferSize; i++)
		{
			// At 613 Hz one cycle spans about 72 samples, so 34 samples cover just under half a
			// cycle. HighLow and LowHigh use twice that frequency. The Low tables start later in
			// phase: LowLow by 34 samples of the base wave, LowHigh by 17 samples of the doubled
			// wave.
			_outHighHighBuffer[i] = (short) boundToShort(
					Math.sin(i*2*Math.PI*_ioBaseFrequency/_sampleFrequency)*32767);
			_outHighLowBuffer[i] = (short) boundToShort(
					Math.sin(i*4*Math.PI*_ioBaseFrequency/_sampleFrequency)*32767);
			_outLowLowBuffer[i] = (short) boundToShort(
					Math.sin((bufferSize + i)*2*Math.PI*_ioBaseFrequency/_sampleFrequency) * 32767);
			_outLowHighBuffer[i] = (short) boundToShort(
					Math.sin((bufferSize/2 + i)*4*Math.PI*_ioBaseFrequency/_sampleFrequency) * 32767);
		}

		// Makes startAudioIO build the tables only once.
		_isInitialized=true;
	}

	// Bits filled by the outgoing source; they determine the pattern sent
	private boolean [] bitBuffer = new boolean[_bitsInBuffer];

	boolean lowBit = false;
	boolean highBit = true;
	boolean[] bitPattern = {lowBit, lowBit, highBit};

	/**
	 * Fetches 100 bits and writes 1700 frames. When a bit equals the next one, a full HighHigh or
	 * LowLow table is used and bitIndex moves on two bits after 34 samples. Otherwise a HighLow or
	 * LowHigh table is cut at 17 samples and bitIndex moves on one bit. At the end bitIndex stops
	 * advancing, so the last table repeats until the buffer is full.
	 */
	private void updateOutputBuffer() {
		_outBitBufferPos = 0;
		// A false result means there is nothing to send, and the left channel is then held at
		// -32768.
		boolean euidBit = outgoingSource.fillBuffer(bitBuffer);

		//generate power frequency wave
		double step = _powerFrequency * Math.PI / _sampleFrequency * 2;


		JUMP_STATE nextState;

		int endIndex = _outHighHighBuffer.length/2;
		long a2 = System.currentTimeMillis();
		// bit index advances separately from the sample index
		int bitIndex = 0;
		for(int i = 0; i < _stereoBuffer.length/2; i++)
		{
			int aa = endIndex;


			if (euidBit)
			{
				// Bit 99 has no successor to pair with, so it is always sent as a single.
				if(bitIndex == 99){
					nextState = JUMP_STATE.SINGLE;
				}else if(bitBuffer[bitIndex] == bitBuffer[bitIndex+1]){
					nextState = JUMP_STATE.DOUBLE;
				}else{
					nextState = JUMP_STATE.SINGLE;
				}

				if(nextState == JUMP_STATE.DOUBLE)			{
					if(bitBuffer[bitIndex] == true)
						_stereoBuffer[i*2] =  _outHighHighBuffer[_outBitBufferPos++];
					else
						_stereoBuffer[i*2] = _outLowLowBuffer[_outBitBufferPos++];

					if(_outBitBufferPos > (_outHighHighBuffer.length - 1)){
						_outBitBufferPos = 0;
						// This guard keeps bitIndex+1 inside bitBuffer for the next comparison.
						if(bitIndex < (_bitsInBuffer-2))
							bitIndex += 2;
					}
				} else if(nextState == JUMP_STATE.SINGLE) {
					if(bitBuffer[bitIndex] == true)
						_stereoBuffer[i*2] = _outHighLowBuffer[_outBitBufferPos++];
					else
						_stereoBuffer[i*2] = _outLowHighBuffer[_outBitBufferPos++];

					if(_outBitBufferPos > (aa -1))
					{
						_outBitBufferPos= 0;
						if(bitIndex < (_bitsInBuffer-1))
							bitIndex++;
					}
				}
			}
			else
			{
				_stereoBuffer[i*2] = -32768;
			}

			//write power frequency
			if(_sentPower) {
				_stereoBuffer[i * 2 + 1] = (short) boundToShort(Math.sin(_powerFrequencyPos++ * step) * 32760);
			} else {
				_stereoBuffer[i * 2 + 1] = -32768;
			}

			// When output is not set high, the sign of the left sample is flipped. -32768 stays
			// -32768, because its absolute value 32768 wraps back to -32768 in the short cast.
			if(!_high) {
				if (_stereoBuffer[i * 2] > 0) {
					_stereoBuffer[i * 2] = (short) (-Math.abs(_stereoBuffer[i * 2]));
				} else if (_stereoBuffer[i * 2] < 0) {
					_stereoBuffer[i * 2] = (short) (Math.abs(_stereoBuffer[i * 2]));
				}
			}
		}

		a2 = System.currentTimeMillis();

		// 21000*44100 = 926100000 is a multiple of the 21-sample tone period. Wrapping the counter
		// therefore keeps the phase unchanged and keeps the counter within int range.
		_powerFrequencyPos = _powerFrequencyPos % (_powerFrequency*_sampleFrequency);
	}

	/**
	 * stop the audio output thread, release the audiotrack resources
	 */
	public synchronized void stopAudioIO()
	{
		// The worker finishes its current write before it sees the flag and releases the track, so
		// resources are still held when this call returns.
		_stop = true;
	}

	Runnable ioRunnable = new Runnable() {

		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			while(!_stop)
			{
				updateOutputBuffer();

				// In streaming mode the write blocks until the data is queued, which paces this
				// loop to playback.
				audioTrack.write(_stereoBuffer, 0, _stereoBuffer.length);
				 //play buffer
			}

			// Release happens on this thread, and startAudioIO's join waits for it.
			releaseAudioResources();
			return;
		}


	};

	public void setFileName(String fileName) {
		this.outputFile = new WriteByteToFile(fileName);
	}

	WriteByteToFile outputFile;

	/**
	 * Calling this again, or calling it without a file, does nothing.
	 */
	public void finish(){
		if(outputFile == null)
			return;
		outputFile.close();
		outputFile = null;
	}

	/**
	 * Limits src to ±32786 before the short cast. Callers pass sine values scaled by at most
	 * 32767, so those pass through unchanged.
	 */
	private double boundToShort(double src){
		double desc = src;

		if(src >= 32786){
			desc = 32786;
		}else if(src<= -32786){
			desc = -32786;
		}

		return desc;
	}
}
