/*
 * Callback interface whose single method receives a block of bytes to write.
 */
package com.valbedor.file;

public interface FlushListener {

	void write( byte[] bytes );
}
