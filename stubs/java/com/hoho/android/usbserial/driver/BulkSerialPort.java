/*
 * Part of the stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served by the
 * registry): the bulk-endpoint reading and writing that the FTDI and CDC-ACM ports share, over
 * Android's UsbDeviceConnection.bulkTransfer.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Subclasses set the connection when opening, and each transfer checks it first. Writes go out in
 * chunks of the OUT endpoint's maximum packet size. Close releases every interface of the device
 * and clears the connection, so a second close throws.
 */
abstract class BulkSerialPort implements UsbSerialPort {

    protected final UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    BulkSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Takes the first bulk IN and bulk OUT endpoints of the interface. */
    protected void findBulkEndpoints(UsbInterface intf) throws IOException {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN && readEndpoint == null) {
                readEndpoint = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && writeEndpoint == null) {
                writeEndpoint = ep;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("no bulk endpoints on interface " + intf.getId());
        }
    }

    protected void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
    }

    /** Raw bulk read; returns the number of bytes received, 0 on timeout. */
    protected int bulkRead(byte[] dest, int length, int timeoutMillis) throws IOException {
        checkOpen();
        int n = connection.bulkTransfer(readEndpoint, dest, length, timeoutMillis);
        return n < 0 ? 0 : n;
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        int offset = 0;
        int packet = Math.max(1, writeEndpoint.getMaxPacketSize());
        while (offset < src.length) {
            int len = Math.min(packet, src.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(src, offset, chunk, 0, len);
            int n = connection.bulkTransfer(writeEndpoint, chunk, len, timeoutMillis);
            if (n <= 0) {
                throw new IOException("bulk write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += n;
        }
    }

    protected void controlOut(int requestType, int request, int value, int index, byte[] data, String what) throws IOException {
        checkOpen();
        int len = data == null ? 0 : data.length;
        int n = connection.controlTransfer(requestType, request, value, index, data, len, 5000);
        if (n < 0) {
            throw new IOException(what + " failed: " + n);
        }
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("port already closed");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
        connection = null;
    }
}
