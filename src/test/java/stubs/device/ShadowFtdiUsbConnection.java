/*
 * Stand-in for the USB ECG device's FTDI USB-UART adapter as the phone's USB host sees it: a
 * Robolectric shadow of UsbDeviceConnection (Robolectric's own passes every bulk transfer to one
 * outgoing stream and has no bulk IN). Bulk OUT transfers go to the device's UART input; a bulk IN
 * transfer returns FTDI packets (two modem-status bytes, then up to 62 bytes the device sent), and
 * a status-only packet when nothing came within the timeout, as the adapter's latency timer does.
 * Use: @Config(shadows = ShadowFtdiUsbConnection.class), then plugIn(device) before the phone
 * opens the adapter.
 */
package stubs.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowFtdiUsbConnection extends ShadowUsbDeviceConnection {
    private static final int PACKET = 64;
    /** Modem status: CTS and DSR set, line status clear. */
    private static final byte[] STATUS = {0x31, 0x60};

    private static InputStream fromDevice;
    private static OutputStream toDevice;

    /** Wires the adapter's UART to the device stand-in (attaches the stand-in's streams). */
    public static void plugIn(EcgDeviceStandIn device) throws IOException {
        PipedInputStream phoneToDevice = new PipedInputStream(4096);
        PipedInputStream deviceToPhone = new PipedInputStream(4096);
        toDevice = new PipedOutputStream(phoneToDevice);
        fromDevice = deviceToPhone;
        device.attach(phoneToDevice, new PipedOutputStream(deviceToPhone));
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toDevice.write(buffer, offset, length);
                toDevice.flush();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromDevice.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
            int n = 0;
            do {
                System.arraycopy(STATUS, 0, buffer, offset + n, 2);
                int payload = Math.min(Math.min(fromDevice.available(), PACKET - 2), length - n - 2);
                int read = payload > 0 ? fromDevice.read(buffer, offset + n + 2, payload) : 0;
                n += 2 + read;
                if (read < PACKET - 2) {
                    break; // a short packet ends the transfer
                }
            } while (length - n >= PACKET);
            return n;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
