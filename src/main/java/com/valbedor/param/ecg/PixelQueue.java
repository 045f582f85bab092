/*
 * Fixed-length array of pixel values, with point as the moving write index. add fills forward from
 * slot 0, and addAtHead fills backward from the end. In forward mode getValue reads slots by
 * absolute position; otherwise positions count from point. wrapped marks that the whole array
 * holds data. copy keeps slots 0 to getDataLen − 1, then marks the copy as full with point on its
 * last slot.
 */
package com.valbedor.param.ecg;

import android.util.Log;

public class PixelQueue {
	final short[] data;
	int point = 0;
	boolean forward = true;
	int capacity = 0;
	final short defaultValue;
	boolean wrapped = false;

	public PixelQueue(int len, short defValue, boolean forward) {
		data = new short[len];
		this.capacity = len;
		defaultValue = defValue;
		changeMode(forward);
		initAllData(defValue);

	}

	public PixelQueue(PixelQueue pixelQueue) {
		data = pixelQueue.copyData();
		capacity = data.length;
		defaultValue = pixelQueue.defaultValue;
		changeMode(pixelQueue.forward);
		point = capacity - 1;
		wrapped = true;
	}

	public boolean isForward() {
		return forward;
	}

	public int getPoint() {
		return point;
	}

	public void init() {
		initAllData(defaultValue);
	}

	private void initAllData(short value) {
		synchronized (this) {
			for (int i = 0; i < data.length; i++) {
				data[i] = value;
			}
			point = 0;
			wrapped = false;
		}
	}

	public short getValue(int position) {
		int index = 0;
		if (forward) {
			index = position % capacity;
		} else {
			// Reverse mode: position 0 is the slot at point, and later positions continue round
			// the array.
			index = (point + position) % capacity;
		}
		return data[index];
	}

	public PixelQueue copy() {
		PixelQueue rt;
		rt = new PixelQueue(this);
		return rt;
	}

	private short[] copyData() {
		short[] rt;
		int len = 0;
		if (wrapped) {
			len = capacity;
			rt = new short[len];
		} else {
			len = getDataLen();
			rt = new short[len];
		}
		if (len > 0) {
			for (int i = 0; i < rt.length; i++) {
				rt[i] = data[i];
			}
		} else {
			return null;
		}
		return rt;
	}

	public void changeMode(boolean forward) {
		this.forward = forward;
	}

	public void add(short e) {
		if (point >= data.length) {
			return;
		}
		data[point] = e;
		movePointForward();
	}

	public void addAtHead(short pixel) {
		movePointBack();
		data[point] = pixel;
		// Head adds fill the array from its end, so a copy takes the whole array.
		wrapped = true;
	}

	private void movePointBack() {
		point--;
		point = (point + data.length) % data.length;
	}

	private void movePointForward() {
		point++;
		// wrapped is set when point reaches the last index, one add before it returns to 0; with
		// length 4, three adds set it.
		if (point >= data.length - 1) {
			wrapped = true;
		}
		point = point % data.length;
	}

	/**
	 * Returns the backing array itself, so changes made through it alter the queue.
	 */
	public short[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	/**
	 * When not wrapped, this is point plus one: after two adds point is 2, and this reports 3.
	 */
	public int getDataLen() {
		if (wrapped)
			return data.length;
		else
			return point + 1;
	}

	public void print() {
		for (int i = 0; i < data.length; i++) {
			Log.v("CircularQueue", "data[" + i + "]=" + data[i]);
		}
		Log.v("CircularQueue", "point=" + point);
	}
}
