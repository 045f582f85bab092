/*
 * Converts ECG display settings into pixel scales: sample rate in samples per second, device
 * density in dots per mm, paper speed in mm/s and gain in mm/mV. Every setter stores its input and
 * then recomputes the cached values, so the getters return only what the last recompute produced.
 * The step methods move gain among 5, 10 and 20 and speed among 12.5, 25 and 50, and each
 * recomputes only the scale it changes.
 */
package com.calnenex.osdk.ecgbrowser;

public class Scale {

    public static final float GAIN_5MM_MV = 5;
    public static final float GAIN_10MM_MV = 10;

    public static final float GAIN_20MM_MV = 20;
    public static final float SPEED_12_5MM_S = 12.5f;
    public static final float SPEED_25MM_S = 25;
    public static final float SPEED_50MM_S = 50;
    public static final String MM_PER_MV = "mm/mV";
    public static final String MM_PER_SEC = "mm/s";
    private float mGain = GAIN_10MM_MV;
    private float mSpeed = SPEED_25MM_S;
    private float mSample = 0;
    private float mDPMM = 0; // 设备的dot per mm. 设备相关, dot:x方向或者y方向的点的距离 mm

    /**
     * x轴一个像素 多少个数据包
     */
    private float mOnePixelPackageNum;

    /**
     * x轴一个像素 多少 毫秒
     */
    private double mOnePixelMillisecond;

    /**
     * 一个数据包 x轴 多少像素
     */
    private float mOnePackageNumPixel;

    //构造函数 传递两个参数
    public Scale(float sample, float dpmm) {
        mSample = sample;
        mDPMM = dpmm;
        // Both scales are derived here, so every getter holds a real value right after
        // construction.
        screenSizeChange();
    }
    //设置 采样率
    public void setSample(float sample) {
        mSample = sample;
        screenSizeChange();
    }
    // 设置 dpmm
    public void setmDPMM(float mDPMM) {
        this.mDPMM = mDPMM;
        screenSizeChange();
    }
    // 屏幕尺寸变化响应
    public void screenSizeChange() {
        // The two scales do not read each other's fields, so they can be recomputed in either
        // order.
        calculateSpeedPixels();
        calculateGainPixels();
    }
    //设置gain 和 speed
    public void setGainAndSpeed(float gain, float speed) {
        mGain = gain;
        mSpeed = speed;
        screenSizeChange();
    }


    /**
     * 根据mSpeed 计算 x轴一个像素 多少个数据包 、 一个数据包对应 多少毫秒
     */
    void calculateSpeedPixels() {

        // x轴一个像素 多少个数据包
        // 采样率是每秒有多少个数据, 这里是每个像素应该有多少个数据
        mOnePixelPackageNum = (float) ((double) mSample / mSpeed / mDPMM); // 设备1mm有多少个数据点， 由于采样率是不变的，所以speed改变将改变1mm包含的点的个数
        // x轴一个像素 多少 毫秒
        mOnePixelMillisecond = 1 / ((double) mDPMM * mSpeed / 1000.0);
        // 一个数据包 x轴 多少像素
        mOnePackageNumPixel = (float) ((1000.0f / mSample) / mOnePixelMillisecond);
    }

    /**
     * x轴一个像素 多少 毫秒
     * @return
     */
    public double getOnePixelMillisecond() {
        // Example: 10 dots per mm at 25 mm/s is 250 pixels per second, so 1000 / 250 = 4 ms per
        // pixel; a zero dpmm or speed gives infinity, because the division is done in double.
        return mOnePixelMillisecond;
    }

    public float getOnePackageNumPixel(){
        // Example: at 500 samples/s one sample spans 2 ms, and 2 ms at 4 ms per pixel is 0.5 pixel
        // per sample, the inverse of getOnePixelPackageNum.
        return mOnePackageNumPixel;
    }

    /**
     * 获取 一秒多少个点
     * @return
     */
    public float getPixelNumPerSec() {
        // Example: 25 mm/s times 10 dots per mm is 250 pixels per second.
        return (float) ((double) mSpeed * mDPMM);
    }

    /**
     * 根据mGain 计算 每mV 多少像素
     */
    void calculateGainPixels() {
        // Example: 10 dots per mm at 10 mm/mV gives 100 pixels per mV.
        mPixelNumPerMV = (double) mDPMM * mGain;
        // Reduces to mPixelNumPerMV / 1000, pixels per 0.001 mV, the step getBitMV returns; 100
        // pixels per mV gives 0.1.
        mRatio = 1 / (1000.0 / mPixelNumPerMV);
    }

    private double mPixelNumPerMV;
    private double mRatio;
    public double getBitMV() {
        return 0.001;
    }
    /**
     * 每mV 多少像素
     * @return
     */
    public double getPixelNumPerMV() {
        return mPixelNumPerMV;
    }

    public double getmRatio() {
        return mRatio;
    }

    public float getmGain() {
        return mGain;
    }

    public void changeGainUp() {
        // Steps 5 to 10 to 20 and stays at 20; a gain from setGainAndSpeed that matches none of
        // the constants is left unchanged.
        if (mGain == GAIN_10MM_MV) {
            mGain = GAIN_20MM_MV;
        } else if (mGain == GAIN_5MM_MV) {
            mGain = GAIN_10MM_MV;
        }
        // Only the gain scale is recomputed, since the speed values never read mGain.
        calculateGainPixels();
    }

    public void changeGainDown() {
        // Steps 20 to 10 to 5 and stays at 5.
        if (mGain == GAIN_20MM_MV) {
            mGain = GAIN_10MM_MV;
        } else if (mGain == GAIN_10MM_MV) {
            mGain = GAIN_5MM_MV;
        }
        calculateGainPixels();
    }

    public void changeSpeed() {
        // Same steps as changeSpeedUp: 12.5 to 25 to 50, then it stays at 50.
        if (mSpeed == SPEED_12_5MM_S) {
            mSpeed = SPEED_25MM_S;
        } else if (mSpeed == SPEED_25MM_S) {
            mSpeed = SPEED_50MM_S;
        }
        calculateSpeedPixels();
    }

    public float getmSpeed() {
        return mSpeed;
    }

    public void changeSpeedUp() {
        if (mSpeed == SPEED_12_5MM_S) {
            mSpeed = SPEED_25MM_S;
        } else if (mSpeed == SPEED_25MM_S) {
            mSpeed = SPEED_50MM_S;
        }
        calculateSpeedPixels();
    }

    public void changeSpeedDown() {
        // Steps 50 to 25 to 12.5 and stays at 12.5; other speeds are left unchanged.
        if (mSpeed == SPEED_50MM_S) {
            mSpeed = SPEED_25MM_S;
        } else if (mSpeed == SPEED_25MM_S) {
            mSpeed = SPEED_12_5MM_S;
        }
        // Only the speed scale depends on mSpeed, so the gain values are kept.
        calculateSpeedPixels();
    }

    public float getOnePixelPackageNum() {
        return mOnePixelPackageNum;
    }

}
