/*
 * Connects a ControlCenter to an ECG device over Bluetooth through a BluetoothDualService.
 * Received bytes go to the inherited input method. Connection events become messages 4
 * (connected), 5 (failed) and 6 (lost) on the inherited messageHandler, and commands are written
 * only while the service reports a connection.
 */
package com.valbedor.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.calnenex.bluetooth.BluetoothDualService;
import com.calnenex.bluetooth.BluetoothSocketStateListener;
import com.valbedor.protocol.ControlCenter;

public class EcgBluetoothControlCenter extends ControlCenter {
    private Context appContext;

    private BluetoothDualService mBluetoothService;
    private BluetoothDevice mBluetoothDevice;

    public EcgBluetoothControlCenter(Context context) {
        super(context);
        appContext=context.getApplicationContext();
        // The listener field is initialised before this constructor body runs, so the service
        // receives a non-null listener, and appContext is set first so the service gets the
        // application context.
        mBluetoothService = new BluetoothDualService(appContext,mBluetoothByteStreamListener);
    }


    private BluetoothSocketStateListener mBluetoothByteStreamListener=new BluetoothSocketStateListener() {

        @Override
        public void output(byte[] bytes, int offset) {

        }

        @Override
        public void input(byte[] bytes, int offset) {
            EcgBluetoothControlCenter.this.input(bytes, offset);
        }

        @Override
        public void connected(BluetoothDevice device) {
            // Kept so getBluetoothDevice can return the connected device; connectBluetoothDevice
            // clears it when a new attempt starts.
            mBluetoothDevice = device;
            messageHandler.sendEmptyMessage(4);
        }

        @Override
        public void changeState(int state) {

        }

        @Override
        public void connectFailed(BluetoothSocketStateListener.BT_CONNECT_FAILED_ERROR errorType) {
            messageHandler.sendEmptyMessage(5);
        }

        @Override
        public void lostConnect() {
            messageHandler.sendEmptyMessage(6);;
        }

    };

    //连接蓝牙设备
    public void connectBluetoothDevice(final String macAddress,final int deviceType) {
        this.mBluetoothDevice = null;
        // The connect call is posted to the main looper, so it runs on the main thread whichever
        // thread calls this, after the stored device has been cleared.
        final Handler handler = new Handler(appContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoothService.connectBluetoothDevice(macAddress,deviceType);
            }
        });
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public void disconnectFunction() {
        mBluetoothService.close();
    }

    @Override
    public boolean isConnected() {
        return mBluetoothService.isCONNECTED();
    }

    @Override
    public boolean isDataStreamOn() {
        // Needs both the parent's state code 0x10 and a live connection.
        return  getStateGet() == 0x10  && mBluetoothService.isCONNECTED();
    }

    @Override
    public void sentCommand(byte[] buf) {
        // Commands sent while disconnected are dropped without any notice to the caller.
        if(isConnected()) {
            mBluetoothService.write(buf);
        }
    }
}
