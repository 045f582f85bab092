/*
 * Data source for MeasureMeticulous: per-channel samples, channel count, channel width and view
 * offsets.
 */
package com.valbedor.common.ontouch;

public interface MeasureMeticulousAble {

	public short getMeasureValue(int channel , int ms);
	
	public int getMeasureChannelsNum();

	public int getMeasureSingleChannelWidth();
	
	public int getmOffsetY();
	
	public int getmOffsetLeft();
}
