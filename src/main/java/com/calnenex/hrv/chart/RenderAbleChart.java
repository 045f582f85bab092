/*
 * Single-method contract each chart implements to draw itself onto a given canvas.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;

public interface RenderAbleChart {

    void render(Canvas canvas);

}
