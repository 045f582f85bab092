package com.calnenex.hrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.calnenex.hrv.HRVLib.HrvLibHelper;
import com.calnenex.hrv.chart.Page1Summary;
import com.calnenex.hrv.chart.Page2PsdChart;
import com.calnenex.hrv.chart.Page3TrendChart;
import com.calnenex.hrv.chart.Page4TrendChart;
import com.calnenex.hrv.chart.PageContainer;
import com.calnenex.hrv.lib.HrvMhealth365Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HrvReportTest {

    /**
     * RR (s) of a heart at 0.8 s modulated at 0.1 Hz (LF, amplitude 50 ms) and 0.25 Hz (HF, 20 ms),
     * with a 30 ms beat-to-beat alternation (above the HF band), for the given seconds.
     */
    static ArrayList<Double> rrSeries(double seconds) {
        ArrayList<Double> rr = new ArrayList<Double>();
        double t = 0;
        for (int k = 0; t < seconds; k++) {
            double r = 0.8 + 0.05 * Math.sin(2 * Math.PI * 0.1 * t) + 0.02 * Math.sin(2 * Math.PI * 0.25 * t) + (k % 2 == 0 ? 0.03 : -0.03);
            rr.add(r);
            t += r;
        }
        return rr;
    }

    /**
     * The report drops the first interval (it has no normal beat before it). SDNN is taken over
     * n or n - 1 by the two libraries, 0.1 ms apart here.
     */
    static void assertTimeDomain(ArrayList<Double> rr, HrvResult result) {
        int n = rr.size() - 1;
        double mean = 0, var = 0, sq = 0, nn50 = 0;
        for (int i = 1; i <= n; i++) mean += rr.get(i) * 1000 / n;
        for (int i = 1; i <= n; i++) var += Math.pow(rr.get(i) * 1000 - mean, 2) / n;
        for (int i = 2; i <= n; i++) {
            double d = (rr.get(i) - rr.get(i - 1)) * 1000;
            sq += d * d / (n - 1);
            if (Math.abs(d) > 50) nn50++;
        }
        assertEquals(mean, result.mean, 1e-6);
        assertEquals(Math.sqrt(var), result.sdnn, 0.1);
        assertEquals(Math.sqrt(sq), result.rmssd, 1e-6);
        assertEquals(100 * nn50 / (n - 1), result.pnn50, 1e-6);
        assertTrue(result.pnn50 > 10 && result.pnn50 < 90);
    }

    /**
     * The spectrum of the resampled series: its LF band holds the 0.1 Hz sine's variance
     * (50^2 / 2 ms^2) and its HF band the 0.25 Hz one's (20^2 / 2 ms^2), less what resampling
     * between beats smooths away (the libraries interpolate by spline and linearly).
     */
    static void assertFrequencyDomain(HrvResult result) {
        assertEquals(1250, result.lf, 250);
        assertEquals(200, result.hf, 60);
        assertTrue(result.vlf < 100);
        int peak = 0;
        for (int i = 0; i < result.power.length; i++) if (result.power[i] > result.power[peak]) peak = i;
        assertEquals(0.1, result.frequency[peak], 0.01);
    }

    static HrvLibInterface[] libraries() {
        return new HrvLibInterface[]{new HrvLibHelper(), new HrvMhealth365Helper()};
    }

    @Test
    public void shortTermReportFromBothLibraries() {
        ArrayList<Double> rr = rrSeries(300);
        for (HrvLibInterface lib : libraries()) {
            HrvShortTermReport report = new HrvShortTermReport("test", lib);
            report.inputAllRr(rr);

            assertTimeDomain(rr, report.summary.result);
            assertFrequencyDomain(report.summary.result);
            assertEquals(rr.size() - 1, report.summary.totalHeartBeat);
            assertEquals(75, report.summary.avgHeartRate);
        }
    }

    /** A recording with a single RR interval has no NN pair: both reports are made, empty. */
    @Test
    public void singleIntervalGivesEmptyReports() {
        ArrayList<Double> rr = new ArrayList<Double>();
        rr.add(0.8);
        for (HrvLibInterface lib : libraries()) {
            HrvShortTermReport shortReport = new HrvShortTermReport("test", lib);
            shortReport.inputAllRr(rr);
            assertTrue(shortReport.getNNlist().isEmpty());
            HrvLongTermReportV2 longReport = new HrvLongTermReportV2("test", lib);
            longReport.inputAllRr(rr);
            assertTrue(longReport.getNNlist().isEmpty());
            assertTrue(longReport.resultList.isEmpty());
        }
    }

    @Test
    public void longTermReportHasResultPerSegmentAndRendersPages() {
        for (HrvLibInterface lib : libraries()) {
            longTermReport(lib);
        }
    }

    /** A recording with a gap of several segment spans (the device off for minutes): no segment lies within the gap. */
    @Test
    public void gapOfSeveralSegmentsMakesNoSegmentsWithinIt() {
        ArrayList<Double> rr = rrSeries(610);
        double gapStart = 0;
        for (double r : rr) gapStart += r;
        rr.add(1000.0);
        rr.addAll(rrSeries(610));
        for (HrvLibInterface lib : libraries()) {
            HrvLongTermReportV2 report = new HrvLongTermReportV2("test", lib);
            report.inputAllRr(rr);

            assertTrue(report.resultList.size() >= 4);
            for (HrvResult segment : report.resultList) {
                assertFalse(lib.name() + " " + segment.startTimeSec, segment.startTimeSec >= gapStart && segment.endTimeSec <= gapStart + 1000);
            }
        }
    }

    private static void longTermReport(HrvLibInterface lib) {
        ArrayList<Double> rr = rrSeries(660);
        HrvLongTermReportV2 report = new HrvLongTermReportV2("test", lib);
        report.inputAllRr(rr);

        assertTimeDomain(rr, report.summary.result);
        // 300 s segments closed at 300 s and 600 s
        assertEquals(2, report.resultList.size());
        assertEquals(300, report.resultList.get(1).startTimeSec, 0);
        for (HrvResult segment : report.resultList) assertFrequencyDomain(segment);

        // the pages HrvReportPdfRender puts into the PDF, drawn at its 72 dpi
        float dpmm = HrvReportPdfRender.mm2dot(1);
        PageContainer[] pages = {new Page1Summary("t", "v", 210, 297, dpmm), new Page3TrendChart("t", "v", 210, 297, dpmm),
                new Page4TrendChart("t", "v", 210, 297, dpmm), new Page2PsdChart("t", "v", 210, 297, dpmm)};
        ((Page1Summary) pages[0]).setReport(report);
        ((Page3TrendChart) pages[1]).setReport(report);
        ((Page4TrendChart) pages[2]).setReport(report);
        ((Page2PsdChart) pages[3]).setReport(report);
        for (PageContainer page : pages) {
            Bitmap b = Bitmap.createBitmap(Math.round(210 * dpmm), Math.round(297 * dpmm), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(Color.WHITE);
            page.render(canvas);
            int dark = 0;
            for (int y = 0; y < b.getHeight(); y++)
                for (int x = 0; x < b.getWidth(); x++)
                    if (Color.red(b.getPixel(x, y)) < 128) dark++;
            assertTrue(lib.name() + " " + page.getClass().getSimpleName() + " " + dark, dark > 5000);
        }
    }
}
