/*
 * Converts a screen's pixel size and diagonal in inches into pixels per millimetre on each axis
 * and pixels per inch, stored in fields inherited from DisplayRuler; every setter recomputes them
 * through update. A single shared instance is kept and updated in place.
 */
package com.valbedor.common;

/**
 * <pre>
 * 类描述: 屏幕尺寸单位换算
 * </pre>
 */
public class Screen extends DisplayRuler {
	public final static float MM_PER_INCH  = 25.4f; //毫米每英寸
	private float mScreenWidth;
	private float mScreenHeight;
	private float mInchSize;

	public void setScreen(float width,float height,float inchSize){
		mScreenWidth = width;
		mScreenHeight = height;
		mInchSize  = inchSize;
		update();
	}
	
	public void setScreenInch(float inchSize){
		mInchSize  = inchSize;
		update();
	}
	
	public void setScreen(float width,float height,float xDPI,float yDPI){
		mScreenWidth = width;
		mScreenHeight = height;
		mInchSize  = calculateDiagonalLineInch((float) width, (float) height, xDPI, yDPI);
		update();
	}
	
	/**
	 * 改变尺寸
	 */
	public void changSize(float newWidth,float newHeight){
		// 屏幕尺寸改变后，按原英寸数重新计算单位尺寸
		this.setScreen(newWidth, newHeight, this.mInchSize);
	}

	public float getmInchSize() {
		return mInchSize;
	}

	public float getmScreenWidth() {
		return mScreenWidth;
	}

	public float getmScreenHeight() {
		return mScreenHeight;
	}

	private void update(){
		// For 800 x 480 at 7 inches the pixel diagonal is 932.96, and the sine and cosine of this
		// angle are 0.8575 and 0.5145, so both axes come to about 5.25 pixels per mm and ppi is
		// 133.3.
		float radin_screen_full = (float) Math.atan(mScreenWidth/mScreenHeight);
		this.yDpmm = this.mScreenHeight / (float) (this.mInchSize*Math.cos(radin_screen_full) * MM_PER_INCH);
		this.xDpmm = mScreenWidth / (float) (this.mInchSize*Math.sin(radin_screen_full) * MM_PER_INCH);		
		this.ppi = (float) Math.sqrt(mScreenWidth*mScreenWidth+this.mScreenHeight*this.mScreenHeight) / this.mInchSize;	
	}
	
	private float calculateDiagonalLineInch(float width, float height, float xDpi,float yDpi) {
		float xMMSize = width / xDpi;
		float yMMSize = height / yDpi;
		// For 800 x 480 at 160 dpi the sides are 5 and 3 inches, giving a diagonal of 5.83, which
		// getDot1 rounds to 5.8.
		return getDot1(Math.sqrt(xMMSize * xMMSize + yMMSize * yMMSize));
	}
	
	static Screen shareScreen = new Screen();
	
	public static  Screen getShareScreen(){
		return shareScreen;
	}
	
	private float getDot1(double v) {
		long rounded = Math.round((v * 10));
		return (float) (rounded / 10f);
	}

	public static void setShareScreen(Screen shareScreen) {
		// Copies the values into the existing shared instance, so references taken earlier stay
		// current.
		Screen.shareScreen.setScreen(shareScreen.mScreenWidth, shareScreen.mScreenHeight, shareScreen.mInchSize);			
	}

	
}
