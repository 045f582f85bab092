/*
 * Converts between millimetres and pixel counts using per-axis pixels-per-millimetre densities
 * that subclasses fill in. Instance methods use the stored x or y density, while the static
 * helpers take the density as an argument.
 */
package com.valbedor.common;

/**
 * 尺寸信息
 * 
 */
public abstract class DisplayRuler {
	protected float xDpmm;

	protected float yDpmm;

	protected float ppi;
	/**
	 * 获取像素密度	
	 * */
	public float getPPI(){
		return ppi;
	}
	/**
	 * x方向上每mm的像素数目（1厘米=10毫米）
	 * */
	public float getXDPMM(){
		return xDpmm;
	}
	/**
	 * y方向上每mm的像素数目
	 * */
	public float getYDPMM(){
		return yDpmm;
	}
	
	/**
	 * Divides by xDpmm, so at 4 px/mm, 20 px gives 5 mm; while xDpmm is still 0 the result is
	 * Infinity, or NaN for 0 px.
	 */
	public float pixels2Xmm(float pix) {
		return pix / xDpmm;
	}
	/**pix 实际上为Y方向像素个数*/
	public float pixels2Ymm(float pix) {
		return pix / yDpmm;
	}
	/**将Y方向（纵向）的mm转换成像素数*/
	public float mm2YPixelNums(float mm){
		return mm * yDpmm;
	}
	/** 将X方向（横向）的mm转换成像素数*/
	public float mm2XPixelNums(float mm){
		return mm * xDpmm;
	}
	/**
	 * 将mm转换成指定网格的宽高像素数, 
	 * */
	public static float mm2Pixel(float mm,float dpmm){
		return mm * dpmm;
	}
	/**
	 * 将mm转换成指定网格的宽高像素数, 
	 * */
	public static float mm2PixelNums(float mm,float dpmm) {
		return mm * dpmm;
	}
	/**
	 * 将指定网格中的宽高像素数pixels转换成毫米数
	 * */
	public static float pixels2mm(float pixels, float mmDpi) {
		return pixels / mmDpi;
	}
}
