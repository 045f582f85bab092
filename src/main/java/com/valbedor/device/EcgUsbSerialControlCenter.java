/*
 * Adapts a UsbSerial port to the ControlCenter protocol. Bytes read from the port flow through
 * byteStreamListener into the inherited input parser, and outgoing commands are written to the
 * port only while it is connected.
 */
package com.valbedor.device;

import android.content.Context;

import com.calnenex.usbserial.UsbByteStreamListener;
import com.calnenex.usbserial.UsbSerial;
import com.valbedor.protocol.ControlCenter;

public class EcgUsbSerialControlCenter extends ControlCenter {

	UsbSerial usbSerial;
	public EcgUsbSerialControlCenter(Context context) {
		super(context);
		usbSerial=new UsbSerial(context);
		usbSerial.setByteStreamListener(byteStreamListener);
		usbSerial.setSocketHandler(messageHandler);
		
		
	}
	public boolean isSupportUsbDeviceListEmpty() {

	// True only when getList returns null; a non-null empty list gives false.
	return usbSerial.getList()==null;
	}
	
	UsbByteStreamListener byteStreamListener=new UsbByteStreamListener() {
		
		@Override
		public void input(byte[] data, int lenght) {
			EcgUsbSerialControlCenter.this.input(data, lenght);
		}
	};
	public void registerReceiver(){
		this.usbSerial.registerReceiver();
	}
	public void notifyUSBDeviceAttach(){
		this.usbSerial.connect();
	}
	public void setUsbPlugListener(UsbSerial.UsbPlugListener usbPlugListener){
		usbSerial.setUsbPlugListener(usbPlugListener);
	}

	@Override
	public void disconnectFunction() {
		usbSerial.disconnect();
		
	}
	@Override
	public boolean isConnected() {
		return usbSerial.isConnected();
	}
	@Override
	public boolean isDataStreamOn() {
		
		// Requires both the inherited state to equal 16 and a live USB link.
		return super.getStateGet() == 16 && usbSerial.isConnected();
	}
	
	@Override
	public void sentCommand(byte[] data) {
		if(isConnected())
		usbSerial.write(data);
	
	}

}
