/*
 * Every state callback is made while BluetoothDualService holds its own lock, so calling back into
 * the service from another thread waits until the callback returns.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * BluetoothDualService 的连接状态和数据流回调，在连接线程或读线程中调用
 */
public interface BluetoothSocketStateListener {

    /** 连接失败的原因 */
    enum BT_CONNECT_FAILED_ERROR {
        /** 手机没有蓝牙 */
        NO_BLUETOOTH_ADAPTER,
        /** mac地址无效 */
        INVALID_ADDRESS,
        /** socket连接失败 */
        SOCKET_CONNECT_FAILED
    }

    /** 已写出的数据 */
    void output(byte[] bytes, int length);

    /** 读到的数据，只有前 length 个字节有效，返回后缓冲会被复用 */
    void input(byte[] bytes, int length);

    /**
     * Called once per successful link, after the state has already changed to STATE_CONNECTED.
     */
    void connected(BluetoothDevice device);

    /** 见 BluetoothDualService.STATE_* */
    void changeState(int state);

    void connectFailed(BT_CONNECT_FAILED_ERROR errorType);

    /** 已连接的链路断开（不包括主动 close） */
    void lostConnect();
}
