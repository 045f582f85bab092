/*
 * Callback interface with one no-argument method for touch events.
 */
package com.valbedor.file.packages;

public interface TouchEventListener {
	
	
	/**
	 * 触摸事件。
	 */
	public void touchEvent();
}
