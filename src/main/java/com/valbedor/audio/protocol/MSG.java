package com.valbedor.audio.protocol;

/**
 * 主线定义的协议，留作废用...
 */
public class MSG {
	
	/**
	 * Type values only mean something together with their WHAT. For example, 2 is a check-out
	 * under 1002 but "connected" under 1001.
	 */
	public static int FOUND_DEVICE_MESSAGE_TYPE_CHECK_IN = 1; // 有设备加入
	public static int FOUND_DEVICE_MESSAGE_TYPE_CHECK_OUT = 2;  // 有设备退出檢測
	public static int FOUND_DEVICE_MESSAGE_WHAT = 1002; /** 通知检测到有设备 */
	
	public static int SOCKET_MESSAGE_TYPE_CONNECTED = 2; // 连接成功
	public static int SOCKET_MESSAGE_TYPE_CONNECTING = 1; // 连接过程
	public static int SOCKET_MESSAGE_TYPE_CONNECT_LOST = 3; // 连接丢失
	public static int SOCKET_MESSAGE_TYPE_CONNECT_FAILED = 4; // 连接失败	
	public static int SOCKET_MESSAGE_WHAT = 1001; /** 通知 连接问题 */
	
	public static int INIT_MESSAGE_TYPE_OK = 1; // 初始化 成功
	public static int INIT_MESSAGE_TYPE_FALSE = 0; // 初始化 失败
	public static int INIT_MESSAGE_WHAT = 1003; /** 通知 初始化结果 */
	
}
