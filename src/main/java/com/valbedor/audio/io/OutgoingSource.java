package com.valbedor.audio.io;

/**
 * Fills 100 bits per audio buffer; returning false sends the idle level.
 */
public interface OutgoingSource {
	/**
	 * Sets the bit buffer to a new set of boolean values.
	 * 
	 * @return whether the bit buffer holds data to send
	 */
	boolean fillBuffer ( boolean [] buffer );
}
