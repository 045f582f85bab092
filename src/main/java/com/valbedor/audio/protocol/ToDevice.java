/*
 * Declares the start and stop operations of a device link together with the protocol's command IDs
 * and ready-made command frames. Each frame is three bytes: the marker 0xff, a command ID from the
 * constants above, and a parameter byte. Interface fields are implicitly static and final, so each
 * frame is built once, when the interface is initialized, by the static create helpers.
 */
package com.valbedor.audio.protocol;

/**
 * 发送到Device的各个协议部分，不要重复定义。协议常量全部定义在这里
 */
public interface ToDevice {
	/**
	 * Starts the device stream; the boolean reports success.
	 */
	public abstract boolean start();
	
	public abstract boolean stop();

	/**开始*/
	public static byte ID_START = 0x01; 
	
	/**停止*/
	public static byte ID_STOP = 0x00; 
	
	/**参数识别*/
	public static byte ID_INFO = 0x02;  
	
	/** 耳机插入后的设备信号  */
	public static byte ID_SET_HEADSET_CONNECTOR = 0x03; 
	
	/**SN 序列号*/
	public static byte ID_SET_SN1 = 0x04; 
	/**SN 序列号*/
	public static byte ID_SET_SN2 = 0x05;
	/**SN 序列号*/
	public static byte ID_SET_SN3 = 0x06;
	/**SN 序列号*/
	public static byte ID_SET_SN4 = 0x07;
	
	/**SN 序列号读取*/
	public static byte ID_READ_SN = 0x08;
	/**SN 序列号值 */ 
	public static byte ID_READ_SN0 = 0x09;
	/**SN 序列号值 */ 
	public static byte ID_READ_SN1 = 0x0A;
	/**SN 序列号值 */ 
	public static byte ID_READ_SN2 = 0x0B;
	/**SN 序列号值 */ 
	public static byte ID_READ_SN3 = 0x0C;
	
	/** 开始命令 */
	public static byte START[] = createStart();
	
	static byte[] createStart() {
		byte [] bs = new byte[3];
		// bs[2] keeps the array default of zero, so START is ff 01 00, with ID_START as the second
		// byte.
		bs[0] = (byte)0xff;bs[1] = 1;
		return bs;
	};
	
	/** 停止命令 */
	public byte[] STOP = createStop();
	
	/**
	 * Builds ff 00 00; the second byte is ID_STOP.
	 */
	static byte[] createStop() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = 0x00; stop[2] = 0x00;
		return stop;
	}
	
	/**
	 * 参数请求命令versions request，正常情况下显示属性值
	 */
		public byte[] INFO = createInfo();
		
		/**
		 * Builds ff 02 00, using ID_INFO to request the device's parameters.
		 */
		static byte[] createInfo() {
			byte stop[] = new byte[3]; 
			stop[0] = (byte) 0xff;
			stop[1] = 0x02; stop[2] = 0x00;
			return stop;
		}

	/** 耳机口标准OMTP */
		public byte[] HEADSET_CONNECTOR_OMTP = {  (byte) 0xff, 0x03, 0x01};
	/** 耳机口标准CITA */
		public byte[] HEADSET_CONNECTOR_CITA = createHeadsetConnectorCita();
		
		/**
		 * Second byte is ID_SET_HEADSET_CONNECTOR; parameter 0x00 selects CITA, while the OMTP
		 * frame above uses 0x01.
		 */
		static byte[] createHeadsetConnectorCita() {
			byte stop[] = new byte[3]; 
			stop[0] = (byte) 0xff;
			stop[1] = (byte)0x03; stop[2] = (byte)0x00;
			return stop;
		}

	/** 请求读取device版本号 */
	public byte[] READ_VERSION = {  (byte) 0xff, 0x03, 0x01};
	
	/** 读取滤波器状态（0.5 hz 高通滤波器） */
	public  byte READ_FILTER_STATE[] = {(byte)0xff,0x0D,0x02};  
	
	/** 设置滤波器状态 关闭*/
	public  byte SET_FILTER_STATE_CLOSE[] = {(byte)0xff,0x0D,0x01};
	
	/** 设置滤波器状态 打开 */
	public  byte SET_FILTER_STATE_OPEN[] = createSetFilterStateOpen();
	
	/**
	 * The filter commands share 0x0D and differ in the third byte: 0x00 opens, 0x01 closes and
	 * 0x02 reads the state.
	 */
	static byte[] createSetFilterStateOpen() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x0d; stop[2] = (byte)0x00;
		return stop;
	}

	
	/** 读取 SN */
	public  byte READ_SN[] = createReadSn();
	
	/**
	 * Builds ff 08 00, with ID_READ_SN as the command.
	 */
	static byte[] createReadSn() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x08; stop[2] = (byte)0x00;
		return stop;
	}
	
	/** 读取 SN 0*/
	public  byte READ_SN0[] = createReadSn0();
	
	/**
	 * The four SN part reads use IDs 0x09 to 0x0C in order, matching ID_READ_SN0 to ID_READ_SN3.
	 */
	static byte[] createReadSn0() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x09; stop[2] = (byte)0x00;
		return stop;
	}
	
	/** 读取 SN 1*/
	public  byte READ_SN1[] = createReadSn1();
	
	/**
	 * Builds ff 0a 00 for ID_READ_SN1.
	 */
	static byte[] createReadSn1() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x0a; stop[2] = (byte)0x00;
		return stop;
	}
	
	/** 读取 SN 2*/
	public  byte READ_SN2[] = createReadSn2();
	
	/**
	 * Builds ff 0b 00 for ID_READ_SN2.
	 */
	static byte[] createReadSn2() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x0b; stop[2] = (byte)0x00;
		return stop;
	}
	
	/** 读取 SN 3*/
	public  byte READ_SN3[] = createReadSn3();
	
	/**
	 * Builds ff 0c 00 for ID_READ_SN3.
	 */
	static byte[] createReadSn3() {
		byte stop[] = new byte[3]; 
		stop[0] = (byte) 0xff;
		stop[1] = (byte)0x0c; stop[2] = (byte)0x00;
		return stop;
	}

}
