/*
 * Receives the first decoded value of each ANSWER package while a command is pending.
 */
package com.valbedor.audio.protocol;

/**
 * 判断应答的接口；
 * 
 */
public interface CommandAnswer {
	
	public void commandAnswer(int comm);
	
}
