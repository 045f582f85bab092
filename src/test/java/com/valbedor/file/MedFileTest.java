/*
 * Writes MED records with PackageFileWriter and reads them back with Reader and MedFileReader,
 * checking the header fields, the type lists, the per-second index and the samples. write()
 * declares an ECG type and an analysis-result type, writes one 200-sample ECG package per
 * oneSecond call, and closes the record only when asked. A closed record reads back whole. An
 * unclosed one shows size 0 until MedFileWriter.repairFile runs; after that its index file is gone
 * and its seconds and samples read back.
 */
package com.valbedor.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnenex.file.PackageFileWriter;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EcgPackageEncode;
import com.valbedor.file.packages.EventData;
import com.valbedor.file.packages.PackageId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class MedFileTest {
    private static final byte[] SN = "A07130601001".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The byte casts keep only the low 8 bits of id and sample; precision, voltage and gain are
     * the same fixed values for every type.
     */
    private static TypeInfo type(int id, int sample) {
        TypeInfo t = new TypeInfo();
        t.id = (byte) id;
        t.sample = (byte) sample;
        t.precision = 12;
        t.voltage = 3;
        t.gain = 1;
        return t;
    }

    /**
     * Writes seconds x 200 samples counting up from start, one ECG package per second.
     */
    private PackageFileWriter write(String name, int seconds, boolean close) throws Exception {
        LinkedList<TypeInfo> types = new LinkedList<>();
        // Both types get 2 as sample, and that value is read back from the first type entry in the
        // header.
        types.add(type(PackageId.PACKAGE_ID_ECG_1, 2));
        types.add(type(PackageId.PACKAGE_ID_ECG_ANALYSIS_RESULT, 2));
        PackageFileWriter writer = new PackageFileWriter();
        // The time, 42, SN and "<x/>" are read back from the header as recordTime, userId,
        // deviceId and the extension XML.
        writer.createRecord(1500000000000L, folder.getRoot() + "/", name, 42L, SN, (byte) 1, types, "<x/>".getBytes());
        EcgPackageEncode ecg = new EcgPackageEncode(PackageId.PACKAGE_ID_ECG_1);
        for (int s = 0; s < seconds; s++) {
            for (int i = 0; i < 200; i++) {
                // Values continue from second to second (0, 1, ... 599 for three seconds), so a
                // sample read back must equal its position.
                ecg.addEcgData(new short[]{(short) (s * 200 + i)});
            }
            writer.addBytes(PackageId.PACKAGE_ID_ECG_1, ecg.getPackage());
            // Each oneSecond call ends one index entry, so three calls give a size of 3.
            writer.oneSecond();
        }
        if (close) {
            writer.close();
        }
        return writer;
    }

    private static ArrayList<Short> samples(Reader reader) throws Exception {
        final ArrayList<Short> out = new ArrayList<>();
        MedFileReader.readAll(reader, new FileListener() {
            @Override
            public void addEcgData(short[] data) {
                // Only the first channel of each call is kept, which makes one value per ECG
                // sample.
                out.add(data[0]);
            }

            @Override
            public void addAccAnalysisResult(int motionState, int intensity, int pacerate, int step, int totalstep) {
            }

            @Override
            public void addAccData(short x, short y, short z) {
            }

            @Override
            public void addEcgAnalysisResultData(EcgAnalysisResultFileData data) {
            }

            @Override
            public void addEventData(EventData data) {
            }

            @Override
            public void addTempData(short tempData) {
            }
        });
        return out;
    }

    @Test
    public void writtenRecordReadsBackAndUnclosedOneIsRepaired() throws Exception {
        PackageFileWriter writer = write("r1", 3, true);
        Reader reader = new Reader();
        reader.open(writer.getMainFileName());
        Header header = reader.getmHeader();
        assertArrayEquals(SN, header.deviceId);
        assertEquals(1500000000000L, header.recordTime);
        assertEquals(42L, header.userId);
        // The header lists the ids of the two declared types in the order they were declared.
        assertArrayEquals(new byte[]{0, 0x17}, header.dataTypeArrayIds);
        assertEquals(2, header.getTypeInfo(0).sample);
        assertEquals("<x/>", new String(header.getExtensionXml()));
        assertEquals(3, reader.getSize());
        ArrayList<Short> samples = samples(reader);
        assertEquals(600, samples.size());
        for (int i = 0; i < samples.size(); i++) {
            assertEquals(i, (int) samples.get(i));
        }
        // the trend file carries no ECG
        Reader trend = new Reader();
        trend.open(writer.getTrendFileName());
        // Only the analysis-result type is listed in the trend header.
        assertArrayEquals(new byte[]{0x17}, trend.getmHeader().dataTypeArrayIds);
        // fileLength is the sum of the sizes of the main file and the trend file.
        assertEquals(new File(writer.getMainFileName()).length() + new File(writer.getTrendFileName()).length(), writer.fileLength());

        // left open: no count after the header, the index still in r2_main.index
        PackageFileWriter open = write("r2", 2, false);
        Reader unrepaired = new Reader();
        unrepaired.open(open.getMainFileName());
        // Without close, the reader finds no seconds in the record.
        assertEquals(0, unrepaired.getSize());
        MedFileWriter.repairFile(open.getMainFileName());
        // After repair, the separate index file has been removed.
        assertFalse(new File(folder.getRoot(), "r2_main.index").exists());
        Reader repaired = new Reader();
        repaired.open(open.getMainFileName());
        assertEquals(2, repaired.getSize());
        assertEquals(400, samples(repaired).size());
        // No events were written, so getEvent returns null.
        assertNull(repaired.getEvent());
        // Second 1's frame is stored after second 0's.
        assertTrue(repaired.getFramePosition((short) 1) > repaired.getFramePosition((short) 0));
    }
}
