/*
 * Mutable value holder for one mark: its package index, a numeric type with its text label, an id
 * and an offset; print does nothing.
 */
package com.valbedor.param.ecg;

public class EcgRwaveTypeMark {
	public long packageIndex;
	public int type;
	public String typeStr;
	public long id; // 该类型序号
	public long offset; // 在Ecg中的偏移

	public EcgRwaveTypeMark(long packageIndex, int type, String typeStr,
			long id, long offset) {
		super();
		this.packageIndex = packageIndex;
		this.type = type;
		this.id = id;
		this.offset = offset;
		this.typeStr = typeStr;
	}

	public void print() {
	}
}
