/*
 * Callback that FreezeHolder.updataRolling invokes while its rolling count is above zero.
 */
package com.valbedor.param.ecg;

public interface FreezeRollingFinishCallBack {
	
	void finish();
}
