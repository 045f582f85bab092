/*
 * Paces frames for a caller on top of a SurfaceRenderThread set to 250 FPS. Each tick runs
 * checkFrame, which calls the renderer's onBeforeFrame and doDraw once enough milliseconds have
 * passed for the rate set by setFps. A renderer that draws asynchronously brackets the frame with
 * renderStart and renderStop, and checkFrame reports onFrameFinished after renderStop. countFps
 * measures the real rate about once a second from the frames that renderStop counts.
 */
package com.valbedor.common;

import android.content.Context;
import android.util.Log;

/**
 * <pre>
 * 类描述:基于SurfaceRenderThread控制帧的渲染节奏
 * </pre>
 */
public class OnCallRenderThread {
	private SurfaceRenderThread mSurfaceRenderThread ;
	/**
	 * renderState is 0 while waiting for the next frame, 1 once a frame has started and 2 once it
	 * has finished; drawState is 0 for nothing seen, 2 after renderStart and 3 after renderStop.
	 */
	private int renderState = 0;
    private int drawState = 0;
    
	private long drawFirstFrameTimeMs = 0;  // 第一帧渲染开始的时间
	private long drawFrameCount = 0 ;  
	
	private long wantFrameTimeMsPerSecond=0;

	private SurfaceRenderThread.SurfaceRender mRender = null;
	
	private long lastRenderTimeMs=0;
	private float realFramePerSec = 0;   
	private long lastCountFpsMs = 0;
	private long lastCountFrame = 0;
	
	public OnCallRenderThread(Context context){
		mSurfaceRenderThread = new SurfaceRenderThread(context);
		mSurfaceRenderThread.setFPS(250);
	}
	
	
	public void start(SurfaceRenderThread.SurfaceRender render) {
		mRender = render;

        drawFrameCount = 0;
        drawFirstFrameTimeMs = 0;

		renderState = 0;
		drawState = 0;

		lastCountFpsMs = 0;
		lastCountFrame = 0;

		mSurfaceRenderThread.start(new SurfaceRenderThread.SurfaceRender() {
			@Override
			public void onBeforeFrame() {
			}

			@Override
			public void onFrameFinished() {
			}

			@Override
			public void doDraw() {
				// 检查是否要画帧
				checkFrame();
			}
		});
	}
	public boolean isRunning() {
		return mSurfaceRenderThread.isRunning();
	}
	
	public void stop() {
		mSurfaceRenderThread.stop();
	}
	
	/**
	 * 一帧开始
	 */
	public void renderStart(){
		drawState = 2;
	}
	
	/**
	 * 一帧结束
	 */
	public void renderStop(){
		drawState = 3;
		drawFrameCount++;
	}
	
	public void setFps(int fps){
		if(fps > 1000) {
			fps = 1000;
		}
		// Rounds the frame interval: 30 fps gives 33 ms, and the 1000 cap gives 1 ms. Until this
		// is called the interval is 0, so any tick may start a frame.
		wantFrameTimeMsPerSecond =  Math.round((1000f/fps));
	}

	private void checkFrame() {
		switch (drawState) {
		case 2:   /*渲染开始*/
			if (renderState == 2) {
				renderState = 0;
			}
			break;
		case 3:   /*渲染结束*/
			if (renderState == 2) {  /*直到上一帧完成了再结束*/
				renderState = 0;
			} else if (renderState == 1) {
				if (mRender != null) {			
					mRender.onFrameFinished();	
				}	
				renderState = 2;
			}

			drawState = 0;
			break;
		default:
			break;
		}

		if (renderState == 0) {
			// 帧还没开始绘制
			if(checkFps()== true){
				renderState = 1;
				
				if (mRender != null) {
					mRender.onBeforeFrame();
					mRender.doDraw();

					// If doDraw did not call renderStart or renderStop, the frame is treated as
					// finished at once.
					if (drawState == 0) {
						mRender.onFrameFinished();
						renderState = 2;
					}
				}
			}
		}
		countFps();
	}
	
	private boolean checkFps(){
		long curTime = System.currentTimeMillis();
		if(lastRenderTimeMs == 0){
			lastRenderTimeMs = curTime;
		}		
		long deltaTime = curTime - lastRenderTimeMs;
		// On the very first call the delta is 0, so a frame starts only if the interval is 0 or
		// less.
		boolean needRender =  wantFrameTimeMsPerSecond <=deltaTime;
		
		if(needRender==true){
			lastRenderTimeMs = curTime;
			if (drawFirstFrameTimeMs == 0) {
				drawFirstFrameTimeMs = curTime;
			}
		}
		return needRender;
	}

	
	private void countFps() {
		long curTime = System.currentTimeMillis();

		if(lastCountFpsMs == 0){
			lastCountFpsMs = curTime;
		}

		if(lastCountFrame == 0){
			lastCountFrame = drawFrameCount;
		}

		long deltaTime = curTime-lastCountFpsMs;
		if (deltaTime >= 1000) {
			long curDeltaFrameCount = (drawFrameCount - lastCountFrame); 
			// For example, 45 frames counted over 1500 ms gives 45 / 1.5 = 30.
			float nFps_tmp = curDeltaFrameCount/(deltaTime/1000f);  //记录实际的帧率
			lastCountFrame = drawFrameCount;
			lastCountFpsMs = curTime;

			realFramePerSec = nFps_tmp;
            float avgFps = drawFrameCount/((curTime-drawFirstFrameTimeMs)/1000f);
            Log.w("OnCallThread", "---countFps--- fps:"+nFps_tmp+",avgFps:"+avgFps);
		}
	}

	public float getmFramePerSec(){
		return this.realFramePerSec;
	}

}
