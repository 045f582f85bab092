/*
 * Plain stand-in for the twelve-lead ECG device (JL-M12, Bluetooth name "ALX SPP"), which can't be
 * had here. It lets the app's twelve-lead test run: it speaks the SPP protocol that
 * com.selbetor.ecg.EcgDataParser parses, over the two streams of a link (in a Robolectric test,
 * ShadowBluetoothSocket's getOutputStreamSink() and getInputStreamFeeder()).
 *
 * Commands from the phone are A5 <body> 5A, the last body byte being the XOR of the others; a
 * frame failing that is ignored. 06 (info) is answered with the serial number, each of its 17
 * characters XOR 0x11 from body byte 6 on; 03 (start) starts the stream, 04 (stop) ends it; 07
 * (check) needs no answer. Streaming, it sends 500 data packets a second (faster with setSpeed) of
 * a sinus rhythm at the heart rate it was made with: 31 bytes each, a head byte with its high bit
 * set, three bytes of flags that restore bit 7 of the 27 bytes after them, three lead-state bytes
 * (all leads attached, no pacemaker pulse) and 8 channels (I, II, V1 to V6) of 24-bit two's
 * complement, GAIN units to the millivolt.
 */
package stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TwelveLeadDevice {
    /** The name the device shows in a Bluetooth search. */
    public static final String NAME = "ALX SPP";
    /** Units of a sample to the millivolt. */
    public static final float GAIN = 10485.76f;
    public static final int SAMPLE_RATE = 500;
    private static final int PACKET_SIZE = 31;
    /** Packets are sent in bursts every TICK ms. */
    private static final int TICK = 20;

    /** Centre and width (s, relative to the R peak) of P, Q, R, S and T. */
    private static final double[][] WAVES = { { -0.16, 0.02 }, { -0.025, 0.008 }, { 0, 0.01 }, { 0.025, 0.009 },
            { 0.25, 0.04 } };
    /** Amplitudes (mV) of P, Q, R, S, T in I, II, V1 to V6. */
    private static final double[][] AMPS = { { 0.1, -0.05, 0.8, -0.1, 0.25 }, { 0.15, -0.08, 1.2, -0.2, 0.35 },
            { 0.08, 0, 0.3, -1.0, 0.1 }, { 0.08, 0, 0.5, -1.2, 0.4 }, { 0.08, 0, 0.8, -0.8, 0.45 },
            { 0.1, -0.05, 1.2, -0.5, 0.4 }, { 0.1, -0.1, 1.5, -0.3, 0.35 }, { 0.1, -0.1, 1.2, -0.2, 0.3 } };

    private final String serial;
    private final double heartRate;
    private volatile int speed = 1;
    private volatile boolean streaming;
    private volatile Thread thread;
    private long sent;

    /** serial: 17 characters, the model ("51" for this app's devices) at characters 11 and 12. */
    public TwelveLeadDevice(String serial, double heartRate) {
        if (serial.length() != 17) {
            throw new IllegalArgumentException("a serial number has 17 characters");
        }
        this.serial = serial;
        this.heartRate = heartRate;
        byte[] reply = infoReply();
        for (int i = 1; i < reply.length - 1; i++) {
            if (reply[i] == 0x5A) {
                // the parser would take it for the end of the frame
                throw new IllegalArgumentException("this serial number can't be sent: " + serial);
            }
        }
    }

    /** Streams times faster than real time (the samples stay 500 to the second). */
    public void setSpeed(int times) {
        speed = times;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Channels I, II, V1 to V6 of sample n: the first R peak at 0.4 s, the T wave nearer at faster rates. */
    public int[] sample(long n) {
        double rr = 60 / heartRate;
        double qt = Math.sqrt(rr / 0.8);
        double t = (double) n / SAMPLE_RATE;
        long beat = (long) Math.floor((t - 0.4) / rr);
        double[] v = new double[8];
        for (long k = Math.max(beat - 2, -1); k <= beat + 2; k++) {
            double r = 0.4 + k * rr;
            for (int l = 0; l < 8; l++) {
                for (int w = 0; w < 5; w++) {
                    double scale = w == 4 ? qt : 1;
                    double d = (t - r - WAVES[w][0] * scale) / (WAVES[w][1] * scale);
                    v[l] += AMPS[l][w] * Math.exp(-d * d / 2);
                }
            }
        }
        int[] channels = new int[8];
        for (int l = 0; l < 8; l++) {
            channels[l] = (int) (v[l] * GAIN);
        }
        return channels;
    }

    /** Serves the link until close(): fromPhone carries the commands, toPhone the answers and packets. */
    public void connect(final InputStream fromPhone, final OutputStream toPhone) {
        thread = new Thread("TwelveLeadDevice") {
            @Override
            public void run() {
                try {
                    serve(fromPhone, toPhone);
                } catch (IOException | InterruptedException e) {
                    // the link is gone
                }
                streaming = false;
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the device off: the link breaks. */
    public void close() throws InterruptedException {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
            t.join(5000);
        }
    }

    private void serve(InputStream fromPhone, OutputStream toPhone) throws IOException, InterruptedException {
        byte[] body = new byte[100];
        int length = -1;
        while (!Thread.currentThread().isInterrupted()) {
            // reads only what is there, so that bursts keep their time
            while (fromPhone.available() > 0) {
                int b = fromPhone.read();
                if (b == 0xA5) {
                    length = 0;
                } else if (b == 0x5A && length > 0) {
                    command(body, length, toPhone);
                    length = -1;
                } else if (length >= 0 && length < body.length) {
                    body[length++] = (byte) b;
                }
            }
            if (streaming) {
                int count = SAMPLE_RATE * TICK / 1000 * speed;
                byte[] packets = new byte[count * PACKET_SIZE];
                for (int i = 0; i < count; i++) {
                    packet(sample(sent++), packets, i * PACKET_SIZE);
                }
                toPhone.write(packets);
                toPhone.flush();
            }
            Thread.sleep(TICK);
        }
    }

    private void command(byte[] body, int length, OutputStream toPhone) throws IOException {
        byte xor = 0;
        for (int i = 0; i < length - 1; i++) {
            xor ^= body[i];
        }
        if (xor != body[length - 1]) {
            return;
        }
        switch (body[0]) {
        case 0x06:
            toPhone.write(infoReply());
            toPhone.flush();
            break;
        case 0x03:
            streaming = true;
            break;
        case 0x04:
            streaming = false;
            break;
        default:
            break;
        }
    }

    /** A5, body 06 17 00 00 00 00 <serial XOR 0x11> <XOR>, 5A. */
    private byte[] infoReply() {
        byte[] reply = new byte[26];
        reply[0] = (byte) 0xA5;
        reply[1] = 0x06;
        reply[2] = 17;
        for (int i = 0; i < 17; i++) {
            reply[7 + i] = (byte) (serial.charAt(i) ^ 0x11);
        }
        for (int i = 1; i < 24; i++) {
            reply[24] ^= reply[i];
        }
        reply[25] = 0x5A;
        return reply;
    }

    private static void packet(int[] channels, byte[] out, int at) {
        byte[] raw = new byte[PACKET_SIZE];
        // bytes 4 to 6: lead states, all zero (attached, no pace)
        for (int c = 0; c < 8; c++) {
            int v = channels[c] & 0xFFFFFF;
            raw[7 + c * 3] = (byte) (v >> 16);
            raw[8 + c * 3] = (byte) (v >> 8);
            raw[9 + c * 3] = (byte) v;
        }
        // flag k (bit 5 of byte 0 down, then bits 6 to 0 of bytes 1 to 3) holds bit 7 of byte 4 + k
        out[at] = (byte) 0x80;
        for (int k = 0; k < 27; k++) {
            byte b = raw[4 + k];
            if ((b & 0x80) != 0) {
                int flagByte = k < 6 ? 0 : 1 + (k - 6) / 7;
                int bit = k < 6 ? 5 - k : 6 - (k - 6) % 7;
                out[at + flagByte] |= 1 << bit;
            }
            out[at + 4 + k] = (byte) (b & 0x7F);
        }
    }
}
