package com.calnenex.osdk.ecgbrowser.data;

/**
 * CanvasBuffer的主要功能是，第利用Android Canvas绘制一次以后就被保留在Buffer中，
 * 以优化性能。
 *
 */
public abstract class CanvasBuffer {

}
