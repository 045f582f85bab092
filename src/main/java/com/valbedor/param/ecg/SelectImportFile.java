/*
 * Plain holder pairing a selected entry's index with its time.
 */
package com.valbedor.param.ecg;

/**
 * 选择要导入的心电数据
 */
public class SelectImportFile {
	public int index;
	public long time;//起始传输时间
	
	@Override
	public String toString() {
		return null;
	}
}
