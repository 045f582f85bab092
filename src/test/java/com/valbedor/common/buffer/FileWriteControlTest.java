/*
 * Tests recording into MED files on two paths. The first drives FileWriteControl directly: it
 * starts on a FileRecord, adds one ECG package and calls flush for each second, marks a touch in
 * second 1, and then reads the main file with Reader. The second runs the threaded path:
 * DataWriter fills a readable ring, FileThread drains it, a listener names the parts and keeps the
 * finished record, and a latch waits for the thread to end. Both tests first set the shared
 * Collector, so each one's settings hold whatever order they run in.
 */
package com.valbedor.common.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbedor.common.Collector;
import com.valbedor.common.DeviceType;
import com.valbedor.file.FileRecord;
import com.valbedor.file.MedFileReader;
import com.valbedor.file.Reader;
import com.valbedor.file.packages.EcgDataListener;
import com.valbedor.file.packages.EcgPackageEncode;
import com.valbedor.file.packages.PackageDecoder;
import com.valbedor.file.packages.DataPackageSplit;
import com.valbedor.param.ecg.EcgConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileWriteControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Decodes a byte block through DataPackageSplit and PackageDecoder, counting one per
     * addEcgData call. With these one-channel packages, each call is one sample. The one-element
     * array lets the anonymous listener change the count.
     */
    private static int countSamples(byte[] packages) throws Exception {
        final int[] count = new int[1];
        PackageDecoder decoder = new PackageDecoder();
        decoder.setmEcgDataListener(new EcgDataListener() {
            @Override
            public void addEcgData(short[] data) {
                count[0]++;
            }
        });
        new DataPackageSplit(decoder).inputBytes(packages);
        return count[0];
    }

    private File[] mainFiles() {
        // Only main files are listed; trend files are ignored.
        File[] files = folder.getRoot().listFiles((dir, name) -> name.endsWith("_main.MED"));
        assertNotNull(files);
        return files;
    }

    @Test
    public void eachSecondIsIndexedAndTouchMarksItsSecond() throws Exception {
        // The second argument is 200 here and 100 in the next test, matching the number of samples
        // each test writes per second.
        Collector.setShareCollector(new Collector(EcgConstant.ECG_TYPE.ECG_1, 200, 200,
                EcgConstant.BTA_DATA_TYPE.BAT, 8, 256, DeviceType.DEVICE_TYPE.A04));
        FileRecord record = new FileRecord(1, folder.getRoot().getPath());
        FileWriteControl control = new FileWriteControl();
        control.start(record);
        EcgPackageEncode ecg = new EcgPackageEncode((byte) 0);
        for (int second = 0; second < 3; second++) {
            // The touch is marked before second 1's data, which is why the event list read back is
            // {1}.
            if (second == 1) {
                control.touchEvent();
            }
            // Seconds 0, 1 and 2 get 200, 201 and 202 samples, so each second can be told apart by
            // its count.
            for (int i = 0; i < 200 + second; i++) {
                ecg.addEcgData(new short[]{(short) second});
            }
            // The counts of 201 and 202 read back show that getPackage hands over only the samples
            // added since the previous call.
            control.addBytes(0, ecg.getPackage());
            // Each flush closes one indexed second, so three rounds give a duration of 3 and a
            // reader size of 3.
            control.flush();
        }
        control.close();

        assertEquals(3, record.duration);
        // A record this short stays in one file.
        assertEquals(1, record.items.size());
        Reader reader = new Reader();
        reader.open(mainFiles()[0].getPath());
        assertEquals(3, reader.getSize());
        assertArrayEquals(new short[]{1}, reader.getEvent());
        assertEquals(201, countSamples(reader.readSecond((short) 1)));
        assertEquals(202, countSamples(reader.readSecond((short) 2)));
    }

    @Test
    public void recordFromTheRingIsSplitIntoHourFiles() throws Exception {
        Collector.setShareCollector(new Collector(EcgConstant.ECG_TYPE.ECG_1, 100, 200,
                EcgConstant.BTA_DATA_TYPE.BAT, 8, 256, DeviceType.DEVICE_TYPE.A04));
        DataWriter writer = new DataWriter();
        FileThread fileThread = new FileThread();
        final FileRecord[] finished = new FileRecord[1];
        fileThread.setInsertRecordCallback(new RecordUpdateListener() {
            public void UpdateSeconds(long rdId, int seconds) {
            }

            public void FileStart(FileInfo fi) {
            }

            public void FileFinished(FileInfo fi, FileRecord record) {
            }

            // Part files are named part0, part1 and so on, which gives part0_main.MED and
            // part1_main.MED below.
            public String nameFile(long rdId, int num) {
                return "part" + num;
            }

            public void RecordStart(FileRecord record) {
            }

            public void RecordError(Exception e) {
                // Any recording error is rethrown as an AssertionError.
                throw new AssertionError(e);
            }

            public void RecordFinished(FileRecord record) {
                finished[0] = record;
            }
        });
        final CountDownLatch done = new CountDownLatch(1);
        fileThread.setFinishCallBack(new BufferReadThread.FinishCallBack() {
            @Override
            public void finished() {
                done.countDown();
            }
        });
        // FileThread has to be given the writer's ring before it starts.
        fileThread.setReadAble(writer.getReadAble());
        fileThread.start();
        writer.startRecord(7, folder.getRoot().getPath());
        // 0.8 s go to filling the baseline windows, then one hour and 5 s are stored
        int total = 80 + 3605 * 100;
        for (int i = 0; i < total; i++) {
            writer.addEcgData(new short[]{(short) (i % 100)});
            // At every 20000th sample and after the last one, the loop polls every 10 ms, for at
            // most 5 s, until FileThread has reached the newest package number. If it has not
            // caught up by then, writing simply goes on.
            if (i % 20000 == 0 || i == total - 1) {
                long target = writer.getReadAble().getLastPackageGroupNum().lastPackageNum;
                for (int wait = 0; wait < 500 && fileThread.lastPackage.lastPackageNum < target; wait++) {
                    Thread.sleep(10);
                }
            }
        }
        writer.stopRecord();
        fileThread.stop();
        // The latch is counted down by the finish callback, and the test waits up to 10 s for it.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(3605, finished[0].duration);
        // 3605 seconds split into two parts: one full hour and a 5-second remainder.
        assertEquals(2, finished[0].items.size());
        Reader first = new Reader();
        first.open(new File(folder.getRoot(), "part0_main.MED").getPath());
        Reader second = new Reader();
        second.open(new File(folder.getRoot(), "part1_main.MED").getPath());
        // The second part's header time is exactly one hour after the first part's.
        assertEquals(3600 * 1000L, second.getmHeader().recordTime - first.getmHeader().recordTime);
        // the first sample came before the file-start record; the hour ends 99 samples into its
        // last second, whose index slot is the 3600th, so 3599 seconds are counted
        assertEquals(3599, first.getSize());
        // Of the 360500 stored samples, one went in before the file start, 359999 are in the first
        // part and 500 in the second, which accounts for all of them.
        assertEquals(3600 * 100 - 1, countSamples(first.readAll()));
        // Second 0 already holds a full 100 samples.
        assertEquals(100, countSamples(first.readSecond((short) 0)));
        assertEquals(5, second.getSize());
        assertEquals(500, countSamples(second.readAll()));
        // Each of the two parts has its own trend file.
        assertEquals(2, Arrays.asList(folder.getRoot().list()).stream().filter(n -> n.endsWith("_trend.MED")).count());
    }
}
