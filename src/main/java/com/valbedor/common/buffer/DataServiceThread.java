/*
 * Sits between device callbacks and a DataWriter. Each DeviceDataInput callback stores a tagged
 * item in a DataStructBuffer of 60*1000 entries, stamped with a package number that advances only
 * on ECG arrays. The inherited reader loop drains that buffer at 50 frames per second and
 * dispatches each item to the DataWriter. In each frame it reads as many ECG arrays as sample
 * periods have passed since the last read, while non-ECG items pass through without being counted.
 * changeCollector sets the id under which addEcgData stores ECG arrays, and start takes the
 * sampling rate from the shared collector.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import com.valbedor.common.Collector;
import com.valbedor.common.FileParametersTools;

import java.io.IOException;

public class DataServiceThread extends BufferReadThread implements DataListener.DeviceDataInput{
	private DataWriter mDataWriter            = new DataWriter();
	private DataStructBuffer mDataObjectBuffer = null;
	private byte ecgPackageId                 = -1;
	private long startTime                    = 0;
	private long lastReadTime                 = 0;
	private int ecgSample                     = 200;
	private long countEcg                     = 0;
	private long packageNum                   = 0;

	public DataServiceThread () {
		this.setName("DataServiceThread");
		setFps(50);
		mDataObjectBuffer = new DataStructBuffer(60*1000);
		readAble = mDataObjectBuffer;
	}

	public void changeCollector() throws Exception {
		mDataWriter.changeCollector();
		ecgPackageId = FileParametersTools.getEcgPackageId(Collector.getShareCollector().getmEcgType());
	}
	
	public void initLpFilter () {
		mDataWriter.initLpFilter();
	}
	
	public ReadAble getReadAble() {
		return mDataWriter.getReadAble();
	}

	public void startRecord(long startTime, String dir) {
		mDataWriter.startRecord(startTime, dir);
	}

	public void stopRecord (){
		mDataWriter.stopRecord();
	}


	public void setDataWriterCallback(DataWriter.DataWriterCallback callback) {
		mDataWriter.setDataWriterCallback(callback);
	}

	/**
	 * Sets the sample rate and read clock before super.start, because the reader thread may call
	 * readframe as soon as it starts; with no argument, super.start takes the starting position
	 * from the internal buffer.
	 */
	@Override
	public void start() {
		ecgSample = Collector.getShareCollector().getmEcgSamplingFrequency();
		countEcg     = 0;
		startTime    = System.currentTimeMillis();
		lastReadTime = startTime;
		
		super.start();
		
		Log.d(DataServiceThread.class.getSimpleName(), "start----  name="+threadName);
	}

	@Override
	public void readframe() {
		int wantNum = wantEcgNumPerFrame();
		readData(wantNum);
	}
	
	/**
	 * Returns how many whole sample periods have passed. At 200 samples per second ms is 5, so 23
	 * ms yields 4 and lastReadTime is set 3 ms back to carry the remainder. The period is
	 * truncated, so 300 gives 3 ms and reads slightly faster than the rate; rates above 1000 make
	 * ms 0 and the division throws.
	 */
	private int wantEcgNumPerFrame() {
		long current = System.currentTimeMillis();
		long diffTime = current - lastReadTime;
		long ms       = 1000 / ecgSample;
		
		int count = (int)(diffTime / ms);
		
		lastReadTime = current - (int)(diffTime%ms);
		return count;
	}
	
	private int readData(int ecgNum) {
		int resultNum = 0;
		while (true) {
			// Only ECG arrays count toward ecgNum; other items are passed on without using up the
			// quota.
			if (resultNum >= ecgNum) {
				break;
			}
			dataStruct.clear();
			long readNum = readAble.read(readPosition, dataStruct);

			if(dataStruct.isNoData()) {
				break;
			} else if (readNum < lastPackage.lastPackageNum) {
				break;
			} 
			

			boolean isEcgData = dataCallBack(dataStruct);
			if(isEcgData) {
				resultNum ++;
			}

			lastPackage.lastPackageNum = readNum;
			++readPosition;
			if(readPosition >= readAble.length()) {
				readPosition = 0;
			}
			
			if(resultNum >= ecgNum) {
				break;
			}
		}
		return resultNum;
	}

	private boolean dataCallBack(DataStruct dataStruct) {
    	boolean isEcgType = false;
    	Object obj = dataStruct.getData();
    	switch (dataStruct.getType()) {
    	case DataStruct.PACKAGE_ID_ECG_1:
    	case DataStruct.PACKAGE_ID_ECG_3:
    	case DataStruct.PACKAGE_ID_ECG_8:
    		isEcgType = true;
    		// Each cast matches the payload that the add methods below store for that type:
    		// short[] for ECG and acceleration, Short for battery and temperature, Boolean for
    		// lead-off, and one-element int arrays for noise and range.
    		short[] ecgData = (short[]) obj;
    		mDataWriter.addEcgData(ecgData);
       		break;
    		
    	case DataStruct.PACKAGE_ID_TOUCH:
    		mDataWriter.touchEvent();
    		break;
    	case DataStruct.PACKAGE_ID_TEMPERATURE:
			short temp = (Short) obj;
			mDataWriter.addTemperature(temp);
    		break;
    	case DataStruct.PACKAGE_ID_BAT:
			short bat = (Short) obj;
			mDataWriter.addBattery(bat);
    		break;
    	case DataStruct.PACKAGE_ID_ECG_SIGNAL_LEAD_OFF:
			boolean isOff = (Boolean) obj;
			mDataWriter.leadOff(isOff);
    		break;
    	case DataStruct.PACKAGE_ID_ACCELERATION:
			short[] acc = (short[]) obj;
			mDataWriter.addAccelerate(acc[0], acc[1], acc[2]);
			break;
    	case DataStruct.PACKAGE_ID_NOISE:
    		int[] noise = (int[]) obj;
    		mDataWriter.noiseCallback(noise[0]);
    		break;
    	case DataStruct.PACKAGE_ID_RANGE:
    		int[] ecgRange = (int[]) obj;
    		mDataWriter.rangeCallback(ecgRange[0]);
    		break;
    	default:
    		break;
    	}
    	
    	return isEcgType;
	}
	
	@Override
	protected void onFinish() throws IOException {
		super.onFinish();
		mDataObjectBuffer.clear();
		lastReadTime             = 0;
		startTime                = 0;
		ecgSample                = 200;
		packageNum               = 0;
		mDataWriter.clear();
	}


	@Override
	public void addEcgData(short[] ecgValues) {
		// The number advances before the write, so the first ECG array is numbered 1, and any
		// non-ECG item carries the number of the last ECG array written, or 0 before any.
		++packageNum;
        mDataObjectBuffer.write(packageNum, ecgPackageId, ecgValues);
	}

	@Override
	public void addBattery(int battery) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_BAT, new Short((short)battery));	
	}

	@Override
	public void addTemperature(short temperature) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_TEMPERATURE, new Short(temperature));
	}


	@Override
	public void addAccelerate(short x, short y, short z) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_ACCELERATION, new short[]{x,y,z});
	}

	@Override
	public void touchEvent() {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_TOUCH, null);
	}

	@Override
	public void leadOff(boolean leadOff) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_ECG_SIGNAL_LEAD_OFF, Boolean.valueOf(leadOff));
	}

	@Override
	public void noise(int noise) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_NOISE,new int[]{noise});
	}

	@Override
	public void range(int range) {
		mDataObjectBuffer.write(packageNum, DataStruct.PACKAGE_ID_RANGE,new int[]{range});
	}

	public DataListener.DeviceDataInput getDeviceDataInput() {
		return this;
	}

	// the read source is fixed to the internal buffer
	@Override
	public void setReadAble(ReadAble readAble) {
	}
}
