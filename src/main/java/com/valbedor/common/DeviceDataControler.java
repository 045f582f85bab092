/*
 * Owns the single DataWriter that receives device data, plus the readers that consume it: the
 * display buffer, a per-recording FileThread and an optional external BufferReadThread. Each
 * reader is handed the DataWriter's readable side before it starts. Recording starts the file
 * thread before the writer begins recording, and stops the writer before stopping the thread.
 */
package com.valbedor.common;

import android.util.Log;

import com.valbedor.common.buffer.BufferReadThread;
import com.valbedor.common.buffer.DataListener;
import com.valbedor.common.buffer.DataWriter;
import com.valbedor.common.buffer.DisplayReadMainBuffer;
import com.valbedor.common.buffer.FileThread;
import com.valbedor.common.buffer.RecordUpdateListener;

import java.io.IOException;

/**
 * <p>Title: DeviceDataControler</p>
 * <p>Description: 控制数据写入线程的开启和关闭</p>
 */
public class DeviceDataControler {
	DataWriter dataWriter = new DataWriter();//数据写入读取器
	DisplayReadMainBuffer displayReadMainBuffer = new DisplayReadMainBuffer();
	/**
	 * Null when not recording. A new instance is made for each recording.
	 */
	FileThread fileThread;
	/**
	 * Stored so that each FileThread created later receives the same callback.
	 */
	RecordUpdateListener insertRecordCallback;

	public DataListener.DeviceDataInput getDeviceDataInput() {
		return dataWriter;
	}
	
	public void changeCollector() throws Exception{
		dataWriter.changeCollector();
	}
	
	public void initLpFilter(){
		dataWriter.initLpFilter();
	}
	
	public void startRecord(long startTime,String filamePathName) throws IllegalArgumentException, IOException {
		Log.w(getClass().getSimpleName(),"startRecord");
		// Starting a new recording first ends any recording in progress, so only one FileThread
		// exists at a time.
		if(fileThread!=null)stopRecord();
		fileThread = new FileThread();
		fileThread.setReadAble(dataWriter.getReadAble());
		fileThread.setInsertRecordCallback(insertRecordCallback);
		fileThread.start();
		// The filter is reset before the writer starts a new recording.
		initLpFilter();
		dataWriter.startRecord(startTime,filamePathName);
	}
	
	public void stopRecord() throws IOException{
		// The writer stops first, then the reader thread.
		dataWriter.stopRecord();
		if(fileThread!=null){
			fileThread.stop();
			fileThread=null;
		}
	}
	
	public void displayOn(){
		displayReadMainBuffer.setReadAble(dataWriter.getReadAble());
		displayReadMainBuffer.start();
	}
	
	public void displayOff(){
		displayReadMainBuffer.stop();
	}
	
	public void setDataWriterCallback(DataWriter.DataWriterCallback dataWriterCallback){
		dataWriter.setDataWriterCallback(dataWriterCallback);
	}
	
	public void setDisplayReadListener(DisplayReadMainBuffer.DisplayReadListener displayReadListener){
		displayReadMainBuffer.setDisplayReadListener(displayReadListener);
	}

	public void setInsertRecordCallback(RecordUpdateListener insertRecordCallback) {
		this.insertRecordCallback = insertRecordCallback;
		// Also applies to a recording already running.
		if(fileThread!=null)fileThread.setInsertRecordCallback(insertRecordCallback);
	}
	
	public void startBufferReadThread(BufferReadThread bufferSoundThread){
		if(bufferSoundThread==null)return;
		bufferSoundThread.setReadAble(dataWriter.getReadAble());
		bufferSoundThread.start();
	}
	
	/** 开始数据转发 */
	public void startRelay(){
	}
	
	/** 停止数据转发 */
	public void stopRelay(){
		
	}
}
