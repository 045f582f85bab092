package com.valbedor.protocol.bytestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void framesAreSummedAndSplitAcrossChunks() {
        assertArrayEquals(new byte[]{-1, 8, 1, 18, 4, 16, 110, 17, 7, (byte) 0xB5},
                Command.buildPacket((byte) 1, new byte[]{18, 4, 16, 110, 17, 7}));
        // 3 + 7 + 245 = 0xFF, which would look like a header: sent as 0xFE
        byte[] battery = Command.buildPacket((byte) 7, new byte[]{(byte) 245});
        assertArrayEquals(new byte[]{-1, 3, 7, (byte) 245, (byte) 0xFE}, battery);
        // one ECG sample of 2148 - 2048 = 100: 5 high bits, then 7 low bits
        byte[] ecg = Command.buildPacket((byte) 0, new byte[]{16, 100});
        byte[] corrupt = Command.buildPacket((byte) 0, new byte[]{16, 101});
        corrupt[corrupt.length - 1]++;

        final ArrayList<String> got = new ArrayList<>();
        BytePackageSplit split = new BytePackageSplit(256, new DeviceDecoder());
        split.setmPackageSplitLitsener(new PackageSplitLitsener() {
            @Override
            public void splitedOne(int type, short[] data, int length) {
                got.add(type + ":" + data[0] + ":" + length);
            }

            @Override
            public void stop() {
            }
        });
        byte[] all = new byte[ecg.length + corrupt.length + battery.length];
        System.arraycopy(ecg, 0, all, 0, ecg.length);
        System.arraycopy(corrupt, 0, all, ecg.length, corrupt.length);
        System.arraycopy(battery, 0, all, ecg.length + corrupt.length, battery.length);
        split.split(all, 3);
        byte[] rest = new byte[all.length - 3];
        System.arraycopy(all, 3, rest, 0, rest.length);
        split.split(rest, rest.length);

        // the corrupt frame is dropped; its 6 bytes are reported as skipped (type -1)
        assertEquals("[0:100:6, -1:0:6, 7:245:5]", got.toString());
    }
}
