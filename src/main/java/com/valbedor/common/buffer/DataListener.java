package com.valbedor.common.buffer;

import com.valbedor.file.FileRecord;
import com.valbedor.file.packages.TouchEventListener;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;
import com.valbedor.protocol.bytestream.EcgSignalCallback;

import java.io.IOException;

/**
 * Groups the callback interfaces for device readings and results as nested types, with no
 * implementation of its own. DeviceDataInput bundles the temperature, acceleration, touch, battery
 * and ECG callbacks into one type, so that a single object can receive all raw device input;
 * DataServiceThread is one such object.
 */
public class DataListener {
	public static interface TemperatureListener {
		public abstract void addTemperature(short temp);
	}
	public static interface AccelerateListener {
		public abstract void addAccelerate(short x,short y,short z);
	}
	/**
	 * Extends the three-axis callback with a single float value.
	 */
	public static interface AccelerateVectorListener extends AccelerateListener {
		public abstract void addAccelerateVector(float vector);
	}
	/**
	 * Adds start, addBytes, flush and close calls for tag-labelled byte arrays to the touch
	 * callback.
	 */
	public static interface PackageByteArrayListener extends TouchEventListener{
		public abstract void start( FileRecord fileRecord)throws IllegalArgumentException, IOException ;
		public abstract void close() throws IOException;
		public abstract void flush() throws IOException;
		public abstract void addBytes(int tag, byte[] data) throws IOException;
	}
	/**
	 * Each RR value here comes with a long time, while RrListener takes an int on its own.
	 */
	public static interface RrWriterListener {
		public abstract void createFile();
		public abstract void closeFile();
		public abstract void addRr(long time,short rr);
	}
	public static interface RrListener {
		public abstract void addRr(int rr);
		public abstract void addAtrialFibrillation(int start,int end);
	}
	public static interface HeartRateListener {
		public abstract void addHr(int hr);
	}
	public static interface DeviceDataInput extends TemperatureListener,AccelerateListener ,TouchEventListener, BatteryListener ,EcgListener{
	}

	public static interface BatteryListener {
		public abstract void addBattery(int battery);
	}

	/**
	 * Adds sample arrays and single noise and range values to the inherited signal callbacks.
	 */
	public static interface EcgListener extends EcgSignalCallback {
		public abstract void addEcgData(short[] values);
		public abstract void noise(int value);
		public abstract void range(int value);
	}
	public static interface RwaveCheckListener {
		public abstract void lowRAmplitude();
		public abstract void wrongR();
		public abstract void findRtimeout();
	}
	public static interface EcgAnalysisSimpleResultListener {
		public abstract void addEcgAnalysisResult(EcgAnalysisSimpleResult result);
	}
	public static interface AccAnaLysisiListener {
		public abstract void addAccelerateState(double[] state);
	}
	
	public static interface RtypeListener {
		public abstract void addRtype(long start,long end,int type);
	}

	public static interface RhythmTypeListener {
		public abstract void addRhythmType(int rhythmType);
	}
}
