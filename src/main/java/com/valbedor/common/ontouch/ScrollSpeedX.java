/*
 * A state machine that turns repeated horizontal scroll distances into automatic scrolling.
 * `scrollXspeed` is 0 when idle, 1 after one quick scroll and 2 while auto-scrolling.
 * `checkScrollXspeed` is fed each scroll distance. `updateScrollXspeed` must be called repeatedly
 * to emit `moveX` steps while the state is 2. All start, stop, direction and movement changes are
 * reported through `SetSpeed`.
 */
package com.valbedor.common.ontouch;

import android.util.Log;

public class ScrollSpeedX {
	public static final int DIR_NONE = 0;
	public static final int DIR_LEFT = 1;
	public static final int DIR_RIGHT = 2;
	public static final int DIR_UP = 3;
	public static final int DIR_DOWN = 4;
	
	private int scrollXspeed = 0 ;
	private long lastScrolTime = 0;//上次滚动的时间戳;
	private int lastDirection = DIR_NONE ;
	long lastUpdateTime=0;
	
	private SetSpeed mSetSpeed;
	
	public ScrollSpeedX(SetSpeed mSetSpeed){
		super();
		this.mSetSpeed=mSetSpeed;
	}
	
	public void checkScrollXspeed(float distanceX){
		
		int direction;
		if(distanceX < 0) {
			direction = DIR_LEFT;//判断方向
		}else {
			direction = DIR_RIGHT;//判断方向
		}
		//计算触发Scroll的时间间隔
		long now = System.currentTimeMillis();
		// With no earlier stamp the gap counts as exactly 1000 ms, which is not above the limit,
		// so it counts as a quick scroll.
		long interval = (lastScrolTime==0? 1000 : (now - lastScrolTime) );
		//1,大于滚动触发时间间隔，属于小幅度缓慢滑动，只要滚点距离，不做速度更改，UP,重置
		boolean isSmallScrol = interval > 1000 ;
		//2,方向改变,只要移动，不做速度更改
		boolean directionChanged = direction != lastDirection;
		//不符合1，快速滑动，且方向没变，才保持当前状态机,不做更改
		//更改当前方向
		changeDirection(direction);
		//改变情况2,状态重置；但还可以继续滑动,
		lastScrolTime = now;
		// The reset runs after the stamp is set, so a direction change clears the stamp again. The
		// next scroll is then timed as 1000 ms, and two same-direction scrolls start
		// auto-scrolling.
		if(directionChanged ) initScrolXspeed();

		//符合1,闲时滑动,状态重置，滚一下就UP
		if(isSmallScrol) {
			// Scrolls more than a second apart never advance the state and stop any running
			// auto-scroll.
			initScrolXspeed();
			return;
		}
		
		switch (scrollXspeed) {
			//状态0，小幅滑动；直接进入1
			case 0:{
				scrollXspeed =  1;
				break;
			}
			//状态1 ，识别到Scroll，则滚动 
			case 1:{
				startRolling();
				break;
			}
			//状态2，已在自动滚动
			case 2:{
				startRolling();
				break;
			}
			default:{
				Log.e(getClass().getSimpleName(),"scrollXspeed 参数错误="+scrollXspeed);
				initScrolXspeed();
			}
		}
	}

	private boolean isAutoScrolling(){
		return 2 == scrollXspeed;
	}
	
	public void updateScrollXspeed(){
		if(isAutoScrolling()){
			//每秒移动的象素
			float pixels = mSetSpeed.getPixelsPerSeconds()*1.3f;
			long now = System.currentTimeMillis();
			if(lastUpdateTime==0){
				lastUpdateTime=now;
			}
			// The distance is elapsed seconds × speed × 1.3, e.g. 100 px/s over 50 ms gives 6.5
			// px. The first call after a start only sets the timestamp and moves 0.
			float distanceX = (now - lastUpdateTime) / 1000f * pixels;            //得到距离
			lastUpdateTime = now;

			switch (lastDirection){
				case DIR_LEFT:
					break;
				case DIR_RIGHT:
					// Right movement is sent negated; left and any other direction keep the
					// positive sign.
					distanceX*=-1;
					break;
			}

			mSetSpeed.moveX(distanceX);
		}
	}

	/***
	 * 停止自动滚动
	 */
	public void stopScroll(){
		initScrolXspeed();
	}

	public void startScroll(int dir){
		switch (dir){
			case DIR_DOWN:
			case DIR_UP:
				break;
			case DIR_LEFT:
			case DIR_RIGHT:
				startRolling();
				// `scrollStart` is reported before `newDirction`, and vertical directions are
				// ignored.
				changeDirection(dir);
				break;
		}

	}


	synchronized private void changeDirection(int dir){
		lastDirection=dir;
		mSetSpeed.newDirction(dir);
	}


	private void startRolling() {
		if(scrollXspeed!=2){
			scrollXspeed=2;
			lastUpdateTime=0;
			mSetSpeed.scrollStart();
		}
	}

	/***
	 * 停止滚动并通知
	 */
	private void stopRolling() {
		if(scrollXspeed!=0){
			scrollXspeed=0;
			lastUpdateTime=0;
			mSetSpeed.scrollStop();
		}
	}

	
	/**
	 * Callbacks the state machine depends on: the speed source, the move sink and the start, stop
	 * and direction notifications.
	 */
	public interface SetSpeed{
		float getPixelsPerSeconds();
		void moveX(float distanceX);
		void newDirction(int direction);
		void scrollStart();
		void scrollStop();
	}
	
	/***
	 * 初始化x方向滑动速度的状态机
	 */
	public void initScrolXspeed() {
		stopRolling();
		lastScrolTime = 0;//重新开始新一轮识别
	}

}
