/*
 * Keeps one RFCOMM link at a time. connectBluetoothDevice closes the old link and starts a
 * ConnectThread, which reports through connectSucceeded or connectFailed. Success hands the socket
 * to a ConnectedThread, which reads until the stream ends and then calls connectionLost. Each
 * report names the thread that sent it and is dropped unless that thread is still the current one,
 * so a late result from a closed or replaced attempt cannot change the state. State changes go
 * through setState under the object lock, and the listener hears only real changes.
 */
package com.calnenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 心电设备的蓝牙串口连接（RFCOMM，SPP UUID）。连接在自己的线程中进行，连上后读线程把收到的字节交给
 * BluetoothSocketStateListener.input，write 直接写入 socket 的输出流。
 * <p>
 * 双模(DUAL)和经典设备都走 SPP；type 只记录在日志中。
 */
@SuppressLint("MissingPermission")
public class BluetoothDualService {
    private static final String TAG = "BluetoothDualService";

    /** 串口服务(SPP)的UUID */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values go to listener.changeState; setState skips a value equal to the current one.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothSocketStateListener listener;
    /**
     * Read and written only while holding this object's lock.
     */
    private int state = STATE_NONE;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothDualService(Context context, BluetoothSocketStateListener listener) {
        this.listener = listener;
    }

    /**
     * 断开已有连接后连接指定设备，结果通过 connected / connectFailed 回调
     *
     * @param type BluetoothDevice.getType() 的值
     */
    public synchronized void connectBluetoothDevice(String mac, int type) {
        Log.d(TAG, "connect " + mac + ", type:" + type);
        // close cancels both threads and moves to STATE_NONE first, so a new connection replaces
        // the old one without a lostConnect callback.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR.NO_BLUETOOTH_ADAPTER);
            return;
        }
        // getRemoteDevice throws on a malformed address, so the address is checked first, and a
        // null address is reported here as INVALID_ADDRESS.
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            listener.connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR.INVALID_ADDRESS);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The state is set before the thread starts, so a fast failure's STATE_NONE always follows
        // STATE_CONNECTING.
        setState(STATE_CONNECTING);
        connectThread = new ConnectThread(adapter, device);
        connectThread.start();
    }

    public synchronized boolean isCONNECTED() {
        return state == STATE_CONNECTED;
    }

    /** 未连接时丢弃 */
    public void write(byte[] out) {
        // The current thread is taken under the lock but written to outside it, so a slow write
        // does not hold the lock; if close runs meanwhile, the write fails and is only logged.
        ConnectedThread t;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            t = connectedThread;
        }
        t.write(out);
    }

    /** 主动断开，不回调 lostConnect */
    public synchronized void close() {
        if (connectThread != null) {
            // Closing the socket makes a blocked connect throw; that thread's connectFailed is
            // then ignored, because connectThread no longer points to it.
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            // Closing the socket ends the blocked read; the reader's connectionLost is ignored
            // because connectedThread is already null, so close sends no lostConnect.
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(STATE_NONE);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            listener.changeState(newState);
        }
    }

    private synchronized void connectSucceeded(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        // from != connectThread means this attempt was cancelled or replaced while it was
        // connecting, so its socket is closed and nothing is reported.
        if (from != connectThread) {
            // 已被 close 或新的连接取代
            closeSocket(socket);
            return;
        }
        // Clearing the finished connect thread means a later close shuts the socket only through
        // the ConnectedThread.
        connectThread = null;
        try {
            connectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            Log.e(TAG, "socket streams", e);
            closeSocket(socket);
            setState(STATE_NONE);
            listener.connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR.SOCKET_CONNECT_FAILED);
            return;
        }
        // The state becomes CONNECTED before reading starts and before listener.connected, so a
        // write made from inside that callback is not dropped.
        setState(STATE_CONNECTED);
        connectedThread.start();
        listener.connected(device);
    }

    private synchronized void connectFailed(ConnectThread from) {
        if (from != connectThread) {
            return;
        }
        connectThread = null;
        setState(STATE_NONE);
        listener.connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR.SOCKET_CONNECT_FAILED);
    }

    private synchronized void connectionLost(ConnectedThread from) {
        // Ignored after close or once a newer link has taken over.
        if (from != connectedThread) {
            return;
        }
        connectedThread = null;
        setState(STATE_NONE);
        listener.lostConnect();
    }

    private static void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close socket", e);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothAdapter adapter;
        private final BluetoothDevice device;
        /**
         * Volatile because run sets it on the connect thread while cancel reads it from the thread
         * calling close.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothAdapter adapter, BluetoothDevice device) {
            super("BluetoothDualService connect");
            this.adapter = adapter;
            this.device = device;
        }

        @Override
        public void run() {
            // 搜索会拖慢连接
            adapter.cancelDiscovery();
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until the link is up or fails; cancel from another thread
                // unblocks it with an IOException.
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed: " + device.getAddress(), e);
                // socket is still null if creating it threw; closeSocket accepts null.
                closeSocket(socket);
                connectFailed(this);
                return;
            }
            connectSucceeded(this, socket, device);
        }

        void cancel() {
            closeSocket(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            super("BluetoothDualService read");
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                int n;
                try {
                    // An exception is handled like end of stream, so both paths lead to
                    // connectionLost.
                    n = in.read(buffer);
                } catch (IOException e) {
                    n = -1;
                }
                if (n < 0) {
                    // the link is gone: free the socket, so that a reconnect opens a new link
                    cancel();
                    connectionLost(this);
                    return;
                }
                // A read of 0 bytes is not passed on; the loop just reads again.
                if (n > 0) {
                    // The same buffer is reused by the next read, so the listener must copy what
                    // it keeps before returning.
                    listener.input(buffer, n);
                }
            }
        }

        void write(byte[] bytes) {
            try {
                // Locking the stream keeps writes from different threads from interleaving their
                // bytes.
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
                // Output is reported only after the flush succeeds; a failed write is only logged
                // and changes neither the state nor the listener.
                listener.output(bytes, bytes.length);
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            closeSocket(socket);
        }
    }
}
