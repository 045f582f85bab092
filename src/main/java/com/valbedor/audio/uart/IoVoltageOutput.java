package com.valbedor.audio.uart;

/**
 * Fills a caller's array with line levels to send, one boolean per sample.
 */
public interface IoVoltageOutput {

	// return true : whether desVoltageState contains correct voltage state(high or low)
	// false: did not fill desVoltageState as input (desVoltageState is null or desVoltageState
	// size is less then hardware required)
	boolean readVoltage(boolean[] desVoltageState);
    
}
