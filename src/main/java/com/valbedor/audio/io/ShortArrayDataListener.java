/*
 * Callback that receives a short array together with a pposition and length.
 */
package com.valbedor.audio.io;

public interface ShortArrayDataListener {
	void addArray(short[] data, int pposition, int length);
}
