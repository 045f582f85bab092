/*
 * Bundles leads that share a start time, sample rate, start index and baseline. set fills all four
 * fields at once, addEcgLeadData appends leads in order, and copyData hands out a new list so
 * callers cannot change the group's own list.
 */
package com.calnenex.report.page;

import java.util.ArrayList;

/**
 * 同一时间段、同一采样率的一组导联，startTimeMsUTC 为 data[0] 的时间
 */
public class EcgLeadGroup {

	public long startTimeMsUTC;
	/**
	 * 采样率 (Hz)
	 */
	public int sampleRate;
	/**
	 * 从该点开始输出，之前的数据不分页
	 */
	public int startIndex;
	/**
	 * Passed on unchanged to each row group built from this one.
	 */
	public int baseline;

	private ArrayList<EcgLeadData> leads = new ArrayList<EcgLeadData>();

	public void set(long startTimeMsUTC, int sampleRate, int startIndex, int baseline) {
		this.startTimeMsUTC = startTimeMsUTC;
		this.sampleRate = sampleRate;
		this.startIndex = startIndex;
		this.baseline = baseline;
	}

	public void addEcgLeadData(EcgLeadData data) {
		leads.add(data);
	}

	/**
	 * 复制导联列表（导联对象本身不复制）
	 */
	public ArrayList<EcgLeadData> copyData() {
		return new ArrayList<EcgLeadData>(leads);
	}
}
