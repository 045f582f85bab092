/*
 * Holds one accelerometer sample as public x, y and z floats.
 */
package com.valbedor.param.ecg;

public class AccData {  
	public float x;
    public float y;
    public float z; 
}
