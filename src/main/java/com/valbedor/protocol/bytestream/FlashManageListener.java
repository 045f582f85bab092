/*
 * Callbacks for reading device flash: byte count, used size, data id range, clear result, end,
 * cancel and timeout.
 */
package com.valbedor.protocol.bytestream;

public interface FlashManageListener {
	public void dataByteNum(int num);
	public void dataCancel();
	public void dataEnd();
	public void deviceFlashInUsedSize(int size);
	public void deviceFlashDataIds(int minId, int maxId);
	public void deviceClearMsgOk();
	public void deviceClearMsgFailed();
	public void timeOver();
}
