/*
 * Fixed-capacity ring buffer of short values. head is the slot the next add writes to, and count,
 * capped at capacity, is how many values are held. Once the buffer is full, each add overwrites
 * the oldest value. getData returns a run of recent values, oldest first, and getValue reads
 * relative to head. copy followed by redjust gives a snapshot trimmed to the values actually
 * written.
 */
package com.valbedor.param.ecg;

import android.util.Log;

public class PackageQueue {

	short[] data;
	int head = 0;
	int count = 0;
	final short defaultValue;

	public PackageQueue(int size, short defValue) {
		assert (size > 0);
		defaultValue = defValue;
		data = new short[size];
		initAllData(defValue);
	}

	public PackageQueue(PackageQueue pkg) {
		assert (pkg != null);
		synchronized (pkg) {
			data = pkg.copyDataArray();
			defaultValue = pkg.defaultValue;
			count = pkg.count;
			// The copy keeps the full-size array, so head stays where it was; redjust moves it to
			// 0 when it trims the array.
			head = pkg.head;
		}
	}

	public boolean isDefaultValue(short value) {
		if (value == defaultValue) {
			return true;
		}
		return false;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	private void initAllData(short value) {
		synchronized (this) {
			for (int i = 0; i < data.length; i++) {
				data[i] = value;
			}
			head = 0;
			count = 0;
		}
	}

	public void add(short value) {
		synchronized (this) {
			data[head] = value;
			count++;
			if (count > data.length)
				count = data.length;
			movePoint();
		}
	}

	public void addArray(short[] array) {
		synchronized (this) {
			for (int i = 0; i < array.length; i++) {
				data[head] = array[i];
				count++;
				movePoint();
			}
			// count may pass capacity inside the loop and is capped once after it.
			if (count > data.length)
				count = data.length;
		}
	}

	private void movePoint() {
		head++;
		// Wraps head to 0 after the last slot, and adding the length keeps the value non-negative.
		head = (head + data.length) % data.length;
	}

	/**
	 * @param offset
	 *            距离当前头点的偏移,大于等于0.
	 * @param len
	 *            要获取的数据长度.
	 * @return 滑动到当前头的前整个数组的offset开始的情况,0表示滑到当前，1表示滑到到头索引,往后的N时间前的len个点.
	 */
	public short[] getData(int offset, int len) {
		assert (offset >= 0 && len > 0);
		if (len + offset > data.length) {
			return null;
		}
		synchronized (this) {
			int realLen = Math.min(len, getLength());
			short[] ret = new short[realLen];
			// Start of the run that ends offset values before the newest. For example, capacity 5
			// after adding 1 to 7 holds [6,7,3,4,5] with head 2: getData(0,3) starts at slot 4 and
			// returns 5, 6, 7, and getData(1,2) returns 5, 6.
			int pt = (head - realLen - offset + data.length) % data.length;
			for (int i = 0; i < realLen; i++) {
				ret[i] = data[nextPoint(pt + i)];
			}
			return ret;
		}
	}

	public short getValue(int offset) {
		// Offset 0 is the slot at head, which holds the oldest value when the buffer is full, and
		// −1 is the newest. In the example above, getValue(0) is 3 and getValue(−1) is 7.
		return data[(head + offset + data.length) % data.length];
	}

	private short[] copyDataArray() {
		short[] copy = new short[data.length];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = data[i];
		}
		return copy;
	}

	public short[] getData(int len) {
		return getData(0, len);
	}

	private int nextPoint(int position) {
		position = position % data.length;
		return position;
	}

	public int getLength() {
		synchronized (this) {
			if (count > data.length)
				return data.length;
			else
				return count;
		}
	}

	boolean isFull() {
		synchronized (this) {
			if (count == data.length)
				return true;
			else
				return false;
		}
	}

	/**
	 * It is helpful to reduce the queue if it is not full.
	 */
	public void redjust() {
		if (isFull()) {
			return;
		}
		synchronized (this) {
			// When the buffer is not full, head has not yet wrapped, so the values sit in order in
			// slots 0 to count − 1. For example, 4 values in a capacity-10 queue become a 4-slot
			// array.
			int length = getLength();
			short[] reduce = new short[length];
			System.arraycopy(data, 0, reduce, 0, length);
			data = reduce;
			// The trimmed array is full, so the next add overwrites the oldest value.
			head = 0;
		}
	}

	public void print() {
		Log.v("arrayQueue", "point=" + head + ",len=" + count);
		for (int i = 0; i < data.length; i++) {
			Log.v("arrayQueue", "mdata[" + i + "]=" + data[i]);
		}
	}

	public PackageQueue copy() {
		return new PackageQueue(this);
	}
}
