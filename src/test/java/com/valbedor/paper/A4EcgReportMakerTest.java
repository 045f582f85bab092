package com.valbedor.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import com.valbedor.paper.layout.EcgReportConstant.ECG_REPORT_TYPE;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class A4EcgReportMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 200 Hz, baseline 2048, a one-sample 1 mV spike (273 bits at 3.66 uV/bit) at sample 100 of each second. */
    static short[] lead(int seconds) {
        short[] d = new short[seconds * 200];
        for (int i = 0; i < d.length; i++) {
            int k = i % 200;
            d[i] = (short) (2048 + (k == 100 ? 273 : 0));
        }
        return d;
    }

    static EcgBitValue bitValue() {
        EcgBitValue bv = new EcgBitValue();
        bv.set(3, 4096, 200, 200);
        return bv;
    }

    static boolean dark(int c) {
        return Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64;
    }

    /** Share of rows from y0Mm to y1Mm with a black pixel within 2 px of column xMm (150 dpi). */
    static float traceShare(Bitmap b, float xMm, float y0Mm, float y1Mm) {
        float dpmm = 150 / 25.4f;
        int x = Math.round(xMm * dpmm), hit = 0, rows = 0;
        for (int y = Math.round(y0Mm * dpmm); y <= Math.round(y1Mm * dpmm); y++, rows++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (dark(b.getPixel(x + dx, y))) {
                    hit++;
                    break;
                }
            }
        }
        return hit / (float) rows;
    }

    @Test
    public void a4ReportWritesPngAndJpegWithGridAndTraces() throws Exception {
        short[][] data = new short[7][];
        for (int i = 0; i < 7; i++) data[i] = lead(10);
        String png = new File(tmp.getRoot(), "report.png").getPath();
        String jpg = new File(tmp.getRoot(), "report.jpg").getPath();

        assertTrue(A4EcgReportMaker.createReport(png, ECG_REPORT_TYPE.ECG_3, data, bitValue(), 10, 25, null));
        assertTrue(A4EcgReportMaker.createReport(jpg, ECG_REPORT_TYPE.ECG_3, data, bitValue(), 10, 25, null));
        assertEquals(0x89, head(png));
        assertEquals(0xFF, head(jpg));

        // A4 landscape (297 x 210 mm) at 150 dpi
        Bitmap b = decode(png);
        assertEquals(1754, b.getWidth(), 1);
        assertEquals(1240, b.getHeight(), 1);
        // lead 3 (aVR) sits at 40 + 3 * 24 mm; at 10 mm/mV and 25 mm/s its first spike peaks
        // 10 mm up at 27 + 101 * 0.125 mm (sample i is drawn i + 1 steps right of the wave start)
        assertTrue(traceShare(b, 39.625f, 103, 111) > 0.8f);
        // between spikes the trace is flat: no vertical run of black there
        assertTrue(traceShare(b, 45f, 103, 111) < 0.4f);
        // major grid lines (gray, 0x88 before RGB_565 rounding) cover the page
        int gray = 0;
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x++)
                if (Math.abs(Color.red(b.getPixel(x, y)) - 0x88) < 12) gray++;
        assertTrue("gray grid pixels " + gray, gray > 5000);
        assertEquals(1754, decode(jpg).getWidth(), 1);
    }

    /** The eight-lead report (I to V1 and V5) places its leads 17 mm apart from 20 mm down. */
    @Test
    public void eightLeadReportDrawsEachLead() throws Exception {
        short[][] data = new short[8][];
        for (int i = 0; i < 8; i++) data[i] = lead(10);
        String png = new File(tmp.getRoot(), "report8.png").getPath();

        assertTrue(A4EcgReportMaker.createReport(png, ECG_REPORT_TYPE.ECG_4, data, bitValue(), 10, 25, null));
        // lead 7 (V5) at 20 + 7 * 17 mm: its first spike, as in the 7-lead report
        assertTrue(traceShare(decode(png), 39.625f, 130, 138) > 0.8f);
    }

    @Test
    public void customReportDrawsGivenElements() throws Exception {
        List<Element> elements = new ArrayList<Element>();
        elements.add(ElementFactory.makeFillBackgroundElement(new RectF(10, 10, 140, 90)));
        elements.add(ElementFactory.makeEcgLeadElement("II", lead(4), 0, 50));
        String png = new File(tmp.getRoot(), "custom.png").getPath();

        assertTrue(CustomEcgReportMaker.createReport(png, elements, bitValue(), 10, 25, 150, false, 100, 150));
        Bitmap b = decode(png);
        // orientation 1 swaps the given 100 x 150 mm to 150 x 100 mm
        assertEquals(Math.round(150 * 150 / 25.4f), b.getWidth(), 1);
        assertTrue(traceShare(b, 39.625f, 41, 49) > 0.8f);
    }

    /** decodeFile needs java.io opened to Robolectric on this JDK; decoding the bytes does not. */
    static Bitmap decode(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static int head(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        int b = in.read();
        in.close();
        return b;
    }
}
