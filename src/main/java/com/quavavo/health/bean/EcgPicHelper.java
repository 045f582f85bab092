package com.quavavo.health.bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a single-lead record on ECG paper: 25 mm/s, 10 mm/mV, samples in 0.001 mV, 10 s per row
 * under each other, on a 1 mm grid with a bolder line every 5 mm.
 */
public class EcgPicHelper {
    private static final float SPEED_MM_S = 25f;
    private static final float GAIN_MM_MV = 10f;
    private static final float UV_PER_MV = 1000f;
    private static final int ROW_SECONDS = 10;
    private static final float ROW_HEIGHT_MM = 30f;
    private static final float MARGIN_MM = 5f;

    /**
     * Sample rate of the data passed to drawEcgBitmap; it must be set before drawing.
     */
    public int ecgSampleHz;
    private final float pxPerMm;

    /**
     * @param dpi dots per inch of the picture, e.g. 150 gives about 5.9 pixels per mm
     */
    public EcgPicHelper(int dpi) {
        pxPerMm = dpi / 25.4f;
    }

    /**
     * Each row is centred on its own mean, and a wave that leaves its row is cut at the row's
     * edge. An empty wave gives one empty row.
     */
    public Bitmap drawEcgBitmap(int[] wave) {
        int rowSamples = ROW_SECONDS * ecgSampleHz;
        int rows = Math.max(1, (wave.length + rowSamples - 1) / rowSamples);
        float rowWidthMm = ROW_SECONDS * SPEED_MM_S;
        int width = Math.round((rowWidthMm + 2 * MARGIN_MM) * pxPerMm);
        int height = Math.round((rows * ROW_HEIGHT_MM + 2 * MARGIN_MM) * pxPerMm);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        float left = MARGIN_MM * pxPerMm;
        float top = MARGIN_MM * pxPerMm;
        float right = left + rowWidthMm * pxPerMm;
        float bottom = top + rows * ROW_HEIGHT_MM * pxPerMm;
        drawGrid(canvas, left, top, right, bottom);

        Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setColor(Color.BLACK);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(Math.max(1f, pxPerMm / 4));
        float pxPerSample = SPEED_MM_S * pxPerMm / ecgSampleHz;
        float pxPerUv = GAIN_MM_MV * pxPerMm / UV_PER_MV;
        float rowHeight = ROW_HEIGHT_MM * pxPerMm;
        for (int row = 0; row < rows; row++) {
            int from = row * rowSamples;
            int to = Math.min(wave.length, from + rowSamples);
            if (from >= to) {
                break;
            }
            long sum = 0;
            for (int i = from; i < to; i++) {
                sum += wave[i];
            }
            float mean = (float) sum / (to - from);
            float rowTop = top + row * rowHeight;
            float baseline = rowTop + rowHeight / 2;
            Path path = new Path();
            for (int i = from; i < to; i++) {
                float x = left + (i - from) * pxPerSample;
                float y = baseline - (wave[i] - mean) * pxPerUv;
                if (i == from) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.save();
            canvas.clipRect(left, rowTop, right, rowTop + rowHeight);
            canvas.drawPath(path, wavePaint);
            canvas.restore();
        }
        return bitmap;
    }

    private void drawGrid(Canvas canvas, float left, float top, float right, float bottom) {
        Paint thin = new Paint();
        thin.setColor(0xFFF8C8C8);
        thin.setStrokeWidth(1f);
        Paint bold = new Paint();
        bold.setColor(0xFFE88080);
        bold.setStrokeWidth(Math.max(1f, pxPerMm / 5));
        int columns = Math.round((right - left) / pxPerMm);
        for (int i = 0; i <= columns; i++) {
            float x = left + i * pxPerMm;
            canvas.drawLine(x, top, x, bottom, i % 5 == 0 ? bold : thin);
        }
        int lines = Math.round((bottom - top) / pxPerMm);
        for (int i = 0; i <= lines; i++) {
            float y = top + i * pxPerMm;
            canvas.drawLine(left, y, right, y, i % 5 == 0 ? bold : thin);
        }
    }

    /**
     * Writes the bitmap as a PNG at that path, replacing any file there.
     */
    public void saveBitmapWithPng(String path, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("png not written: " + path);
            }
        } finally {
            out.close();
        }
    }
}
