/*
 * Write contract for a buffer: store a DataStruct, or a value at a time and position.
 */
package com.valbedor.common.buffer;

public interface WriteAble {


	int write(DataStruct structs);

	int write(long ms , int position , Object value);
}
