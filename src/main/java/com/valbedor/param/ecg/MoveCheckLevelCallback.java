/*
 * Callback that supplies one integer level when asked.
 */
package com.valbedor.param.ecg;

public interface MoveCheckLevelCallback {
	int getLevel();
}
