/*
 * Callback contract the live ECG view uses to report gain and speed changes.
 */
package com.calnenex.osdk.ecgbrowser;

/**
 * 实时心电视图的回调：增益、走速改变时通知（值为实际值乘以10）
 */
public interface EcgBrowserInteractive {
    void onChangeGainAndSpeed(int gain, int speed);
}
