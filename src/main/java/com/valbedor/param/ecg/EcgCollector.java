package com.valbedor.param.ecg;

import com.valbedor.common.DeviceType;

/**
 * Describes a recording device: ECG type, gain, resolution, sampling rates, auxiliary data and
 * flash storage layout.
 */
public interface EcgCollector {
	public EcgConstant.ECG_TYPE getmEcgType();
	
	/**
	 * 获得心电增益
	 * @return
	 */
	public int getmEcgGain();
	
	/**
	 * 获得比特范围，比如12bit，返回12；
	 * @return
	 */
	public float getmBitRange();
	
	/**
	 * 获得一个通道一秒的心电数据采样率
	 * 如：设置采样率为250；则每个通道，每秒采集250点
	 * @return
	 */
	public int getmEcgSamplingFrequency();
	
	/**
	 * 获得辅助数据类型
	 * @return
	 */
	public EcgConstant.BTA_DATA_TYPE getmExtDataType();
	
	/**
	 * 获得辅助数据一秒采集的n组数据，n个采样率
	 * @return
	 */
	public int getmExtSamplingFrequency();
	
	/**
	 * 是否有acc数据,一组x,y,z 3轴数据
	 * @return
	 */
	public boolean ismHasAcc();
	
	/**
	 * 是否有温度数据
	 * @return
	 */
	public boolean ismHasTemp();
	
	/**
	 * 是否有时间戳
	 * @return
	 */
	public boolean ismHasTimer();
	
	/**
	 * 是否在一包中校验事件标志符
	 * @return
	 */
	public boolean ismCheckEventId();
	
	/**
	 * 获得设备flash最大存储数量 MB
	 * @return
	 */
	public int getmFlashMaxSizeMB();
	
	/**
	 * 获得页的大小，单位字节
	 * @return
	 */
	public int getmFlashPageSize();
	
	/**
	 * Number of flash storage blocks. A blockId passed to getSizeMB or getUsedPercent must be
	 * below it.
	 */
	public int getFlashBlockNum();
	
	/**
	 * 获得存储块的数据存储量，返回单位：MB
	 * @param blockId， blockId [0,flashBlockNum)
	 * @return
	 */
	public float getSizeMB(int blockId);
	
	/**
	 * 获得存储块的数据存储量，返回：已用空间的百分比 %
	 * @param blockId blockId [0,flashBlockNum)
	 * @return
	 */
	public int getUsedPercent(int blockId);
	
	/**
	 * 获得设备类型
	 * @return
	 */
	public DeviceType getType();
	
	/**
	 * 获得设备类型，字符串方式
	 * @return
	 */
	public String getTypeString();
}
