/*
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (com.hoho.android.usbserial, not served
 * by the registry): only the members the project calls. Drives a USB CDC-ACM serial device: line
 * settings go through the class request SET_LINE_CODING on the control interface, data through the
 * bulk endpoints of the data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final CdcAcmSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort(device);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.<UsbSerialPort>singletonList(port);
    }

    static class CdcAcmSerialPort extends BulkSerialPort {
        private static final int REQTYPE_CLASS_OUT = UsbConstants.USB_TYPE_CLASS | 0x01; // to interface
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int DTR_RTS = 0x03;

        private int controlIndex = 0;

        CdcAcmSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("port already open");
            }
            UsbInterface control = null;
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                    control = intf;
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) {
                    data = intf;
                }
            }
            if (data == null) {
                throw new IOException("no CDC data interface");
            }
            if (control == null) {
                control = data;
            }
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
                throw new IOException("could not claim CDC interfaces");
            }
            this.connection = connection;
            controlIndex = control.getId();
            try {
                findBulkEndpoints(data);
                controlOut(REQTYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, DTR_RTS, controlIndex, null, "control line state");
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Unlike the library, which throws IllegalArgumentException for a bad baud rate, data
            // bits, stop bits or parity, this stub checks only the stop bits, throws IOException
            // for them, and sends any baud rate, data bits and parity to the device as given.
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
            byte[] coding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stopCode, (byte) parity, (byte) dataBits};
            controlOut(REQTYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex, coding, "line coding");
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            return bulkRead(dest, dest.length, timeoutMillis);
        }
    }
}
