/*
 * Receives a device's answer to a command; CheckAnswer implements it to end its retry loop.
 */
package com.valbedor.protocol.connect;

public interface CommandAnswerLisener {
	public void commandAnswer(int commandId, int answerId);
}
