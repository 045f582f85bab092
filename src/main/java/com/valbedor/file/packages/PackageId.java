/*
 * One-byte package ids. The ECG ids 0 to 3 also set the channels per frame (1, 3, 8 and 4) in
 * EcgPackageDecode.
 */
package com.valbedor.file.packages;

public interface PackageId {
	byte PACKAGE_ID_ECG_1 = (byte) 0;

	byte PACKAGE_ID_ECG_3 = (byte) 1;

	byte PACKAGE_ID_ECG_8 = (byte) 2;
	
	byte PACKAGE_ID_ECG_4 = (byte) 3;

	byte PACKAGE_ID_ECG_ANALYSIS_RESULT = (byte) 0x17;

	byte PACKAGE_ID_TEMPERATURE = (byte) 0x15;

	byte PACKAGE_ID_ACCELERATION = (byte) 0x16;
	
	byte PACKAGE_ID_RR = (byte) 0x18;
	
	byte PACKAGE_ID_ACC_ANALYSIS_RESULT = (byte) 0x19;

	byte PACKAGE_ID_EVENT = (byte) 0x1A;
}
