/*
 * Holds one lead's samples and label, storing the given array reference without copying it.
 */
package com.calnenex.report.page;

/**
 * 一个导联的心电数据及其标签
 */
public class EcgLeadData {

	private short[] data;
	private String tag;

	public void setData(short[] data) {
		this.data = data;
	}

	public short[] getData() {
		return data;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
