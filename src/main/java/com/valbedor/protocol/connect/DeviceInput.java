package com.valbedor.protocol.connect;

import com.valbedor.protocol.bytestream.EcgSignalCallback;

/**
 * Receives everything decoded from the device: ECG and extension data, time, marks, version,
 * device info, flash state and command answers. Lead-off comes through EcgSignalCallback.
 */
public interface DeviceInput extends EcgSignalCallback {
	/**
	 * 设备时间
	 * @param time
	 */
	void deviceTime(short[] time);
	/**
	 * 设备事件按钮
	 */
	void deviceTouchMarkEvent();
	/**
	 * ecg数据
	 * @param ecg
	 */
	void addEcgPackage(short[] ecg);
	/**
	 * ecg0外部
	 * @param index
	 * @param ext
	 */
	void addExtPackage(int index, short[] ext);
	/**
	 * ecg1时间
	 * @param sample
	 */
	void addTimePackage(long sample);
	/**
	 * 添加mark事件
	 * @param sample mark位置
	 */
	void addMarkBlockStart(int sample);
	/**
	 * 添加结束标记
	 */
	void addMarkBlockEnd();
	/**
	 * ecg0 版本号
	 * @param version
	 */
	void addVersion(String version);
	/**
	 * ecg1 数据字节数
	 * @param num
	 */
	void addDataByteNum(int num);
	/**
	 * 运行时间
	 */
	long getRunTime();
	/**
	 * 是否添加0.5hz滤波器
	 * @param add
	 */
	void add0_5hzFilter(boolean add);
	/**
	 * 设置心电重新校准系数
	 * @param rejustParams
	 */
	void setRejust(short[] rejustParams);
	/**
	 * 链接被打断
	 */
	void bluetoothInterrupt();

	/**
	 * 设备信息
	 * @param info ecg0 12 short
	 */
	void deviceInfo(short[] info);
	/**
	 * 设备flash使用容量
	 */
	void deviceFlashInUsedSize(int byteSize);
	/**
	 * 设备flash数据id
	 * @param min
	 * @param max
	 */
	void deviceFlashDataIds(int min, int max);
	/**
	 * 清除设备内存
	 * 
	 * @param clearId
	 *            1清除全部
	 */
	void deviceClearMsg(int clearId);
	/**
	 * 设备命令回答
	 * 
	 * @param command 命令类型
	 * 	0x1,2 查询电池电量
	 *  0x6,4 查询运行时间
	 *  0x8,6 时间同步
	 *  0x13,0x19 清除内存和数据
	 *  
	 * @param answer 回答类型
	 * 	0确定
	 * 	1取消
	 */
	void commandAnswer(int command, int answer);
	/**
	 * 0x14,4 时间到了,开始发送数据
	 * @param command
	 */
	void commandAnswerOk(int command);
	/**
	 * 停止发送数据
	 */
	void finished();
	/**
	 * 已经准备好建立链接
	 */
	void dataEnd();
	/**
	 * 没有执行到dataEnd()方法,进行异常状态恢复
	 */
	void dataCancel();
}
