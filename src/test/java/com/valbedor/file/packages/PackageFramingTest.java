package com.valbedor.file.packages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PackageFramingTest {

    @Test
    public void framesSplitBackWithUnsignedLengthsAfterSkippedBytes() throws Exception {
        EcgPackageEncode ecg = new EcgPackageEncode(PackageId.PACKAGE_ID_ECG_3);
        ecg.addEcgData(new short[]{1, -1, 0x7fff});
        byte[] small = ecg.getPackage();
        assertArrayEquals(new byte[]{-1, -1, 1, 0, 6, 0, 1, -1, -1, 0x7f, -1}, small);
        // 20000 samples: 40000 bytes, past the signed range of the length field
        short[] big = new short[20000];
        big[19999] = 7;
        ecg.addEcgData(big);
        byte[] large = ecg.getPackage();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{5, 6});
        stream.write(small);
        stream.write(large);
        final ArrayList<byte[]> payloads = new ArrayList<>();
        final ArrayList<Byte> ids = new ArrayList<>();
        new DataPackageSplit(new DataPackageSplitListener() {
            @Override
            public boolean addPackage(byte id, byte[] data) {
                ids.add(id);
                payloads.add(data);
                return true;
            }
        }).inputBytes(stream.toByteArray());
        assertEquals(2, payloads.size());
        assertEquals(PackageId.PACKAGE_ID_ECG_3, (byte) ids.get(0));
        assertEquals(6, payloads.get(0).length);
        assertEquals(40000, payloads.get(1).length);
        assertEquals(7, payloads.get(1)[39999]);
    }

    @Test
    public void beatResultKeepsSignedThirtyBitPositionsAndShiftsAmplitudeMinusOne() {
        EcgAnalysisResultFileData in = new EcgAnalysisResultFileData();
        in.rPositionPoint = -5;
        in.rPositionMs = (1 << 29) - 1;
        in.heartRate = 75;
        in.rr = 800;
        in.rType = 3;
        in.rhythm = 12;
        in.afState = 4;
        in.rAmplitude = -1;
        EcgAnalysisResultPackageEncode encoder = new EcgAnalysisResultPackageEncode();
        encoder.addEcgAnalysisResultData(in);
        byte[] frame = encoder.getPackage();
        byte[] payload = new byte[frame.length - 5];
        System.arraycopy(frame, 5, payload, 0, payload.length);
        final EcgAnalysisResultFileData[] out = new EcgAnalysisResultFileData[1];
        EcgAnalysisResultPackageDecode.addpack(new EcgAnalysisResultListener() {
            @Override
            public void addEcgAnalysisResultData(EcgAnalysisResultFileData data) {
                out[0] = data;
            }
        }, payload);
        assertEquals(-5, out[0].rPositionPoint);
        assertEquals((1 << 29) - 1, out[0].rPositionMs);
        assertEquals(75, out[0].heartRate);
        assertEquals(800, out[0].rr);
        assertEquals(3, out[0].rType);
        assertEquals(12, out[0].rhythm);
        assertEquals(4, out[0].afState);
        assertEquals(0, out[0].rAmplitude);
    }

    @Test
    public void smoothAndLeadOffEventsDecodeWithTheirSwitch() {
        EventPackageEncode encoder = new EventPackageEncode();
        final ArrayList<EventData> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void addEventData(EventData data) {
                events.add(data);
            }
        };
        encoder.addSmoothEvent(1500, true);
        EventPackageDecode.addpack(listener, payload(encoder.getPackage()));
        encoder.addLeadOffEvent(2500, false);
        EventPackageDecode.addpack(listener, payload(encoder.getPackage()));
        assertEquals(2, events.size());
        assertTrue(events.get(0).isSmoothEvent() && events.get(0).switchOn());
        assertTrue(events.get(1).isLeadOffEvent());
        assertFalse(events.get(1).switchOn());
    }

    private static byte[] payload(byte[] frame) {
        byte[] payload = new byte[frame.length - 5];
        System.arraycopy(frame, 5, payload, 0, payload.length);
        return payload;
    }
}
