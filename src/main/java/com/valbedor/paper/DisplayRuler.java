/*
 * Converts between millimetres and pixels with separate dots-per-millimetre for x and y;
 * subclasses set ppi, xDpmm and yDpmm. Example: xDpmm 5.9 turns 10 mm into 59 px.
 */
package com.valbedor.paper;

public abstract class DisplayRuler {

	protected int ppi; ///pixel per inch;
	protected float xDpmm; //xDots Per mm;
	protected float yDpmm; //yDots Per mm;	 
	
	public int getPPI(){
		
		return ppi;
	}
	
	public float getXDPMM(){
		
		return xDpmm;
	}
	
	public float getYDPMM(){
		
		return yDpmm;
	}
	
	/**
	 * Divides by the density, so a density of 0 gives infinity.
	 */
	public float pixels2Xmm(float pixels){
		
		return pixels/xDpmm;
	}
	
	public float pixels2Ymm(float pixels){
		
		return pixels/yDpmm;
	}
	
	public float mm2YPixelNums( float mm ){
		
		return mm * yDpmm;
		
	}
	
	public float mm2XPixelNums(float mm){
		
		return mm*xDpmm;
	}
	
	public static float mm2Pixel(float mm, float dpmm){
		return mm * dpmm;
	}
	
	public static float mm2PixelNums(float mm, float dpmm ){
		
		return mm * dpmm;
		
	}
	
	public static float pixels2mm(float pixels, float dpmm){
		
		return pixels/dpmm;
	}
	
}
