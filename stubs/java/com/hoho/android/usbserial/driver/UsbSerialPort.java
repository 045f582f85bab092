/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial, not served by
 * the registry): only the members the project calls. One serial port of a USB device, driven through
 * Android's UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    /** Claims the port's interfaces on an opened connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads payload bytes into dest; returns 0 when nothing arrived within the timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;
}
