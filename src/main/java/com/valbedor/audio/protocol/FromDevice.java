package com.valbedor.audio.protocol;

/**
 * 来自设备的包，已经是解码后的样子.比较多语意 
 * 
 */
public interface FromDevice {
	/**
	 * 一包ECG数据，已经识别数据包的头进行分包(非完整数据包也算)
	 * @param sege
	 */
	public abstract void addEcgPackage(short[] sege); 
	
	/**
	 * 充电状态decode后的通知
	 * @param state
	 */
	public abstract void addBattery(int state);
	
	/**
	 * 硬件版本decode后的通知
	 * @param ver
	 */
	public abstract void addVersion(String ver);
	
	/**
	 * 0.5 hz 过滤器 状态（高通滤波）
	 * @param open 打开或者 关闭
	 */
	public abstract void add0_5hzFilter(boolean open);
	
}
