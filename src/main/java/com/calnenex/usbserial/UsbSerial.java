/*
 * Manages one USB serial link. It finds an attached device through UsbDriverMaker and asks for
 * permission through a broadcast. It then opens the first port at 115200 baud with 8 data bits and
 * 1 stop bit, and starts a ConnectedThread that reads in a loop and passes the bytes to a
 * UsbByteStreamListener. Status goes to an optional Handler as empty messages, and plug events go
 * to a UsbPlugListener. connect() registers the receiver, a permission grant re-enters
 * connect(device), and every failure and disconnect() unregister the receiver again.
 */
package com.calnenex.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbSerial
{
	
	private UsbManager manager;
	
	private Context appContext;
	
	/**
	 * Registers vendor 1027 with product 24597 as FTDI, the same pair UsbDriverMaker matches;
	 * getDefaultProbeTable returns it instead of the library default while it is set.
	 */
	private ProbeTable  customTable = null;
	
	private BroadcastReceiver mUsbReceiver;
	private PendingIntent     mPermissionIntent;
	public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST_FAILED = 5;
    public static final int MESSAGE_TOAST_LOST = 6;
    public static final int MESSAGE_FIND  = 7;
    
    public static final int DEF_TRY_MAX_TIME = 3;
	public static final int DEF_TRY_PERIOD   = 5000;
    
	/**
	 * Built from the package name in the constructor so the permission broadcast is specific to
	 * this app.
	 */
	private final String ACTION_USB_PERMISSION;

	private ConnectedThread  mConnectedThread = null;
	
	/**
	 * Passed to setParameters as the baud rate.
	 */
	public static final int DEFAULT_BUFFER_LENGTH = 115200;
	
	private static final String TAG = "UsbSerial";
	
	/**
	 * connectFail receives one of these codes, and the handler message it sends is
	 * MESSAGE_TOAST_FAILED for every code.
	 */
	public static final int USB_MSG_CONNECT_FAIL_FEATURE_USB_HOST=0;
	public static final int USB_MSG_CONNECT_FAIL_NO_DEVICE_FOUND=1;
	public static final int USB_MSG_CONNECT_FAIL_NO_PERMISSION=2;
	public static final int USB_MSG_CONNECT_FAIL_OPEN_EXCEPTION=3;
	
	private UsbPlugListener usbPlugListener;
	private UsbByteStreamListener byteStreamListener;
	private Handler socketHandler;
	
	public UsbSerial(Context context)
    {
    	customTable = new ProbeTable();
    	customTable.addProduct(1027, 24597, FtdiSerialDriver.class);
    	
		appContext = context.getApplicationContext();
		
		String packageName = appContext.getPackageName();
		ACTION_USB_PERMISSION = packageName + ".UsbSerial.USB_PERMISSION";
		Log.d(TAG, "action:" + ACTION_USB_PERMISSION);
		
		manager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		
		// requestPermission sends the user's answer back as this broadcast, which the receiver
		// below handles.
		mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

    }
	
	public boolean hasSystemFeature_USB_HOST()
	{	
		return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}
	
	/**
	 * Does nothing if a receiver already exists; otherwise one receiver is registered for both the
	 * permission action and device detach.
	 */
	public void registerReceiver() {
		if(mUsbReceiver != null)
		{
			return;
		}
		mUsbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if(ACTION_USB_PERMISSION.equals(action))
				{
					// This locks on the receiver object itself, so it only serializes permission
					// results handled by this receiver.
					synchronized (this)
					{
						UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // On a grant, connect(device) runs again, and this time passes the
                        // permission check and opens the port.
                        if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            if(device != null)
                            {   
                                connect(device);                          
                            }
                        }
                        else
                        {
                        	Log.d(TAG, "permission denied for device " + device);
                        	connectFail(USB_MSG_CONNECT_FAIL_NO_PERMISSION);
                        }
                    }
                }
                else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                	UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                	
                    if(device != null)
                    {
                        // disconnect() also unregisters this receiver, so no later detach or
                        // permission broadcast is seen until connect() registers it again.
                        if(isConnected())
                            disconnect();
                        if(usbPlugListener!=null)
        	            	usbPlugListener.usbPlugOut();	
                    }
                }
			}
		};
		
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		appContext.registerReceiver(mUsbReceiver, filter);
		filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		appContext.registerReceiver(mUsbReceiver, filter);
	}
	
	public void unregisterReceiver()
	{
		if(mUsbReceiver == null)
		{
			return;
		}
		appContext.unregisterReceiver(mUsbReceiver);
		mUsbReceiver = null;
	}
	
	public boolean isConnected()
	{
		return mConnectedThread != null && mConnectedThread.isConnected();
	}
	
	public void connect()
	{
		// The receiver is registered first so that the permission answer from connect(device) can
		// be received.
		registerReceiver();
		
		if(!hasSystemFeature_USB_HOST()){
			connectFail(USB_MSG_CONNECT_FAIL_FEATURE_USB_HOST);
			return;
		}
		// Find all available drivers from attached devices.
		 		
		List<UsbSerialDriver> drivers = getList();
		// getList returns null rather than an empty list when no device matches.
		if (drivers == null) { // 无可用设备
			connectFail(USB_MSG_CONNECT_FAIL_NO_DEVICE_FOUND);
			return;
		}
		if(usbPlugListener!=null)
			usbPlugListener.usbPlugIn();
		
		// Only the first matching device is used when several are attached.
		UsbSerialDriver driver = drivers.get(0);
		UsbDevice device = driver.getDevice();
		connect(device);
	}
	
	private void connect(UsbDevice device){
		// Without permission, this asks for it and returns; the receiver calls back here after a
		// grant.
		if(!manager.hasPermission(device)){
			manager.requestPermission(device,mPermissionIntent);
			return;
		}
		
		// The device list is probed again and its first driver is opened, not the device passed
		// in.
		List<UsbSerialDriver> drivers = getList();
		if (drivers == null) { // 无可用设备
			connectFail(USB_MSG_CONNECT_FAIL_NO_DEVICE_FOUND);
			return;
		}
		UsbSerialDriver driver = drivers.get(0);
		open(driver);
	}
	
	private void open(UsbSerialDriver driver) {
		UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
		// openDevice returning null is reported with the no-permission code.
		if (connection == null) {
			connectFail(USB_MSG_CONNECT_FAIL_NO_PERMISSION);
			return;
		}
		UsbSerialPort port = driver.getPorts().get(0); 
		
		
		boolean ret = false;
		try {
			port.open(connection);
			// The 0 is the parity argument, with 8 data bits and 1 stop bit.
			port.setParameters(DEFAULT_BUFFER_LENGTH, 8, 1, 0);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			// On failure both the port and the connection are closed before the failure is
			// reported.
			try {
				port.close();
			} catch (IOException ignored) {
			}
			connection.close();
		}
		
		if (ret) 
        {   
	         if(socketHandler!=null) {
	        	 socketHandler.sendEmptyMessage(MESSAGE_DEVICE_NAME);
	         }
	         
            // The handler hears MESSAGE_DEVICE_NAME before the read thread starts.
            startDataService(port);             
        }
        else
        {            
        	connectFail(USB_MSG_CONNECT_FAIL_OPEN_EXCEPTION);
        }
	}
	
	
	private void startDataService(UsbSerialPort port)
	{
		//cancel any running connection thread
		
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		mConnectedThread = new ConnectedThread(port);
	}
	
	public void disconnect()
	{
		// MESSAGE_TOAST_LOST is sent only when a thread was running, but the receiver is always
		// unregistered.
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
			if (socketHandler != null) {
	        	socketHandler.sendEmptyMessage(MESSAGE_TOAST_LOST);
	        }
		}
		unregisterReceiver();
	}
	
	public void write(byte[] out)
	{
		// Bytes are dropped without notice when no connection thread exists.
		if (mConnectedThread != null) 
		{
			mConnectedThread.write(out);
		}
	}
	
	/**
	 * Starts itself in its constructor; the running flag is volatile so that cancel() on another
	 * thread stops the read loop.
	 */
	private class ConnectedThread extends Thread
	{
		private UsbSerialPort mUsbSerialPort;
		private volatile boolean running=false;
		
		public ConnectedThread(UsbSerialPort port)
		{
			mUsbSerialPort = port;	
			running=true;
			start();
		}
		public void run()
		{
            Log.d(TAG,"UsbSerial"+" BEGIN mConnectedThread");  
            byte[] buffer = new byte[10*1024];
            int count;
            while (running)
            {  
            	// read bytes from the instream
            	try 
            	{
            		// Waits up to 1000 ms per read; count is the number of bytes placed at the
            		// start of buffer.
            		count = mUsbSerialPort.read(buffer, 1000);
            		
            		// pass the bytes to the listener
            		if (byteStreamListener != null) {            			
            			// The same buffer is reused on the next read, so a listener that keeps
            			// data must copy the first count bytes.
            			byteStreamListener.input(buffer, count);
            		}
            	}
            	catch (IOException e)
            	{
            		// A read error is only logged, and the loop keeps reading while running is
            		// true.
            		e.printStackTrace();
            	}
            }
		}
		
		/**
		 * True from construction until cancel(), whether or not reads succeed.
		 */
		public boolean isConnected(){
			return running;
		}
		
		public  synchronized void write(byte[] buffer)
		{
			try {
				mUsbSerialPort.write(buffer, 1000);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}
		
		public  synchronized void cancel()
		{
			 // Clearing the flag first lets the read loop exit after closing the port makes the
			 // pending read fail.
			 running = false;
			try {
				mUsbSerialPort.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);	
			}
		}
	}
	
	private void connectFail(int msg){
		if(socketHandler!=null){
			socketHandler.sendEmptyMessage(MESSAGE_TOAST_FAILED);
		}
		unregisterReceiver();
	}
	
	/**
	 * Turns an empty driver list into null, which every caller here checks for.
	 */
	public List<UsbSerialDriver> getList() {

		List<UsbSerialDriver> drivers = findAllDrivers(manager);
		if (drivers.isEmpty()) {
			return null;
		}
		return drivers;
	}
	
	private List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
		for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			final UsbSerialDriver driver = probeDevice(usbDevice);
			if (driver != null) {
				result.add(driver);
			}
		}
		return result;
	}
	
	/**
	 * Probing uses a new UsbDriverMaker, so only its vendor/product list decides which devices are
	 * found.
	 */
	private UsbSerialDriver probeDevice(UsbDevice device) {
		 return new UsbDriverMaker().createUsbSerialDriver(device);
	}
	
	private ProbeTable getDefaultProbeTable() {
		// Falls back to the library's default probe table when no custom table is set.
		return  (customTable == null)?UsbSerialProber.getDefaultProbeTable():customTable;
	}
	private UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(getDefaultProbeTable());
    }
	/* device plugged in / out */
	public interface UsbPlugListener
	{
		void usbPlugIn();
		void usbPlugOut();
	}
	
	/* call back */
	public void setUsbPlugListener(UsbPlugListener usbPlugListener){
		this.usbPlugListener=usbPlugListener;
	}
	
	public void setByteStreamListener(
			UsbByteStreamListener byteStreamListener) {
		this.byteStreamListener = byteStreamListener;
	}
	
	public void setSocketHandler(Handler socketHandler) {
		this.socketHandler = socketHandler;
	}
}
