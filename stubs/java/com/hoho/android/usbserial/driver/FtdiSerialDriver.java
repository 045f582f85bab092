/*
 * Stand-in for usb-serial-for-android's FtdiSerialDriver (com.hoho.android.usbserial, not served by
 * the registry): only the members the project calls. Drives a single-port FTDI USB-UART (the ECG
 * device's FT-X adapter, 0403:6015) with FTDI's vendor control requests; every bulk IN packet starts
 * with two modem-status bytes, which read() strips.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FtdiSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final FtdiSerialPort port;

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new FtdiSerialPort(device);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.<UsbSerialPort>singletonList(port);
    }

    static class FtdiSerialPort extends BulkSerialPort {
        private static final int REQTYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        private static final int SIO_RESET = 0;
        private static final int SIO_SET_FLOW_CTRL = 2;
        private static final int SIO_SET_BAUD_RATE = 3;
        private static final int SIO_SET_DATA = 4;
        private static final int STATUS_BYTES = 2;
        /** Base clock of the baud generator divided by 16. */
        private static final int BAUD_BASE = 3000000;
        /** Encoding of the divisor's eighths in bits 14..16 of the divisor value. */
        private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

        FtdiSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("port already open");
            }
            UsbInterface intf = device.getInterface(0);
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("could not claim interface 0");
            }
            this.connection = connection;
            try {
                findBulkEndpoints(intf);
                controlOut(REQTYPE_OUT, SIO_RESET, 0, 0, null, "reset");
                controlOut(REQTYPE_OUT, SIO_SET_FLOW_CTRL, 0, 0, null, "flow control");
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Where the library throws IllegalArgumentException for invalid settings, this stub
            // throws IOException for a bad baud rate, stop bits or parity, and it does not check
            // the data bits at all.
            if (baudRate <= 0) {
                throw new IOException("invalid baud rate " + baudRate);
            }
            int eighths = Math.round(BAUD_BASE * 8f / baudRate);
            int divisor = (eighths >> 3) | (FRACTION_CODE[eighths & 7] << 14);
            controlOut(REQTYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16, null, "baud rate");

            int stopCode;
            switch (stopBits) {
                case 1:
                    stopCode = 0;
                    break;
                case 3: // 1.5
                    stopCode = 1;
                    break;
                case 2:
                    stopCode = 2;
                    break;
                default:
                    throw new IOException("invalid stop bits " + stopBits);
            }
            if (parity < 0 || parity > 4) {
                throw new IOException("invalid parity " + parity);
            }
            int config = (dataBits & 0xFF) | (parity << 8) | (stopCode << 11);
            controlOut(REQTYPE_OUT, SIO_SET_DATA, config, 0, null, "data characteristics");
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            int packet = Math.max(STATUS_BYTES + 1, readEndpoint.getMaxPacketSize());
            int length = Math.max(packet, dest.length / packet * packet);
            byte[] raw = new byte[length];
            int n = bulkRead(raw, length, timeoutMillis);
            int out = 0;
            for (int start = 0; start < n; start += packet) {
                int end = Math.min(start + packet, n);
                int payload = end - start - STATUS_BYTES;
                if (payload > 0) {
                    payload = Math.min(payload, dest.length - out);
                    System.arraycopy(raw, start + STATUS_BYTES, dest, out, payload);
                    out += payload;
                }
            }
            return out;
        }
    }
}
