package com.calnenex.print;

import android.annotation.TargetApi;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Builder;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;

/**
 * 模拟android 属性。
 */
public class ReportPrintAttributes {
    /**
     * The defaults are A4 (210×297 mm) at 72 dpi, the PDF point size, with 5 mm minimum margins.
     */
    public final static float MM_PER_INCH = 25.4f;
    public final static int PDF_DPI = 72;
    public int horizontalDpi = PDF_DPI;
    public int verticalDpi = PDF_DPI;
    public int widthMm = 210;
    public int heightMm = 297;
    public float marginLeftMinMm = 5;
    public float marginRightMinMm = 5;
    public float marginTopMinMm = 5;
    public float marginBottomMinMm = 5;

    @Override
    public String toString() {
        String str = "ReportPrintAttributes:{";
        str += "horizontalDpi:" + horizontalDpi + ",";
        str += "verticalDpi:" + verticalDpi + ",";
        str += "widthMm:" + widthMm + ",";
        str += "heightMm:" + heightMm + ",";
        str += "marginLeftMinMm:" + marginLeftMinMm + ",";
        str += "marginRightMinMm:" + marginRightMinMm + ",";
        str += "marginTopMinMm:" + marginTopMinMm + ",";
        str += "marginBottomMinMm:" + marginBottomMinMm + "}";
        return str;
    }

    /**
     * Android margins are in thousandths of an inch, and the cast truncates. 5 mm → 196.85 → 196
     * mils.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Margins getMargins() {
        float l = mm2MilsInch(marginLeftMinMm);
        float t = mm2MilsInch(marginTopMinMm);
        float r = mm2MilsInch(marginRightMinMm);
        float b = mm2MilsInch(marginBottomMinMm);

        return new Margins((int) l, (int) t, (int) r, (int) b);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setMargins(Margins margins) {

        // Reverse conversion, kept as float. 196 mils → 4.978 mm, so a round trip through
        // getMargins drifts slightly.
        marginLeftMinMm = milsInch2Mm(margins.getLeftMils());
        marginRightMinMm = milsInch2Mm(margins.getRightMils());
        marginTopMinMm = milsInch2Mm(margins.getTopMils());
        marginBottomMinMm = milsInch2Mm(margins.getBottomMils());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setPrintAttributes(PrintAttributes attributes) {
        MediaSize mediaSize = attributes.getMediaSize();
        // The int cast truncates. A4 8268 × 11693 mils → 210.007 × 297.002 → 210 × 297 mm.
        widthMm = (int) (milsInch2Mm(mediaSize.getWidthMils()) );
        heightMm = (int) (milsInch2Mm(mediaSize.getHeightMils()));

        setMargins(attributes.getMinMargins());

        Resolution resultion = attributes.getResolution();
        verticalDpi = resultion.getVerticalDpi();
        horizontalDpi = resultion.getHorizontalDpi();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public PrintAttributes buildPrintAttributes() {
        PrintAttributes.Builder builder = new Builder();
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        builder.setResolution(new Resolution("PDF", "PDF", horizontalDpi, verticalDpi));
        // The built attributes always ask for zero minimum margins; the margin fields are not
        // passed on.
        builder.setMinMargins(new Margins(0, 0, 0, 0));
        // The media id carries the size, e.g. "size:210*297mm". 210 mm → 8267.7 → 8267 mils after
        // the cast.
        builder.setMediaSize(new MediaSize("size:" + widthMm + "*" + heightMm + "mm", "label", (int) mm2MilsInch(widthMm), (int) mm2MilsInch(heightMm)));
        return builder.build();
    }

    /**
     * 纵向为true
     */
    public boolean iPortrait() {
        // A square page counts as portrait.
        return heightMm >= widthMm;
    }

    private float milsInch2Mm(float m) {
        float r = m / 1000 * MM_PER_INCH;
        return r;
    }

    private float mm2MilsInch(float m) {
        float r = m / MM_PER_INCH * 1000;
        return r;
    }
}
