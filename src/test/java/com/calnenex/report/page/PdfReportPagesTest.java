package com.calnenex.report.page;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.calnenex.print.ReportPrintAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PdfReportPagesTest {

    /**
     * PdfDocument has no native side under Robolectric (its document handle is 0, so startPage
     * throws "document is closed"): no PDF bytes can be written here. What PdfReport lays out
     * before it reaches PdfDocument is tested: the A4 frame and the cutting of a lead group into
     * page rows.
     */
    @Test
    public void pdfReportCutsLeadGroupIntoPagesOfRows() {
        A4BackgroundLayoutVertical layout = new A4BackgroundLayoutVertical();
        ReportPrintAttributes landscape = new ReportPrintAttributes();
        landscape.widthMm = 297;
        landscape.heightMm = 210;
        layout.setReportPrintAttributes(landscape);
        // turned portrait; 5 mm margins, 8 mm header above the grid, 8 mm footer below the frame
        assertEquals(new RectF(5, 13, 205, 284), layout.getSmallRect());
        assertEquals(new RectF(5, 5, 205, 284), layout.getBigRect());

        // 3 leads of 60 s at 500 Hz; rows of (200 - 10) mm / 25 mm/s = 7.6 s = 3800 samples;
        // 271 mm / 20 mm = 13 lead places = 4 groups of 3 leads a page
        EcgLeadGroup group = new EcgLeadGroup();
        group.set(1000000L, 500, 0, 2048);
        for (int i = 0; i < 3; i++) {
            EcgLeadData lead = new EcgLeadData();
            lead.setTag("L" + i);
            lead.setData(new short[30000]);
            group.addEcgLeadData(lead);
        }
        RectF small = layout.getSmallRect();
        ArrayList<EcgPage> pages = new EcgPageCuter().buildPagesByHeight(72, small.width() - 10, small.height(), 20, 10, 25, group);

        assertEquals(2, pages.size());
        assertEquals(4, pages.get(0).copyData().size());
        EcgLeadGroup last = pages.get(1).copyData().get(3);
        assertEquals(1000000L + 7 * 7600, last.startTimeMsUTC);
        assertEquals(3, last.copyData().size());
        assertEquals("L2", last.copyData().get(2).getTag());
        assertEquals(30000 - 7 * 3800, last.copyData().get(2).getData().length);
    }
}
