/*
 * Chooses a usb-serial driver for a UsbDevice by matching its vendor and product IDs against a
 * list built in the constructor, which holds one FTDI entry.
 */
package com.calnenex.usbserial;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;

public class UsbDriverMaker {
	private static final int FtdiSerialDriver = 0;
	private static final int CdcAcmSerialDriver = 1;
	/**
	 * Each entry pairs a vendor/product ID with one of the driver kind constants above, and
	 * createUsbSerialDriver switches on that kind.
	 */
	private ArrayList <UsbSerialDriverId> list = new ArrayList<UsbSerialDriverId>();
	public UsbDriverMaker(){
		///add driverID, productID, vendorID
		UsbSerialDriverId id = new UsbSerialDriverId();
		id.driverId=FtdiSerialDriver;
		id.productId=0x6015; //24597
		id.vendorId=0x0403;  //1027
		list.add(id);
	}

    /**
     * Returns a driver for the first entry whose product and vendor IDs both match; an entry with
     * an unknown kind is skipped, and null means nothing matched.
     */
    public UsbSerialDriver createUsbSerialDriver(UsbDevice device){
    	int productId = device.getProductId();
    	int vendorId = device.getVendorId();
    	
    	for (UsbSerialDriverId id : list) {
    		if(id.productId == productId && id.vendorId == vendorId)
    		{
    			switch (id.driverId) {
				case FtdiSerialDriver:
					return new FtdiSerialDriver(device);
				case CdcAcmSerialDriver:
					return new CdcAcmSerialDriver(device);
				default:
					continue;
				}
			}
		}
    	return null;
    }
}
