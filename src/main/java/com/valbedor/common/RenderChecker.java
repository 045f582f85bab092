/*
 * Tracks frame timing for a render loop: draw is called once per frame and returns how long to
 * sleep to hold the top frame rate, and it recomputes the current rate about once a second.
 */
package com.valbedor.common;

/**
 * <pre>
 * 类描述:渲染帧监测检查器，用来做帧率控制
 * </pre>
 */
public class RenderChecker {
	private float mCurrentFps = 0;
	private int mFrameCount = 0;	
	private int mTopFps = 50;	
	private int mTopFrameTimeMs = 20; 	
	
	private long lastDrawTime = 0;
	private long lastSecondTime = 0;
	
	public void setTopFps(int topFps){
		if(topFps>0){
			mTopFps = topFps;
			mTopFrameTimeMs = 1000/topFps;
		}else{
			this.setTopFps(50);
		}
	}
	
	public void setTopFrameTimeMs(int topFrameTimeMs){
		this.setTopFps(1000/topFrameTimeMs);

	}
	
	public int getTopFps(){
		return mTopFps;
	}
	
	public float getCurrentFps(){
		return mCurrentFps;
	}  
	
	public void clear(){
		lastDrawTime = 0;
		lastSecondTime = 0;
		mCurrentFps = 0;
		mFrameCount = 0;
	}
	
	/**
	 * 根据帧率求渲染剩下的时间
	 * @return 剩余时间
	 */
	public int draw(){
		long curTime = System.currentTimeMillis();		
		if(lastDrawTime == 0){
			lastDrawTime = curTime;
		}		
		if(lastSecondTime == 0){
			lastSecondTime = curTime;
		}		
		long deltaTime=    curTime-lastDrawTime;
		// With a 20 ms budget, 7 ms since the last call returns 13, while 25 ms returns the floor
		// of 1.
		int  deltaSleepMs = (int)(this.mTopFrameTimeMs-deltaTime);				      
		lastDrawTime = curTime;
		mFrameCount++;			
		deltaTime=    curTime-lastSecondTime;		
		if (deltaTime>1000){
			// Integer division: 51 frames over 1020 ms gives 50.
			mCurrentFps = (mFrameCount*1000/deltaTime);
			mFrameCount = 0;
			lastSecondTime = curTime;
		}	
		//返回剩余的渲染时间
		return deltaSleepMs>1?deltaSleepMs:1;
	}
}
