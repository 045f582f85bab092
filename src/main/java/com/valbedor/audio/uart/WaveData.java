package com.valbedor.audio.uart;

/**
 * Declares no fields or methods.
 */
public class WaveData {
}
