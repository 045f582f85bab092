/*
 * Integer message codes for freeze start and back, and for rhythm, meticulous and close
 * measurement, numbered 31–32 and 51–53.
 */
package com.valbedor.common.ontouch;

public interface MeasureConstant {

	public static final int MESSAGE_FREEZE_START = 31;
	public static final int MESSAGE_FREEZE_BACK = 32;
	public static final int MESSAGE_MESSURE_RHYTHM = 51;
	public static final int MESSAGE_MEASURE_METICULOUS = 52;
	public static final int MESSAGE_MEASURE_CLOSE = 53;
}
