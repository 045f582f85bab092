/*
 * Read contract for a buffer: its length, reads of all or one DataStruct, and the last package.
 */
package com.valbedor.common.buffer;

public interface ReadAble {

	int length();
	
	DataStruct[] readAll();
	
	long read(int position , DataStruct structs);
	
	LastPackage getLastPackageGroupNum();

}
