/*
 * Declares the operations a device must supply, such as serial number, connection, playback and
 * debug, and holds the objects set from outside: a Handler, a data input and a ServiceCallback. On
 * construction it passes the message codes defined here to the subclass through setFoundDeviceMsg,
 * setSocketMsg and setInitMsg. startService and stopService only forward to the callback.
 */
package com.valbedor.common;

import android.os.Handler;

import com.valbedor.common.buffer.DataListener;

public abstract class MyDevice implements DeviceCommandApi {

	/**
	 * Without a callback, startService and stopService do nothing.
	 */
	public void setServiceCallback(ServiceCallback call) {
		mCallback = call;
	}
	
	protected Handler handler;
	
	/**
	 *  ---消息定义
	 */
	/**
	 * SOCKET_MESSAGE 的消息 
	 */
	public static  final int SOCKET_MESSAGE_WHAT = 1001;
	/**
	 * 发现设备的消息
	 */
	public static  final int FOUND_DEVICE_MESSAGE_WHAT = 1002;
	/**
	 * 初始化的消息
	 */
	public static  final int INIT_MESSAGE_WHAT = 1003;
	
	/**
	 * The what codes 1001 to 1004 are distinct from one another, but the type codes below repeat
	 * across groups (1 is INIT OK, CHECK_IN and CONNECTING), so a type only has meaning together
	 * with its what code.
	 */
	public static  final int SET_COLLECTOR_WHAT = 1004;
	/**
	 * 传给hdl的类型
	 */
	public static  final int INIT_MESSAGE_TYPE_FALSE = 0;
	public static  final int INIT_MESSAGE_TYPE_OK = 1;
	public static  final int FOUND_DEVICE_MESSAGE_TYPE_CHECK_IN = 1;
	public static  final int FOUND_DEVICE_MESSAGE_TYPE_CHECK_OUT = 2;
	public static  final int FOUND_DEVICE_MESSAGE_TYPE_CHECK_FAILED = 3;
	public static  final int SOCKET_MESSAGE_TYPE_CONNECTING = 1;
	public static  final int SOCKET_MESSAGE_TYPE_CONNECTED = 2;
	public static  final int SOCKET_MESSAGE_TYPE_CONNECT_LOST = 3;
	public static  final int SOCKET_MESSAGE_TYPE_CONNECT_FAILED = 4;
	
	public static final int CONNECT_TYPE_AUDIO_IO = 200000;
	public static final int CONNECT_TYPE_BLUETOOTH_2_0 = 100000;
	public static final int CONNECT_TYPE_BLUETOOTH_DUAL = 100000;
	public static final int CONNECT_TYPE_USB = 400000;
	public static final int CONNECT_TYPE_ECG_DEMO = 500000;
	
	/**
	 * Returned by getType; this class never assigns it, so it stays 0 unless a subclass sets it.
	 */
	protected int deviceType;
	
	public int getType(){
		return deviceType;
	}
	
	protected DataListener.DeviceDataInput dataInput;
	
	public abstract String getSn();
	
	public abstract void clearSn();
	
	public abstract String askSn();
	
	public abstract String getDeviceProtocolVerion();
	
	public abstract int writeNewSn(String newSN);
	
	public abstract boolean play();
	
	public abstract boolean isConnected();
	
	public abstract long getConnectTimeMs();
	
	public abstract void close();
	
	public abstract String getDebugMessage();
	
	public abstract float getDebugMessageEcg(int index);
	
	public abstract void setFoundDeviceMsg(int type,int checkInType,int checkOutType);
	public abstract void setSocketMsg(int type,int connectFailedType,int connectLostType,int connectedType,int connectingType);
	public abstract void setInitMsg(int type,int falseType,int okType);
	
	
	
	/**
	 * 停掉整个服务 和逻辑线程
	 */
	public abstract boolean stop();
	
	public abstract void setDebug(int channel,boolean isSave);
	
	private ServiceCallback mCallback;

	/**
	 * These abstract setters run before the subclass's field initializers and constructor body, so
	 * implementations must not rely on subclass fields, and values they store can be overwritten
	 * when those initializers run.
	 */
	public MyDevice(){
		// Only check-in and check-out are passed here; FOUND_DEVICE_MESSAGE_TYPE_CHECK_FAILED is
		// not.
		setFoundDeviceMsg(FOUND_DEVICE_MESSAGE_WHAT, FOUND_DEVICE_MESSAGE_TYPE_CHECK_IN, FOUND_DEVICE_MESSAGE_TYPE_CHECK_OUT);
		// The argument order is failed, lost, connected, connecting, the reverse of the constants'
		// numbering, so implementations must read the arguments by position.
		setSocketMsg(SOCKET_MESSAGE_WHAT, SOCKET_MESSAGE_TYPE_CONNECT_FAILED, SOCKET_MESSAGE_TYPE_CONNECT_LOST, SOCKET_MESSAGE_TYPE_CONNECTED, SOCKET_MESSAGE_TYPE_CONNECTING);
		setInitMsg(INIT_MESSAGE_WHAT, INIT_MESSAGE_TYPE_FALSE, INIT_MESSAGE_TYPE_OK);
	}
	
	public void setDeviceDataInput(DataListener.DeviceDataInput dataInput) {
        this.dataInput = dataInput;
    }
	
	public void setHandler(Handler hd){
		handler = hd;
	}
	
	public void startService(){
		if(mCallback != null){
			mCallback.startService();
		}
	}
	
	public void stopService(){
		if(mCallback != null){
			mCallback.stopService();
		}
	}
}
