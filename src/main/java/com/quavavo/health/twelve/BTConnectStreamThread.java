package com.quavavo.health.twelve;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.selbetor.ecg.EcgDataParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the Bluetooth SPP link to the twelve-lead device (JL-M12): connects, asks for the serial
 * number and checks it with EcgDataParser.setModle, starts the device and feeds the stream to the
 * parser, whose frames go to the listener (ECGTestActivity) on this thread. The progress of the
 * link is posted to the activity's handler with the codes below.
 */
public class BTConnectStreamThread extends Thread {
	private static final String TAG = "BTConnectStreamThread";
	/** Serial Port Profile */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// codes of ECGTestActivity.messageHandler
	/** the device streams: start drawing */
	private static final int DRAW_ECG_WAVE = 1000;
	/** the link could not be opened; obj is the reason */
	private static final int BT_CONNECT_FAILED = 997;
	private static final int BT_CONNECTED = 996;
	/** the serial number was accepted */
	private static final int BT_CONNECT_CHECK_OVER = 990;
	/** no answer from the device, or the link broke */
	private static final int BT_CONNECT_DEVICE_ERROR = 899;
	/** the stream is whole again after a loss: resume drawing */
	private static final int SWITCH_SPEED_DRAW_WAVE = 804;
	/** packets kept getting lost */
	private static final int SAVE_DATA_DISTURB = 810;
	/** the serial number is not of this agency */
	private static final int DEVICE_ISNOT_YOUR = 811;
	/** packets were lost: the record restarts */
	private static final int DEVICEPHONE_ISERROR = 812;

	private static final int INFO_TIMEOUT = 3000;
	private static final int PACKET_SIZE = 31;
	/** The stream is checked for lost packets every second of data (500 packets). */
	private static final int CHECK_BYTES = 500 * PACKET_SIZE;
	/** Seconds with losses in a row that end the test. */
	private static final int MAX_LOSSY = 3;

	private final BluetoothDevice device;
	private final Handler handler;
	private final EcgDataParser.EcgDataGetListener listener;
	private final EcgDataParser parser;
	private volatile BluetoothSocket socket;
	private volatile boolean running = true;

	private long frames, dataBytes, checkedBytes, lostBefore;
	private int lossy;

	public BTConnectStreamThread(BluetoothDevice device, Handler handler, EcgDataParser.EcgDataGetListener listener) {
		this.device = device;
		this.handler = handler;
		this.listener = listener;
		parser = new EcgDataParser(new EcgDataParser.EcgDataGetListener() {
			@Override
			public void GetEcgData(int[] leaddata, int leadnum, boolean[] Leadstate, boolean Pace) {
				frames++;
				BTConnectStreamThread.this.listener.GetEcgData(leaddata, leadnum, Leadstate, Pace);
			}

			@Override
			public void getDeviceSerialNo(String serialNo) {
				BTConnectStreamThread.this.listener.getDeviceSerialNo(serialNo);
			}
		});
	}

	@Override
	public void run() {
		InputStream in;
		OutputStream out;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			if (!running) {
				return;
			}
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "connect", e);
			if (running) {
				handler.sendMessage(handler.obtainMessage(BT_CONNECT_FAILED, "蓝牙连接失败"));
			}
			close();
			return;
		}
		handler.sendEmptyMessage(BT_CONNECTED);
		byte[] buf = new byte[1024];
		try {
			// the serial number reply switches the parser to data mode
			out.write(EcgDataParser.PackEcgDeivceInfoCmd());
			if (!readDeviceInfo(in, buf)) {
				if (running) {
					handler.sendEmptyMessage(BT_CONNECT_DEVICE_ERROR);
				}
				return;
			}
			try {
				parser.setModle();
			} catch (Exception e) {
				handler.sendEmptyMessage(DEVICE_ISNOT_YOUR);
				return;
			}
			out.write(EcgDataParser.PackEcgDeviceCheck());
			handler.sendEmptyMessage(BT_CONNECT_CHECK_OVER);
			out.write(EcgDataParser.PackEcgDeivceStart());
			handler.sendEmptyMessage(DRAW_ECG_WAVE);
			while (running) {
				int n = in.read(buf);
				if (n < 0) {
					throw new IOException("stream closed");
				}
				parser.EcgParserPacket(buf, n);
				dataBytes += n;
				checkStream();
			}
		} catch (IOException e) {
			Log.e(TAG, "stream", e);
			if (running) {
				handler.sendEmptyMessage(BT_CONNECT_DEVICE_ERROR);
			}
		} finally {
			close();
		}
	}

	/**
	 * Waits up to INFO_TIMEOUT ms for the answer to the info command.
	 */
	private boolean readDeviceInfo(InputStream in, byte[] buf) throws IOException {
		long end = System.currentTimeMillis() + INFO_TIMEOUT;
		while (running && System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				int n = in.read(buf);
				if (n > 0 && parser.EcgParserCMDInfo(Arrays.copyOf(buf, n))) {
					return true;
				}
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Every second of data, compares the packets the bytes would hold with the frames the parser
	 * gave (it drops broken packets).
	 */
	private void checkStream() {
		if (dataBytes - checkedBytes < CHECK_BYTES) {
			return;
		}
		checkedBytes = dataBytes;
		long lost = dataBytes / PACKET_SIZE - frames;
		if (lost - lostBefore > 1) {
			lossy++;
			if (lossy >= MAX_LOSSY) {
				handler.sendEmptyMessage(SAVE_DATA_DISTURB);
				stopBlueTooth();
			} else {
				handler.sendEmptyMessage(DEVICEPHONE_ISERROR);
			}
		} else if (lossy > 0) {
			lossy = 0;
			handler.sendEmptyMessage(SWITCH_SPEED_DRAW_WAVE);
		}
		lostBefore = lost;
	}

	/**
	 * Stops the device and closes the link; no message is sent for the closing.
	 */
	public void stopBlueTooth() {
		running = false;
		BluetoothSocket s = socket;
		if (s != null && s.isConnected()) {
			try {
				s.getOutputStream().write(EcgDataParser.PackEcgDeivceStop());
			} catch (IOException e) {
			}
		}
		parser.stopInit();
		close();
		interrupt();
	}

	private void close() {
		BluetoothSocket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
