package com.quavavo.health.twelve;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selbetor.ecg.EcgDataParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SPP session with the twelve-lead device: serial check, start, frames to the listener and
 * messages to the test screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BTConnectStreamThreadTest {
	private final List<Integer> messages = new ArrayList<Integer>();
	private final List<int[]> frames = new ArrayList<int[]>();
	private BluetoothDevice device;
	private ShadowBluetoothSocket socket;
	private BTConnectStreamThread thread;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// the shadow hands the same socket to every caller
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket = shadowOf(s);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		thread = new BTConnectStreamThread(device, handler, new EcgDataParser.EcgDataGetListener() {
			@Override
			public void GetEcgData(int[] leaddata, int leadnum, boolean[] Leadstate, boolean Pace) {
				synchronized (frames) {
					frames.add(leaddata);
				}
			}

			@Override
			public void getDeviceSerialNo(String serialNo) {
			}
		});
	}

	/** The answer to the info command: 17 serial characters, each XOR 0x11, from body byte 6. */
	private static byte[] infoReply(String serial) {
		byte[] body = new byte[24];
		body[0] = 0x06;
		body[1] = 17;
		for (int i = 0; i < 17; i++) {
			body[6 + i] = (byte) (serial.charAt(i) ^ 0x11);
		}
		for (int i = 0; i < 23; i++) {
			body[23] ^= body[i];
		}
		byte[] reply = new byte[26];
		reply[0] = (byte) 0xA5;
		System.arraycopy(body, 0, reply, 1, 24);
		reply[25] = 0x5A;
		return reply;
	}

	private byte[] readCommands(int length) throws Exception {
		byte[] sent = new byte[length];
		new DataInputStream(socket.getOutputStreamSink()).readFully(sent);
		return sent;
	}

	private void finish() throws Exception {
		thread.stopBlueTooth();
		thread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test(timeout = 20000)
	public void ownDeviceStartedAndStreamed() throws Exception {
		OutputStream device = socket.getInputStreamFeeder();
		device.write(infoReply("ECG12345678" + "51" + "0001"));
		thread.start();

		byte[] start = EcgDataParser.PackEcgDeivceStart();
		byte[] check = EcgDataParser.PackEcgDeviceCheck();
		byte[] info = EcgDataParser.PackEcgDeivceInfoCmd();
		byte[] sent = readCommands(info.length + check.length + start.length);
		assertArrayEquals(info, Arrays.copyOfRange(sent, 0, 5));
		assertArrayEquals(start, Arrays.copyOfRange(sent, 11, 16));

		// two all-zero packets: leads attached, every channel 0
		byte[] packets = new byte[62];
		packets[0] = packets[31] = (byte) 0x80;
		device.write(packets);
		while (true) {
			synchronized (frames) {
				if (frames.size() == 2) {
					break;
				}
			}
			Thread.sleep(10);
		}
		finish();
		assertArrayEquals(new int[12], frames.get(1));
		assertEquals(Arrays.asList(996, 990, 1000), messages);
	}

	@Test(timeout = 20000)
	public void otherAgencyDeviceRefused() throws Exception {
		socket.getInputStreamFeeder().write(infoReply("ECG12345678" + "52" + "0001"));
		thread.start();
		thread.join(5000);
		finish();
		assertEquals(Arrays.asList(996, 811), messages);
	}
}
