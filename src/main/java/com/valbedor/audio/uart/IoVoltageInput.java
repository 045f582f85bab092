/*
 * Accepts successive batches of sampled line voltage states for decoding.
 */
package com.valbedor.audio.uart;

public interface IoVoltageInput{

   void addVoltageArray(boolean[] array);
}
