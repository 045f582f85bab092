/*
 * A small state machine fed by connection events. begin sets the count to 1 and asks the callback
 * to connect. Each connectFailed retries until tryMax attempts have been made, and either
 * connected or the last failure ends the round by clearing running. Events outside a round or
 * after close are dropped, so stray results from a cancelled attempt neither restart nor end
 * anything.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接重试：一次连接最多尝试 tryMax 次。
 * <ul>
 * <li>startConnect 开始连接；连接断开（lostConnect）后重新开始计数重连</li>
 * <li>连上：connectFinished(true)</li>
 * <li>首次连接用完次数：connectFailed()；断开后的重连用完次数：connectFinished(false)</li>
 * <li>close 之后的事件都被忽略，直到下一次 startConnect</li>
 * </ul>
 */
public class BluetoothReconnect {

    public interface ReconnectCallback {
        /** 发起第 curTimes 次连接（从1开始） */
        void doConnect(int curTimes, int maxTrys);

        void connectFinished(boolean ok);

        void connectFailed();
    }

    private final ReconnectCallback callback;
    /**
     * A value below 1 still allows one attempt, because begin always makes the first one.
     */
    private int tryMax = 3;
    private int curTimes = 0;
    /** 正在一轮连接中 */
    private boolean running = false;
    /** 这一轮是断开后的重连 */
    private boolean reconnecting = false;
    private boolean closed = true;

    public BluetoothReconnect(ReconnectCallback callback) {
        this.callback = callback;
    }

    public synchronized void setTryMax(int max) {
        tryMax = max;
    }

    public synchronized void startConnect() {
        closed = false;
        reconnecting = false;
        begin();
    }

    /** 已连接的链路断开：开始重连 */
    public synchronized void lostConnect() {
        // A loss reported while a round is running is ignored; that round keeps counting on its
        // own.
        if (closed || running) {
            return;
        }
        reconnecting = true;
        begin();
    }

    public synchronized void connected(BluetoothDevice device) {
        if (closed || !running) {
            return;
        }
        running = false;
        callback.connectFinished(true);
    }

    public synchronized void connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR error) {
        if (closed || !running) {
            return;
        }
        // With tryMax 3, begin makes attempt 1, two failures raise it to 2 and then 3, and the
        // third failure ends the round.
        if (curTimes < tryMax) {
            curTimes++;
            callback.doConnect(curTimes, tryMax);
            return;
        }
        running = false;
        // The reconnecting flag set by lostConnect or startConnect decides which of the two end
        // callbacks is used.
        if (reconnecting) {
            callback.connectFinished(false);
        } else {
            callback.connectFailed();
        }
    }

    public synchronized void close() {
        // An attempt already in progress is not cancelled; its result is dropped by the closed
        // check.
        closed = true;
        running = false;
    }

    private void begin() {
        running = true;
        curTimes = 1;
        callback.doConnect(curTimes, tryMax);
    }
}
