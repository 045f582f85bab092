/*
 * Settings contract of the live ECG view: display colours, font size, visibility switches, screen
 * density, sampling rate, speed and gain, touch handling and the listener, plus the
 * packet-by-packet feed of samples and a way to clear them.
 */
package com.calnenex.osdk.ecgbrowser;

/**
 * 实时心电视图对外的设置接口
 */
public interface EcgBrowserInterface {
    /** 省电模式 */
    void setSavePower(boolean savePower);

    void setStandLineColor(int standLineColor);

    void setSpeedGainFontSize(float speedGainFontSize);

    /** 网格是否显示 */
    void setGridVisible(boolean visible);

    /** 定标方波是否显示 */
    void setStandRectVisible(boolean visible);

    /** 走速增益文字是否显示 */
    void setSpeedGainVisible(boolean visible);

    /**
     * Registers the listener that receives gain and speed changes.
     */
    void setEcgBrowserInteractive(EcgBrowserInteractive cb);

    void setBackgroundColor(int color);

    void showFps(boolean show);

    /**
     * Takes the density directly; the three-argument overload below derives it from the diagonal
     * and the pixel size.
     */
    void setScreenDPI(float dpi);

    /** 由屏幕对角线英寸和像素计算DPI */
    void setScreenDPI(float diagonal_Inches, int width_pixels, int height_pixels);

    /** 走速(mm/s)和增益(mm/mV) */
    void setSpeedAndGain(float speed, float gain);

    void setOpenTouch(boolean value);

    /** 采样率 */
    void setSample(int value);

    void setEcgColor(int color);

    void setTagColor(int color);

    /** 两种网格线的颜色 */
    void setGridColor(int color1, int color2);

    /** 传入一包心电数据 */
    void ecgPackage(int[] val);

    void clearEcg();
}
