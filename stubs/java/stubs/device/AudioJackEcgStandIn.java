/*
 * Stand-in for the audio-jack ECG recorder (device type 200000) that com.valbedor.audio talks to
 * through the headset socket: not the real device, a plain program at the far end of the jack's
 * analogue lines. It takes what the phone plays (phoneOutput: 44.1 kHz stereo, the left channel
 * carrying the command bits as 17-sample half-waves, the right one the power tone) and fills what
 * the phone records (microphone: 44.1 kHz mono).
 *
 * Both ways a byte is a UART frame (start bit 0, 8 data bits LSB first, stop bit 1) and a bit is two
 * half-bits, 1 = low then high, 0 = high then low. Towards the phone the half-bits run at 2 x 10204
 * per second as levels of +/-LEVEL, each burst led by 12 one-bits and followed by silence. Commands
 * are FF | id | value; device frames are FF | b0 | b1 | sum: ECG samples (b0 below 0x80, 5 + 7 bits
 * around 2048), or typed answers with b0 = type << 3 (answer 0x10, battery 0x11, serial bytes
 * 0x12-0x15, version 0x16, filter 0x17, info 0x1E). It answers stop, start, info, version, serial
 * write/read and the 0.5 Hz filter; started, it sends its ECG (a beat shape at the set heart rate)
 * at 200 Hz and the battery once a second; stopped, the battery ten times a second.
 */
package stubs.device;

import java.util.ArrayDeque;

public class AudioJackEcgStandIn {

    public static final int PCM_RATE = 44100;
    public static final int SAMPLE_RATE = 200;
    private static final double HALF_BITS_PER_PCM = 2 * 10204 / (double) PCM_RATE;
    /** Samples per half-bit in what the phone plays. */
    private static final int SLOT = 17;
    private static final short LEVEL = 20000;

    private final int heartRate;
    /** The serial as four bytes: type and year tens, year units and month, number high / low 7 bits. */
    private final byte[] sn = new byte[4];

    private boolean streaming;
    private boolean filterOpen;
    private long pcmPos;
    private long ecgSent;
    private long lastBattery = -PCM_RATE;
    private double phase;
    /** Level of the half-bit on the line, null while silent. */
    private Boolean level;
    private final ArrayDeque<Boolean> line = new ArrayDeque<Boolean>();
    private final ArrayDeque<Integer> command = new ArrayDeque<Integer>();

    public AudioJackEcgStandIn(int heartRate, int type, int year, int month, int number) {
        this.heartRate = heartRate;
        sn[0] = (byte) ((type & 0xF) << 4 | (year % 100 / 10));
        sn[1] = (byte) ((year % 10) << 4 | (month & 0xF));
        sn[2] = (byte) ((number >> 7) & 0x7F);
        sn[3] = (byte) (number & 0x7F);
    }

    /** What the phone plays, interleaved stereo, one write of whole 100-half-bit buffers. */
    public synchronized void phoneOutput(short[] stereo, int off, int len) {
        int frames = len / 2;
        boolean silent = true;
        for (int i = 0; i < frames && silent; i++) {
            silent = stereo[off + 2 * i] == Short.MIN_VALUE;
        }
        if (silent) {
            return;
        }
        // every buffer starts with the low half of an idle one-bit, which tells the polarity
        boolean lowNegative = stereo[off + 2 * (SLOT / 2)] < 0;
        int slots = frames / SLOT;
        int bits = 0;
        int value = 0;
        boolean inFrame = false;
        for (int k = 0; k + 1 < slots; k += 2) {
            int bit = bit(level(stereo, off, k, lowNegative), level(stereo, off, k + 1, lowNegative));
            if (!inFrame) {
                if (bit == 0) {
                    inFrame = true;
                    bits = 0;
                    value = 0;
                }
            } else if (bits < 8) {
                if (bit < 0) {
                    inFrame = false;
                } else {
                    value |= bit << bits++;
                }
            } else {
                if (bit == 1) {
                    received(value);
                }
                inFrame = false;
            }
        }
    }

    /** Fills len samples of what the phone records; the device's clock is the samples it made. */
    public synchronized int microphone(short[] pcm, int off, int len) {
        for (int i = 0; i < len; i++) {
            if (streaming) {
                long due = pcmPos * SAMPLE_RATE / PCM_RATE;
                for (; ecgSent < due; ecgSent++) {
                    int raw = EcgDeviceStandIn.ecg(heartRate, SAMPLE_RATE, ecgSent) + 2048;
                    send(raw >> 7 & 0x1F, raw & 0x7F);
                }
            }
            if (pcmPos - lastBattery >= (streaming ? PCM_RATE : PCM_RATE / 10)) {
                lastBattery = pcmPos;
                typed(0x11, 3);
            }
            phase += HALF_BITS_PER_PCM;
            if (phase >= 1) {
                phase -= 1;
                level = line.poll();
            }
            pcm[off + i] = level == null ? 0 : level ? LEVEL : (short) -LEVEL;
            pcmPos++;
        }
        return len;
    }

    private static boolean level(short[] stereo, int off, int slot, boolean lowNegative) {
        short s = stereo[off + 2 * (slot * SLOT + SLOT / 2)];
        return lowNegative ? s > 0 : s < 0;
    }

    /** 1 for low-high, 0 for high-low, -1 for no bit. */
    private static int bit(boolean first, boolean second) {
        return first == second ? -1 : second ? 1 : 0;
    }

    private void received(int b) {
        if (b == 0xFF) {
            command.clear();
        }
        command.add(b);
        if (command.size() < 3 || command.peek() != 0xFF) {
            return;
        }
        command.poll();
        int id = command.poll();
        int value = command.poll();
        switch (id) {
            case 0x00: // stop
                streaming = false;
                break;
            case 0x01: // start
                if (!streaming) {
                    streaming = true;
                    ecgSent = pcmPos * SAMPLE_RATE / PCM_RATE;
                }
                break;
            case 0x02: // info: type 1, a device with a battery
                typed(0x1E, 1);
                break;
            case 0x03: // version 4.0
                typed(0x16, 0x14);
                break;
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07: // write a serial byte
                sn[id - 4] = (byte) value;
                break;
            case 0x08: // read the serial
                for (int i = 0; i < 4; i++) {
                    typed(0x12 + i, sn[i] & 0xFF);
                }
                break;
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C: // read one serial byte
                typed(0x12 + id - 9, sn[id - 9] & 0xFF);
                break;
            case 0x0D: // 0.5 Hz filter: 0 open, 1 close, 2 read (0 open)
                if (value == 2) {
                    typed(0x17, filterOpen ? 0 : 1);
                } else {
                    filterOpen = value == 0;
                }
                break;
            default:
                return;
        }
        typed(0x10, 0);
    }

    /** A typed frame: the type in the top five bits of b0, bits 7-8 of the value in its low two. */
    private void typed(int type, int value) {
        send(type << 3 | (value >> 7 & 3), value & 0xFF);
    }

    private void send(int b0, int b1) {
        int sum = (b0 + b1) & 0xFF;
        if (sum == 0xFF) {
            sum = 0xFE;
        }
        if (line.isEmpty() && level == null) {
            for (int i = 0; i < 12; i++) {
                bit(true);
            }
        }
        for (int b : new int[]{0xFF, b0, b1, sum}) {
            bit(false);
            for (int i = 0; i < 8; i++) {
                bit((b >> i & 1) == 1);
            }
            bit(true);
        }
    }

    private void bit(boolean one) {
        line.add(!one);
        line.add(one);
    }
}
