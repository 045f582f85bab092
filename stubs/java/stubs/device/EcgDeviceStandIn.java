/*
 * Stand-in for the single-lead ECG recorder that the SDK reaches over Bluetooth (SPP) or through
 * its USB serial adapter: not the real device, a plain program that speaks the device's byte
 * protocol (what com.valbedor.protocol decodes and ControlCenter commands) over a pair of streams.
 *
 * Frames both ways are FF | L | type | data | sum (L counts type, data and sum; sum is the byte sum
 * of L..data with FF turned into FE). It answers the commands version (0x12), device info (0x13),
 * write/read coefficients with the serial (0x19/0x1A), 0.5 Hz filter (0x1D) and start/stop (0x10)
 * with their reply frames and the answer frame 0x1F; other commands get a refusing answer. Once
 * started it sends one ECG frame (type 0) per sample at its sample rate, computed from a beat shape
 * (P, Q, R, S, T waves) at the set heart rate, and, as its device type has them, battery and
 * accelerometer frames (type 6, no thermometer) or battery frames (type 3). setLeadOff sets the
 * lead-off flag of the ECG frames, as when the electrodes leave the skin.
 *
 * Use: new EcgDeviceStandIn(72, "B09180600001"), attach it to the phone's side (a pair of streams,
 * or a Bluetooth socket as Robolectric presents it), start(); stop() switches it off and drops the
 * link.
 */
package stubs.device;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EcgDeviceStandIn {

    /** Device types of the device-info answer: a handheld Bluetooth recorder (battery, accelerometer). */
    public static final int HANDHELD = 0;
    /** A USB ECG module (ECG only). */
    public static final int USB_MODULE = 2;

    /** Sample-rate code 4 of the device-info answer. */
    public static final int SAMPLE_RATE = 500;
    /** Accelerometer rate code 1 (bit 4 of the flash byte). */
    private static final int ACC_RATE = 25;
    /** µV per bit at gain code 0 (200): 3 V over 4096 bits, divided by the gain. */
    private static final double UV_PER_BIT = 3e6 / 4096 / 200;

    private final int heartRate;
    private final int deviceType;
    private String serial;

    private InputStream fromPhone;
    private OutputStream toPhone;
    /** Set when attached to a Bluetooth socket: the link ends when the phone closes it. */
    private BluetoothSocket socket;

    private Thread thread;
    private volatile boolean on;
    private volatile boolean leadOff;
    private boolean streaming;
    private boolean filterOpen;
    private long streamStartNs;
    private long samplesSent;
    private long accSent;
    private long batterySent;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    public EcgDeviceStandIn(int heartRate, String serial) {
        this(heartRate, serial, HANDHELD);
    }

    public EcgDeviceStandIn(int heartRate, String serial, int deviceType) {
        this.heartRate = heartRate;
        this.serial = serial;
        this.deviceType = deviceType;
    }

    /** The device reads the phone's commands from fromPhone and writes its frames to toPhone. */
    public void attach(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
    }

    /**
     * Sits behind a Bluetooth socket as Robolectric presents it: the device side of its
     * ShadowBluetoothSocket (the sink of what the phone writes, the feeder of what it reads). The
     * device serves once the phone has connected the socket and stops when the phone closes it.
     */
    public void attach(BluetoothSocket socket) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, socket);
            attach((InputStream) shadow.getClass().getMethod("getOutputStreamSink").invoke(shadow),
                    (OutputStream) shadow.getClass().getMethod("getInputStreamFeeder").invoke(shadow));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("not a Robolectric Bluetooth socket", e);
        }
        this.socket = socket;
    }

    /** Switches the device on: it answers commands and streams once the phone starts it. */
    public synchronized void start() {
        if (on) {
            return;
        }
        on = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "EcgDeviceStandIn " + serial);
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the device off; its end of the link closes, so the phone sees the link drop. */
    public void stop() {
        Thread t;
        synchronized (this) {
            on = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Electrodes off the skin (true) or back on: the ECG frames carry the lead-off flag (bit 5 of
     * their first data byte).
     */
    public void setLeadOff(boolean off) {
        leadOff = off;
    }

    private void serve() {
        try {
            if (socket != null) {
                while (on && !socket.isConnected()) {
                    Thread.sleep(5);
                }
            }
            while (on && (socket == null || socket.isConnected())) {
                int n = fromPhone.available();
                if (n > 0) {
                    byte[] in = new byte[n];
                    n = fromPhone.read(in, 0, n);
                    command.write(in, 0, Math.max(n, 0));
                    handleCommands();
                }
                if (streaming) {
                    stream();
                }
                Thread.sleep(5);
            }
        } catch (IOException e) {
            // the phone's end is gone
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            on = false;
            try {
                toPhone.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Takes every whole frame off the command buffer and answers it; bytes before FF are skipped. */
    private void handleCommands() throws IOException {
        byte[] buf = command.toByteArray();
        int i = 0;
        while (i < buf.length) {
            if (buf[i] != (byte) 0xFF) {
                i++;
                continue;
            }
            if (i + 1 >= buf.length) {
                break;
            }
            int len = buf[i + 1] & 0xFF;
            if (len < 2 || len == 0xFF) {
                i++;
                continue;
            }
            if (i + len + 2 > buf.length) {
                break;
            }
            byte[] frame = new byte[len + 2];
            System.arraycopy(buf, i, frame, 0, frame.length);
            if (frame[frame.length - 1] == checkSum(frame, 1, len)) {
                byte[] data = new byte[len - 2];
                System.arraycopy(frame, 3, data, 0, data.length);
                answer(frame[2], data);
                i += frame.length;
            } else {
                i++;
            }
        }
        command.reset();
        command.write(buf, i, buf.length - i);
    }

    private void answer(byte type, byte[] data) throws IOException {
        int arg = data.length > 0 ? data[0] : 0;
        switch (type) {
            case 0x10: // start (1) / stop (0)
                if (arg == 1 && !streaming) {
                    streaming = true;
                    streamStartNs = System.nanoTime();
                    samplesSent = 0;
                    accSent = 0;
                    batterySent = 0;
                } else if (arg == 0) {
                    streaming = false;
                }
                send(ack(0));
                break;
            case 0x12: // version
                send(concat(frame(0x12, "V1.4".getBytes("US-ASCII")), ack(0)));
                break;
            case 0x13: // device info: ECG type 0 (one lead), 500 Hz, gain 200, flash/acc, type/direction
                byte flashAcc = deviceType == HANDHELD ? (byte) 0x10 : (byte) 0x0F;
                send(concat(frame(0x13, new byte[]{0, 4, 0, flashAcc, (byte) deviceType}), ack(0)));
                break;
            case 0x19: // write coefficients: type 1, 20 temperature bytes, 2 ECG scale bytes, 12 serial bytes
                if (data.length >= 35 && data[0] == 1) {
                    serial = new String(data, 23, 12, "US-ASCII");
                    send(ack(0));
                } else {
                    send(ack(1));
                }
                break;
            case 0x1A: // read coefficients: answered under 0x19, scale 1000 (7, 104), then the serial
                byte[] c = new byte[35];
                c[0] = 1;
                c[21] = 7;
                c[22] = 104;
                System.arraycopy(serial.getBytes("US-ASCII"), 0, c, 23, 12);
                send(concat(frame(0x19, c), ack(0)));
                break;
            case 0x1D: // 0.5 Hz filter: 0 open, 1 close, 2 read (answered 0 open, 1 closed)
                if (arg == 2) {
                    send(concat(frame(0x1D, new byte[]{(byte) (filterOpen ? 0 : 1)}), ack(0)));
                } else {
                    filterOpen = arg == 0;
                    send(ack(0));
                }
                break;
            default:
                send(ack(1));
                break;
        }
    }

    /** Sends the samples (and battery / accelerometer frames) due since streaming started. */
    private void stream() throws IOException {
        long elapsedNs = System.nanoTime() - streamStartNs;
        long due = elapsedNs * SAMPLE_RATE / 1000000000L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; samplesSent < due; samplesSent++) {
            int raw = ecg(heartRate, SAMPLE_RATE, samplesSent) + 2048;
            out.write(frame(0x00, new byte[]{(byte) (((raw >> 7) & 0x1F) | (leadOff ? 0x20 : 0)), (byte) (raw & 0x7F)}));
        }
        if (deviceType == HANDHELD) {
            long accDue = elapsedNs * ACC_RATE / 1000000000L;
            for (; accSent < accDue; accSent++) {
                // battery 3 bars, no thermometer (0), x / y sway slowly, z carries gravity
                double a = 2 * Math.PI * accSent / (4.0 * ACC_RATE);
                out.write(frame(0x06, new byte[]{3, 0, (byte) Math.round(8 + 4 * Math.sin(a)),
                        (byte) Math.round(8 + 4 * Math.cos(a)), 64, 0}));
            }
        } else if (deviceType != USB_MODULE) {
            long batteryDue = elapsedNs / 1000000000L + 1;
            for (; batterySent < batteryDue; batterySent++) {
                out.write(frame(0x03, new byte[]{0, 3, 0, 0, 0, 0}));
            }
        }
        if (out.size() > 0) {
            send(out.toByteArray());
        }
    }

    /**
     * Sample n of the ECG at sampleRate, in bits around 0 at gain 200: one beat every
     * 60 / heartRate s, first R wave at 0.5 s (also used by AudioJackEcgStandIn).
     */
    static int ecg(int heartRate, int sampleRate, long n) {
        double rr = 60.0 / heartRate;
        double t = n / (double) sampleRate - 0.5;
        double d = t - rr * Math.floor(t / rr + 0.5);
        double uv = 0;
        // this beat and its neighbours, so that waves reaching past half a beat run on smoothly
        for (int k = -1; k <= 1; k++) {
            double b = d - k * rr;
            uv += 150 * g(b + 0.16, 0.025) - 100 * g(b + 0.03, 0.01) + 1200 * g(b, 0.012)
                    - 250 * g(b - 0.03, 0.012) + 300 * g(b - 0.28, 0.05);
        }
        return (int) Math.round(uv / UV_PER_BIT);
    }

    private static double g(double t, double sigma) {
        return Math.exp(-t * t / (2 * sigma * sigma));
    }

    private void send(byte[] bytes) throws IOException {
        toPhone.write(bytes);
        toPhone.flush();
    }

    private static byte[] ack(int answer) {
        return frame(0x1F, new byte[]{(byte) answer});
    }

    private static byte[] frame(int type, byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = (byte) 0xFF;
        f[1] = (byte) (data.length + 2);
        f[2] = (byte) type;
        System.arraycopy(data, 0, f, 3, data.length);
        f[f.length - 1] = checkSum(f, 1, data.length + 2);
        return f;
    }

    private static byte checkSum(byte[] f, int from, int count) {
        int sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += f[i] & 0xFF;
        }
        byte b = (byte) sum;
        return b == (byte) 0xFF ? (byte) 0xFE : b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
