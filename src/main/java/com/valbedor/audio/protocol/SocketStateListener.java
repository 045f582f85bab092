package com.valbedor.audio.protocol;

import com.valbedor.audio.io.AudioSet;

/**
 * 
 * 主线定义的协议，留作废用...
 * 一个状态的通知，改变socket读或者写的状态
 *
 */
public interface SocketStateListener {
	/**
	 * 将另立通道，准备发出write，当前， 不要发出write,读可以继续 /** 写会进入睡眠，ready状态
	 * Socket will write out  
	 */
	public  void write();
	/**
	 * 完成Write,可以继续read 然后将到来。
	 * Socket read will comme in 
	 */
	public  void read();
	
	/**
	 * 同步结束。在通道初始化之后。
	 */
	public void synOk();
	/**
	 * Socket lost  
	 */
	public  void lostConnect();
	/**
	 * Socket connected. 音频端口IO准备就绪。
	 */
	public  void connected(AudioSet audioSet);
	/**
	 * Socket connected failed. 连接失败。
	 */
	public  void connectFailed();
	/**
	 * State changed.
	 */
	public  void stateChanged(int state);
}
