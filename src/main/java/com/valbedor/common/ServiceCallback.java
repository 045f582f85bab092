/*
 * Declares a pair of calls to start and stop a service.
 */
package com.valbedor.common;

public interface ServiceCallback {
	void startService();
	void stopService();
}
