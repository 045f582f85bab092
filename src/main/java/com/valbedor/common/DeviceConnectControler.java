/*
 * Connects one device at a time to a single DeviceDataControler and forwards display, recording
 * and playback calls to it. Setting a device closes the previous one, wires in the data
 * controller's input and, if a Handler was already registered, that Handler. Until a device has
 * been set, the calls that use it (setConnectMessage, play, stop, close) throw
 * NullPointerException.
 */
package com.valbedor.common;

import android.os.Handler;
import android.util.Log;

import com.valbedor.common.buffer.BufferReadThread;
import com.valbedor.common.buffer.DisplayReadMainBuffer;
import com.valbedor.common.buffer.RecordUpdateListener;

import java.io.IOException;

/**
 * 设备连接控制类
 */
public class DeviceConnectControler {
	/**
	 * Lives as long as this object, so buffers and listeners survive device changes.
	 */
	private DeviceDataControler deviceDataControler=new DeviceDataControler();
	private MyDevice device;
	/**
	 * Kept so that devices set later receive the same Handler.
	 */
	private Handler handler;
	public DeviceDataControler getDeviceDataControler() {
		return deviceDataControler;
	}
	
	public void changeCollector() throws Exception{
		deviceDataControler.changeCollector();
	}
	
	/** 设置设备 */
	public MyDevice setConnectDevice(MyDevice newdevice){
		return changeDeviceType(newdevice);
	}
	private MyDevice changeDeviceType(MyDevice newdevice){
		if(device!=null){
			// The old device is closed before being replaced, so two devices never feed the same
			// data input.
			device.close();
			device=null;
		}
		device = newdevice;
		// Data from the new device flows into DeviceDataControler's DataWriter.
		device.setDeviceDataInput(deviceDataControler.getDeviceDataInput());
		if(handler!=null)device.setHandler(handler);
		return device;
	}
	
	public void setConnectMessage(Handler handler){
		this.handler=handler;
		device.setHandler(handler);
	}

	public Handler getHandler() {
		return handler;
	}

	public MyDevice getMyDevice() {
		return device;
	}
	
	/** 显示心电图，可设置显示界面 */
	public void displayOn(){
		Log.i("DeviceConnectControler","displayOn----");
		deviceDataControler.displayOn();
	}
	
	/** 界面消失时取消显示 */
	public void displayOff(){
		Log.i("DeviceConnectControler","displayOff----");
		deviceDataControler.displayOff();
	}
	
	/** 开始录制，线程，文件操作 */
	public void startRecord(long startTime,String filamePathName) throws IllegalArgumentException, IOException {
		Log.i("DeviceConnectControler","startRecord----");
		deviceDataControler.startRecord(startTime,filamePathName);
	}
	
	/** 立刻停止录制 */
	public void stopRecord() throws IOException{
		Log.i("DeviceConnectControler","stopRecord----");
		deviceDataControler.stopRecord();
	}
	
	public void setInsertRecordCallback(RecordUpdateListener insertRecord){
		deviceDataControler.setInsertRecordCallback(insertRecord);
	}
	
	public void startBufferReadThread(BufferReadThread bufferSoundThread){
		if(bufferSoundThread==null)return;
		deviceDataControler.startBufferReadThread(bufferSoundThread);
	}
	
	public boolean play(){
		Log.i("DeviceConnectControler","play----");
		return device.play();
	}
	
	public boolean stop(){
		Log.i("DeviceConnectControler","stop----");
		return device.stop();
	}
	
	public void setDisplayReadListener(DisplayReadMainBuffer.DisplayReadListener displayReadListener) {
		deviceDataControler.setDisplayReadListener(displayReadListener);
	}
	
	/** 设备断开连接,停止显示，停止转发，停止录制 */
	public void close() throws IOException{
		// Closes the device first so no new data arrives, then stops display and recording. An
		// IOException from stopRecord propagates after the display has already been stopped.
		getMyDevice().close();
		displayOff();
		stopRelay();
		stopRecord();
	}
	
	public void startService(){
		
	}
	
	public void stopService(){
		
	}
	public void startRelay(){
	}
	public void stopRelay(){
	}
}
