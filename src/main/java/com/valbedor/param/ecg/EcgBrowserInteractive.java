package com.valbedor.param.ecg;

/**
 * Callbacks from the playback view: gain, speed, baseline, scrolling and moving between imported
 * files.
 */
public interface EcgBrowserInteractive {
	void onChangeGainAndSpeed(int gain,int speed);
	void onChangeBaseLineY(int everydp);
	/**
	 * 当View滑动时分三种状态：
	 * start 滑动开始   SCROLLING
	 * update 滑动中   SCROLLING
	 * stop 滑动结束   NORMAL
	 * @param order
	 */
	void onChangeDataIndex(short order, boolean mUseMountTime, int isForward, String mountTime);
	void scrollStart();
	void scrollStop();
	/**
	 * 
	 * @param direction 1正向，0负向
	 */
	void onChangeScrollDirection(int direction);
	void onChangeUpdatePrevious(SelectImportFile sif);
	void onChangeUpdateNext(SelectImportFile sif);
}
