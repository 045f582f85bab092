/*
 * Turns the display gain (mm/mV) and sweep speed (mm/s) into drawing factors, using the screen's
 * density and the collector's sampling frequency and bit range. The time scale gives samples and
 * milliseconds per pixel. The amplitude scale gives pixels per mV and a ratio pushed to the render
 * through setM. The constructor computes both at once, and every setter recomputes the affected
 * scale, so screen and collector must be ready at construction.
 */
package com.valbedor.param.ecg;

import com.valbedor.common.Collector;
import com.valbedor.common.Screen;

public class Scale {

	public static final float GAIN_10MM_MV = 10f;
	public static final float GAIN_20MM_MV = 20f;
	public static final float GAIN_5MM_MV = 5f;
	public static final float SPEED_25MM_S = 25f;
	public static final float SPEED_50MM_S = 50f;
	public static final float SPEED_12_5MM_S = 12.5f;
	public static final String MM_PER_MV = "MM/mV";
	public static final String MM_PER_SEC = "MM/S";
	float gain= GAIN_10MM_MV;
	float speed= SPEED_25MM_S;
	double pixelNumPerMv;//每一波导对应多少像素
	double ratio;//数据量/像素值：数字值，与单位mv无关
	Screen screen;
	Collector collector;
	EcgRender render;
	float onePixelPackageNum;
	double onePixelMillisecond;

	public Scale(Screen screen,Collector collector,EcgRender render) {
		this.screen = screen;
		this.collector = collector;
		this.render = render;
		updateTimeScale();
		updateAmplitudeScale();
	}

	public void screenSizeChange() {
		updateTimeScale();
		updateAmplitudeScale();
	}
	
	public void setGainAndSpeed(float g,float s) {
		gain = g;
		speed = s;
		updateAmplitudeScale();
		updateTimeScale();
	}
	
	/**
	 * With 6 px/mm, 250 samples/s and 25 mm/s: 250/25/6 ≈ 1.67 samples per pixel, and
	 * 1/(6*25/1000) ≈ 6.67 ms per pixel.
	 */
	void updateTimeScale() {
		double pixelsPerSec = screen.getXDPMM();// pixel/mm
		double numPerSec = collector.getmEcgSamplingFrequency();// 接收包数/s
		
		onePixelPackageNum = (float) (numPerSec/speed/pixelsPerSec);
		onePixelMillisecond = 1.0/(pixelsPerSec*speed/1000.0);
	}
	
	public double getOnePixelMillisecond(){
		return onePixelMillisecond;
	}
	
	/**
	 * For example 25 mm/s at 6 px/mm gives 150 pixels per second.
	 */
	public float getPixelNumPerSec(){
		double pixelsPerSec = screen.getXDPMM();// pixel/mm
		
		return (float) (this.speed*pixelsPerSec);
	}
	
	/**
	 * With gain 10 and 6 px/mm, pixelNumPerMv is 60. With a bit range of 2000 the ratio is
	 * 2000*60/1000 = 120, so it equals bitRange*pixelNumPerMv/1000.
	 */
	void updateAmplitudeScale() {
		double bitsPerMv = collector.getmBitRange();
		double pixelsPerMv = screen.getYDPMM();
		pixelNumPerMv = gain*pixelsPerMv; //pixels/gain/mv
		double pixelsPerBit = 1000.0/pixelNumPerMv;
		ratio = bitsPerMv/pixelsPerBit;//bit/pixel
		
		render.setM((float) ratio);
	}
	
	public double getPixelNumPerMV(){
		return pixelNumPerMv;
	}
	
	public double getBitMV() {
		return collector.getmBitRange()/1000f;
	}
	
	public double getmRatio() {
		return ratio;
	}
	
	public float getmGain() {
		return this.gain;
	}
	/**
	 * Gain steps 5 to 10 to 20; at 20, or at any other value, it stays, but the scale is still
	 * recomputed.
	 */
	public void changeGainUp() {
		if(gain == GAIN_10MM_MV)
			gain = GAIN_20MM_MV;
		else if(gain == GAIN_5MM_MV)
			gain = GAIN_10MM_MV;
		updateAmplitudeScale();
	}
	public void changeGainDown() {
		if(gain == GAIN_20MM_MV)
			gain = GAIN_10MM_MV;
		else if(gain == GAIN_10MM_MV)
			gain = GAIN_5MM_MV;
		updateAmplitudeScale();
	}
	public float getmSpeed() {
		return speed;
	}
	/**
	 * Speed steps 12.5 to 25 to 50 and stays at 50 or any other value.
	 */
	public void changeSpeedUp() {
		if(speed == SPEED_12_5MM_S)
			speed = SPEED_25MM_S;
		else if(speed == SPEED_25MM_S)
			speed = SPEED_50MM_S;
		updateTimeScale();
	}
	public void changeSpeedDown() {
		if(speed == SPEED_50MM_S)
			speed = SPEED_25MM_S;
		else if(speed == SPEED_25MM_S)
			speed = SPEED_12_5MM_S;
		updateTimeScale();
	}
	public static void test() {

	}
	
	public Screen getmScreen() {
		return screen;
	}
	
	public Collector getmCollector(){
		return collector;
	}

	public float getOnePixelPackageNum() {
		return onePixelPackageNum;
	}
	
}
