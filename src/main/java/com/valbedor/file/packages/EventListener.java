/*
 * Callback that receives each event EventPackageDecode decodes.
 */
package com.valbedor.file.packages;

public interface EventListener {

	public void addEventData(EventData data);
}
