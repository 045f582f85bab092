/*
 * Plain byte fields describing one data type, with no behavior.
 */
package com.valbedor.file;

public class TypeInfo {
	public byte id;
	public byte sample;
	public byte gain;
	public byte precision;
	public byte voltage;
	public byte compress;
}
