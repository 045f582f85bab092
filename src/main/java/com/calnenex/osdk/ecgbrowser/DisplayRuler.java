/*
 * Converts between millimetres and screen pixels from a DPI value. The X and Y axes share one
 * dots-per-millimetre figure, derived as DPI divided by 25.4. Static helpers do the same
 * arithmetic with a dots-per-millimetre value supplied by the caller.
 */
package com.calnenex.osdk.ecgbrowser;

public class DisplayRuler
{

	public static final float MM_PER_INCH = 25.4f;

	protected float dpi;
	protected float xDPMM;
	protected float yDPMM;

	public DisplayRuler()
	{}

	/**
	 * Until this is called, both dots-per-millimetre values are 0, so every mm-to-pixel result is
	 * 0 and pixel-to-mm results are float divisions by zero.
	 */
	public void setmDPI(float mDPI)
	{
		this.dpi = mDPI;
		this.calculateDPMM(dpi);
	}

	private void calculateDPMM(float mDPI)
	{
		// For example, 254 dpi gives 10 pixels per millimetre.
		xDPMM = mDPI/MM_PER_INCH;
		yDPMM = mDPI/MM_PER_INCH;
	}

	public float getDPI()
	{
		return dpi;
	}

	public float getXDPMM()
	{
		return xDPMM;
	}
	
	public float getYDPMM()
	{
		return yDPMM;
	}
	
	public float pixels2Xmm(float x)
	{
        return x/xDPMM;
	}

	public float pixels2Ymm(float y)
	{
		return y/yDPMM;
	}

	public float mm2YPixelNums(float mm)
	{
		return mm*yDPMM;
	}
	
	public float mm2XPixelNums(float mm)
	{
		return mm*xDPMM;
	}
	
	public static float mm2PixelNums(float mm, float dpmm)
	{
		return mm*dpmm;
	}

	public static float mm2Pixel(float mm, float dpmm)
	{
		return mm * dpmm;
	}
	
	public static float pixels2mm(float pixels, float dpmm)
	{
		return pixels/dpmm;
	}
}
