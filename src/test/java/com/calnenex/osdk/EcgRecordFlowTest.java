package com.calnenex.osdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.sdkUtils.EcgSdkHelper;
import com.calnenex.osdk.util.DateUtil;
import com.calnenex.osdk.util.SdkPreference;
import com.quavavo.health.StandInServer;
import com.valbedor.file.EcgTempAccFileWriter;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.PackageId;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records from the demo device through the SDK's public facade, as the app does, and checks what a
 * recording leaves: MED files, the database row, the zip (with the record's xml and MED data) that
 * RecordUploadTask uploads to the stand-in server (osdk.server), its MD5, the uploaded status, the
 * RecordUploadComplete broadcast and the record callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgRecordFlowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public StandInServer cloud = new StandInServer();

    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final AtomicInteger ecgPackages = new AtomicInteger();
    private final List<Integer> heartRates = new CopyOnWriteArrayList<Integer>();

    /** Logged out, so that the records of later tests in this JVM stay on the phone. */
    @After
    public void tearDown() {
        EcgOpenApiHelper.getInstance().close();
        EcgOpenApiHelper.getInstance().loginOut();
    }

    @Test
    public void demoRecordingIsStoredZippedAndUploaded() throws Exception {
        EcgOpenApiHelper helper = OsdkTestEnv.initOsdk();
        final List<String> uploaded = new CopyOnWriteArrayList<String>();
        helper.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploaded.add(intent.getStringExtra("fileUniqueId"));
            }
        }, new IntentFilter(RecordUploadTask.RECORD_UPLOAD_COMPLETE_ACTION));

        login(helper);

        helper.setConnectCallback(new EcgOpenApiCallback.ConnectCallback() {
            @Override
            public void deviceSocketConnect(int sampleRate) {
                events.add("connected " + sampleRate);
            }

            @Override
            public void deviceSocketDisconnect(ConnectErr resultErr) {
                events.add("disconnected " + resultErr.getMsg());
            }
        });
        helper.setRecordCallback(new RecordEvents());

        // The demo device replays a MED file; its SN carries a prefix the SDK accepts.
        EcgSdkHelper.getSdkHelper().setDevice(500000);
        EcgSdkHelper.getSdkHelper().setDemoByteArray("demo", demoMed());
        waitFor("connect and data", new Condition() {
            public boolean met() {
                return helper().isDeviceConnected() && EcgSdkHelper.isEcgDataRunning();
            }
        }, 15000);

        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        waitFor("record start", new Condition() {
            public boolean met() {
                return helper().isRunningRecord() && startOf("recordStart") != null;
            }
        }, 10000);
        StandInServer.idleFor(6500);
        assertTrue(helper.stopRecord());

        waitFor("statistics and upload", new Condition() {
            public boolean met() {
                return startOf("recordStatistics") != null && !uploaded.isEmpty();
            }
        }, 30000);

        Record record = latestRecord();
        String recordId = startOf("recordStart").substring("recordStart ".length());
        assertEquals(record.id, recordId);
        assertTrue(events.contains("recordEnd " + recordId));
        assertTrue(startOf("recordStatistics").startsWith("recordStatistics " + recordId));
        assertTrue("ecg packages", ecgPackages.get() > 0);
        assertTrue("heart rate", !heartRates.isEmpty());

        // MED files of the record
        File dir = new File(EcgOpenApi.getRootDir(), record.createRecordTime);
        assertEquals(1, record.recordItems.size());
        String name = record.recordItems.get(0).fileName;
        assertTrue(new File(dir, name + "_main.MED").length() > 0);
        assertTrue(new File(dir, name + "_trend.MED").length() > 0);
        assertTrue(Integer.parseInt(record.duration) >= 5);

        // Uploaded: marked 41 in the database, announced by broadcast, kept by the server
        assertEquals(41, record.dataFileStatus);
        assertEquals(Arrays.asList(record.fileUniqueId), uploaded);
        List<Path> kept;
        try (Stream<Path> files = Files.walk(cloud.server.dataDir().resolve("sdk/upload"))) {
            kept = files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).getFileName().toString().startsWith(record.fileUniqueId));
        // the zip: its MD5 is stored in the row; it holds the xml and the main MED
        byte[] zip = Files.readAllBytes(kept.get(0));
        assertEquals(md5(zip), record.md5);
        List<String> entries = new ArrayList<String>();
        String xml = null;
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            String entryName = new File(entry.getName()).getName();
            entries.add(entryName);
            byte[] content = readAll(zin);
            if (entryName.endsWith(".xml")) {
                xml = new String(content, "UTF-8");
            } else {
                assertArrayEquals(readAll(new FileInputStream(new File(dir, entryName))), content);
            }
        }
        List<String> expected = new ArrayList<String>(Arrays.asList(record.createRecordTime + ".xml", name + "_main.MED"));
        Collections.sort(expected);
        Collections.sort(entries);
        assertEquals(expected, entries);
        assertTrue(xml.contains("fileUniqueId=\"" + record.fileUniqueId + "\""));
        assertTrue(xml.contains("<fileName>" + name + "</fileName>"));
        // the zip and xml are working copies and are gone after the upload
        assertTrue(!new File(dir, record.createRecordTime + ".zip").exists());
    }

    /**
     * A record cut off 13 s into collection (status 11, its MED files left as written, beats at
     * 81 bpm) is repaired by the start-up check and goes up with its heart rate read back.
     */
    @Test
    public void cutOffRecordIsRepairedWithItsStatisticsAndUploaded() throws Exception {
        login(OsdkTestEnv.initOsdk());
        Record record = new Record();
        record.uid = SdkPreference.getInstance().getLoginUserId();
        record.deviceId = "B09180600001";
        record.dataFileStatus = 11;
        record.createRecordTime = DateUtil.formatShowLocalTime("" + (System.currentTimeMillis() - 13000), 1);
        record.fileUniqueId = UUID.randomUUID().toString();
        DBApi.getInstance().insertRecord(record, false);
        RecordItem item = new RecordItem();
        item.recordId = record.id;
        item.fileName = "cut";
        item.fileTime = record.createRecordTime;
        DBApi.getInstance().insertRecordItem(item);

        File dir = new File(EcgOpenApi.getRootDir(), record.createRecordTime);
        dir.mkdirs();
        EcgTempAccFileWriter writer = new EcgTempAccFileWriter();
        writer.createRecord(dir.getPath() + "/", "cut", 1L, record.deviceId.getBytes("US-ASCII"), PackageId.PACKAGE_ID_ECG_1);
        for (int i = 0; i < 13 * 500; i++) {
            writer.addEcgData(new short[]{2048});
            if (i % 370 == 369) {
                EcgAnalysisResultFileData beat = new EcgAnalysisResultFileData();
                beat.rPositionPoint = i;
                beat.rr = 740;
                beat.heartRate = 81;
                beat.rType = 1;
                writer.addEcgAnalysisResultData(beat);
            }
            if (i % 500 == 499) {
                writer.oneSecond();
            }
        }
        writer.close();

        RecordUploadTask.getInstance().checkNoUploadRecord();
        waitFor("repair and upload", new Condition() {
            public boolean met() {
                return DBApi.getInstance().getRecord(record.fileUniqueId).dataFileStatus == 41;
            }
        }, 45000);
        assertEquals(81, Integer.parseInt(DBApi.getInstance().getRecord(record.fileUniqueId).averageHeartRate), 1);
    }

    private void login(EcgOpenApiHelper helper) throws InterruptedException {
        helper.login("sdkdoctor", "123456", new EcgOpenApiCallback.LoginCallback() {
            @Override
            public void loginOk() {
                events.add("loginOk");
            }

            @Override
            public void loginFailed(LoginErr resultErr) {
                events.add("loginFailed " + resultErr.getCode());
            }
        });
        waitFor("login", new Condition() {
            public boolean met() {
                return events.contains("loginOk");
            }
        }, 10000);
    }

    private EcgOpenApiHelper helper() {
        return EcgOpenApiHelper.getInstance();
    }

    private Record latestRecord() {
        return DBApi.getInstance().getAllRecord().get(0);
    }

    private String startOf(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        return null;
    }

    private class RecordEvents implements EcgOpenApiCallback.RecordCallback {
        @Override
        public void heartRate(int heartRate) {
            heartRates.add(heartRate);
        }

        @Override
        public void recordStart(String path) {
            events.add("recordStart " + path);
        }

        @Override
        public void recordEnd(String path) {
            events.add("recordEnd " + path);
        }

        @Override
        public void ecg(int[] data) {
            ecgPackages.incrementAndGet();
        }

        @Override
        public void startFailed(CollectErr resultErr) {
            events.add("startFailed " + resultErr.getCode());
        }

        @Override
        public void RR(int value) {
        }

        @Override
        public void leadOff(boolean isLeadOff) {
        }

        @Override
        public void battery(int power) {
        }

        @Override
        public void addAccelerate(short xAccelerate, short yAccelerate, short zAccelerate) {
        }

        @Override
        public void addAccelerateVector(float data) {
        }

        @Override
        public void recordStatistics(String reportPath, int hrMax, int[] hrMin, int[] hrAvg, int count) {
            events.add("recordStatistics " + reportPath + " " + hrMax);
        }

        @Override
        public void recordTime(int time) {
        }
    }

    /** Ten seconds of one-lead 500 Hz ECG at 75 bpm (baseline 2048, R waves every 0.8 s). */
    private byte[] demoMed() throws Exception {
        File dir = tmp.newFolder("demo");
        EcgTempAccFileWriter writer = new EcgTempAccFileWriter();
        writer.createRecord(dir.getAbsolutePath() + "/", "demo", 0, "B09180600001".getBytes("US-ASCII"), (byte) 0);
        for (int sec = 0; sec < 10; sec++) {
            short[] samples = new short[500];
            for (int i = 0; i < 500; i++) {
                int t = (sec * 500 + i) % 400;
                int r = t < 10 ? t * 60 : (t < 20 ? (20 - t) * 60 : 0);
                samples[i] = (short) (2048 + r);
            }
            writer.addEcgData(samples);
            writer.oneSecond();
        }
        writer.close();
        return readAll(new FileInputStream(new File(dir, "demo_main.MED")));
    }

    private interface Condition {
        boolean met();
    }

    /** Lets the SDK's threads run and the main looper handle what they post, until cond holds. */
    private static void waitFor(String what, Condition cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
