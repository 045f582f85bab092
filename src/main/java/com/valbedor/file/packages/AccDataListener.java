/*
 * Receives one accelerometer sample as three signed axis values.
 */
package com.valbedor.file.packages;

public interface AccDataListener 
{
	void addAccData(short valx,short valy,short valz);
}
