/*
 * Writes synthetic one-lead ECG records into a temporary folder with the SDK's
 * EcgTempAccFileWriter. It then checks ReadRecord's beat analysis and that the Indicator,
 * DataSourceEcgBrowser and EcgImportRecordBrowser views draw from those records. write refills the
 * shared rr list with each written beat's interval and the reader's output is compared with it, so
 * rr describes the record written last. Native graphics mode makes drawn pixels real: countColor
 * checks the indicator's colour by region, and darkColumns finds the vertical strokes of R spikes
 * in a browser frame.
 */
package com.calnenex.osdk.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.ecgbrowser.DataSourceEcgBrowser;
import com.valbedor.common.Screen;
import com.valbedor.file.EcgTempAccFileReader;
import com.valbedor.file.EcgTempAccFileWriter;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EventData;
import com.valbedor.file.packages.PackageId;
import com.valbedor.param.ecg.EcgImportRecordBrowser;
import com.valbedor.param.ecg.RecordFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordBrowsingTest {

    /**
     * Record start in yyyyMMddHHmmss. It serves both as the record's folder name and as the time
     * ReadRecord must parse. NAME is the file stem that the writer extends into _main and other
     * files.
     */
    private static final String CREATE_TIME = "20240102030405";
    private static final String NAME = "03-04-05-test";
    private static final int SECONDS = 90;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /** RR (ms) of the written beats: 800 ms, with a premature beat (500) and its pause (1100) after 30 s. */
    private final List<Integer> rr = new ArrayList<Integer>();
    private Record record;

    /**
     * A 90 s one-lead record at 500 Hz written with the SDK's _main/_trend writer: a 1 mV spike
     * (273 bits over 2048) and a beat result at each R.
     */
    @Before
    public void writeRecord() throws Exception {
        record = write(CREATE_TIME, SECONDS);
        // Set before each test with the same 800 by 480 that the browsers are later laid out at.
        Screen.getShareScreen().setScreen(800, 480, 160, 160);
    }

    /**
     * Writes 500 samples per second and calls oneSecond after each second, plus once before the
     * first. A record of n seconds therefore holds n*500 samples.
     */
    private Record write(String createTime, int seconds) throws Exception {
        rr.clear();
        File dir = new File(tmp.getRoot(), createTime);
        assertTrue(dir.mkdirs());
        EcgTempAccFileWriter writer = new EcgTempAccFileWriter();
        writer.createRecord(dir.getPath() + "/", NAME, 1L, "A07130601001".getBytes(), PackageId.PACKAGE_ID_ECG_1);
        writer.oneSecond(); // index of second 0
        // The first R is at sample 400, which is 0.8 s at 500 Hz.
        int nextR = 400;
        for (int s = 0; s < seconds; s++) {
            for (int i = s * 500; i < (s + 1) * 500; i++) {
                // A beat is a single sample 273 above the 2048 baseline; every other sample is
                // baseline.
                boolean beat = i == nextR;
                writer.addEcgData(new short[]{(short) (beat ? 2048 + 273 : 2048)});
                if (beat) {
                    // The beat's RR and rate are stored together: 60000/800 = 75 bpm, 60000/500 =
                    // 120 and 60000/1100 = 54.
                    int interval = interval(rr.size());
                    rr.add(interval);
                    EcgAnalysisResultFileData data = new EcgAnalysisResultFileData();
                    data.rPositionPoint = i;
                    data.rr = (short) interval;
                    data.heartRate = (short) (60000 / interval);
                    data.rType = 1;
                    // the analyser's rhythm flag on the premature beat
                    data.rhythm = (short) (interval == 500 ? 15 : 0);
                    writer.addEcgAnalysisResultData(data);
                    // One sample is 2 ms at 500 Hz, so the next R is placed RR/2 samples later.
                    // Beat k sits at 400 + 400k up to beat 36 (sample 14800); beat 37 follows 250
                    // samples later at 15050, and beat 38 550 later at 15600.
                    nextR += interval(rr.size()) / 2;
                }
            }
            writer.oneSecond();
        }
        writer.close();

        // Only start time, duration and one item are set; the item's fileName points at the files
        // under root/createTime.
        Record record = new Record();
        record.createRecordTime = createTime;
        record.duration = "" + seconds;
        RecordItem item = new RecordItem();
        item.fileName = NAME;
        item.fileTime = createTime;
        record.recordItems = new ArrayList<RecordItem>();
        record.recordItems.add(item);
        return record;
    }

    /** RR (ms) ending beat k. */
    private static int interval(int k) {
        return k == 37 ? 500 : k == 38 ? 1100 : 800;
    }

    @Test
    public void readRecordReadsBeatsByMinuteFromTrendFile() throws Exception {
        ReadRecord reader = new ReadRecord(record, tmp.getRoot().getPath() + "/");

        assertEquals(rr, reader.getInterphase());
        assertEquals(500, reader.getSamplePoint());
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(CREATE_TIME).getTime(), reader.getStartTime());
        // 5-beat moving rates: 75 bpm, 81 with the premature beat alone in the window, 69 with the pause
        List<Integer> rates = reader.getEcgAnalysisiResultList();
        assertTrue(rates.contains(81) && rates.contains(69));
        assertEquals(75, reader.getAverageRate());
        // the stored rhythm 15 of one beat sets the record's rhythm type (compareRhythm)
        assertEquals(ReadRecord.result_level_02, reader.getRhythmType());
    }

    /** A 10-minute record (RECORD_MODE_600) is read by minute's beat counts: its rate is the beats', not ten times it. */
    @Test
    public void tenMinuteRecordGetsTheRateOfItsBeats() throws Exception {
        // The second record goes into its own folder and resets rr; the expected 75 is 60000/800.
        ReadRecord reader = new ReadRecord(write("20240102040000", 600), tmp.getRoot().getPath() + "/");

        assertEquals(75, reader.getAverageRate());
    }

    @Test
    public void viewsOpenOnTheRecordAndDraw() throws Exception {
        // RR indicator fed up to the pause: (1100 - 500) / 500 = 120 % is full scale, pointer right
        Indicator indicator = new Indicator(context);
        // Feeds beats 0 to 38, ending on the pause, so the last two intervals the indicator sees
        // are 500 and then 1100.
        for (int i = 0; i <= 38; i++) indicator.addRr(rr.get(i));
        Bitmap dial = draw(indicator, 300, 200);
        // More than 100 pixels of 0xFF1565C0 in x 150 to 300 of the 300-pixel dial, and none in x
        // 0 to 130, puts the pointer on the right.
        assertTrue(countColor(dial, 150, 300, 0xFF1565C0) > 100);
        assertEquals(0, countColor(dial, 0, 130, 0xFF1565C0));

        // stored-data browser over the record's ECG samples, in uV
        final short[] ecg = readEcg(new File(tmp.getRoot(), CREATE_TIME + "/" + NAME + "_main.MED").getPath());
        assertEquals(SECONDS * 500, ecg.length);
        DataSourceEcgBrowser browser = new DataSourceEcgBrowser(context);
        browser.setSample(500);
        browser.setDataSourceReader(new DataSourceEcgBrowser.DataSourceReader() {
            public long getPackageNum() { return ecg.length; }
            public ArrayList<int[]> read(long start, int pkgNum) {
                ArrayList<int[]> list = new ArrayList<int[]>();
                // Converts each raw sample to uV around the 2048 baseline: the spike sample 2321
                // gives 273 * 1000 / 273 = 1000 uV, that is 1 mV.
                for (int i = 0; i < pkgNum; i++) list.add(new int[]{(ecg[(int) start + i] - 2048) * 1000 / 273});
                return list;
            }
            public long getDataStartTime() { return 0; }
            public int getSample() { return 500; }
            public void updateIndex(int index) { }
        });
        browser.setOffsetTimeTo(30);
        layout(browser, 800, 480);
        // frames are prepared on the render thread the surface starts
        browser.surfaceCreated(browser.getHolder());
        Bitmap frame = null;
        // Polls up to 40 times, 50 ms apart (2 s in all), until a non-null frame shows traced
        // spikes. The surface is destroyed before the assertion.
        for (int i = 0; i < 40 && (frame == null || darkColumns(frame) == 0); i++) {
            Thread.sleep(50);
            // a snapshot taken while the render thread rebuilds its buffers comes back null
            frame = browser.getDrawingEcgImage();
        }
        browser.surfaceDestroyed(browser.getHolder());
        // A horizontal baseline forms no vertical run of 12, so more than 3 dark columns means R
        // spikes were drawn.
        assertTrue(darkColumns(frame) > 3);

        // import-record browser: it opens a record's _event.MED, here a copy of the main file
        java.nio.file.Files.copy(new File(tmp.getRoot(), CREATE_TIME + "/" + NAME + "_main.MED").toPath(),
                new File(tmp.getRoot(), CREATE_TIME + "/" + NAME + "_event.MED").toPath());
        EcgImportRecordBrowser importBrowser = new EcgImportRecordBrowser(context, null);
        importBrowser.initEcgBrowser(new RecordFiles(tmp.getRoot().getPath() + "/", CREATE_TIME, CREATE_TIME, new String[]{NAME}, SECONDS), 0, null);
        layout(importBrowser, 800, 480);
        assertTrue(darkColumns(importBrowser.getDrawingEcgImage()) > 3);
    }

    private static short[] readEcg(String path) throws Exception {
        final ArrayList<Short> samples = new ArrayList<Short>();
        // Keeps only the first lead of each ECG array and ignores every other kind of data.
        EcgTempAccFileReader reader = new EcgTempAccFileReader() {
            public void addEcgData(short[] data) { samples.add(data[0]); }
            public void addAccData(short x, short y, short z) { }
            public void addAccAnalysisResult(int a, int b, int c, int d, int e) { }
            public void addTempData(short t) { }
            public void addEcgAnalysisResultData(EcgAnalysisResultFileData data) { }
            public void addEventData(EventData data) { }
        };
        reader.open(path);
        reader.readAll();
        reader.close();
        short[] out = new short[samples.size()];
        for (int i = 0; i < out.length; i++) out[i] = samples.get(i);
        return out;
    }

    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /**
     * Lays the view out at exactly w by h and draws it into a fresh ARGB bitmap, so getPixel
     * returns only what the view painted.
     */
    private static Bitmap draw(View view, int w, int h) {
        layout(view, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /**
     * Counts exact ARGB matches over columns x0 up to but not including x1, across every row.
     */
    private static int countColor(Bitmap b, int x0, int x1, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = x0; x < x1; x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    /** Columns with a vertical run of 12 or more near-black pixels: the traced R spikes. */
    private static int darkColumns(Bitmap b) {
        int columns = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            int run = 0, best = 0;
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                // Near-black means opaque (alpha above 200) with each channel under 80; any other
                // pixel resets the run.
                run = Color.alpha(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80 ? run + 1 : 0;
                best = Math.max(best, run);
            }
            // A column counts once, however many spikes cross it.
            if (best >= 12) columns++;
        }
        return columns;
    }
}

