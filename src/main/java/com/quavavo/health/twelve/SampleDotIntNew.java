package com.quavavo.health.twelve;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins one lead's samples out to the dots drawn on screen: from srcSampleDot samples per second
 * to desSampleDot dots per second (one dot is one pixel, so this sets the paper speed). The phase
 * is kept between calls, so successive blocks give an even spacing.
 */
public class SampleDotIntNew {
	private int srcSampleDot;
	private int desSampleDot;
	private int phase = 0;

	public SampleDotIntNew(int srcSampleDot) {
		this.srcSampleDot = srcSampleDot;
		this.desSampleDot = srcSampleDot;
	}

	public void setDesSampleDot(int desSampleDot) {
		this.desSampleDot = desSampleDot;
		phase = 0;
	}

	/**
	 * Takes every sample at which the destination clock ticks, desSampleDot times for every
	 * srcSampleDot samples.
	 */
	public List<Integer> SnapshotSample(int[] data) {
		List<Integer> dots = new ArrayList<Integer>();
		for (int i = 0; i < data.length; i++) {
			phase += desSampleDot;
			while (phase >= srcSampleDot) {
				phase -= srcSampleDot;
				dots.add(data[i]);
			}
		}
		return dots;
	}
}
