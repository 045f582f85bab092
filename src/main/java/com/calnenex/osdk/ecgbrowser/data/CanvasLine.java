/*
 * Mutable holder for one segment's two end points in pixels, with fields read and written
 * directly.
 */
package com.calnenex.osdk.ecgbrowser.data;

/**
 * 一条要画在Canvas上的线段（像素坐标）
 */
public class CanvasLine {
    public float startX;
    public float startY;
    public float stopX;
    public float stopY;

    public CanvasLine(float startX, float startY, float stopX, float stopY) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
    }
}
