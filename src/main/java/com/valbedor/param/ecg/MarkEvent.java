/*
 * Mutable mark holding a byte type code, compared against the constants here, and a long ecgCount;
 * the copy constructor and set both copy the two fields.
 */
package com.valbedor.param.ecg;

public class MarkEvent {
	/**
	 * As a signed byte this value is −1, and toString prints it as −1.
	 */
	public static final byte MARK_EVENT_INDEX = (byte) 0xFF;
	public static final byte MARK_EVENT_ACC = 0x30;
	public static final byte MARK_EVENT_TEMP = 0x20;
	public static final byte MARK_EVENT_HR = 0x10;
	public static final byte MARK_EVENT_TOUCH = 0x00;

	byte type;
	long ecgCount;

	public MarkEvent() {
		super();
	}

	public MarkEvent(byte type, long ecgCount) {
		super();
		set(type, ecgCount);
	}

	public MarkEvent(MarkEvent mark) {
		super();
		set(mark.getType(), mark.getEcgCount());
	}

	public void set(byte type, long ecgCount) {
		this.type = type;
		this.ecgCount = ecgCount;
	}

	public byte getType() {
		return type;
	}

	public long getEcgCount() {
		return ecgCount;
	}

	@Override
	public String toString() {
		String str = "MarkEvent : type=" + type + ",ecgCount=" + ecgCount;
		return str;
	}
}
