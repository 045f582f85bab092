package com.valbedor.protocol.connect;

/**
 * Connection callbacks. stateChanged reports one of the four state constants below.
 */
public interface SocketStateListener {
	/**
	  * 连接中
	  */
	 public static final int CONNECTING = 1;
	 /**
	  * 已连接
	  */
	 public static final int CONNECTED = 2;
	 /**
	  * 连接丢失
	  */
	 public static final int CONNECT_LOST = 3;
	 /**
	  * 连接失败
	  */
	 public static final int CONNECT_FAILED = 4;
	 
	 public void connected();
	 public void connectFailed();
	 public void lostConnect();
	 public void read();
	 public void write();

	 /**
	  * @see #CONNECTING
	  * @param state CONNECTING, CONNECTED, CONNECT_LOST, CONNECT_FAILED
	  */
	 public void stateChanged(int state);
}
