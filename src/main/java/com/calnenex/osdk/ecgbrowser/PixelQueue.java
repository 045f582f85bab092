/*
 * Fixed-size int buffer with a cursor, point, that wraps around the array. add writes at the
 * cursor and advances it, and addAtHead steps back and then writes. The full flag makes copies and
 * getDataLen cover the whole array instead of the first point + 1 slots. getValue reads by
 * absolute index in forward mode, or relative to the cursor otherwise. Only the reset in
 * initAllData is synchronized.
 */
package com.calnenex.osdk.ecgbrowser;

import android.util.Log;

public class PixelQueue {
    final int[] data;
    final int initValue;
    int point = 0;
    boolean forward = true;
    int dataLength = 0;
    boolean full = false;

    /**
     * The width argument is the fill value: every slot starts at it, and init restores it later.
     */
    public PixelQueue(int length, int width, boolean mode) {
        data = new int[length];
        dataLength = length;
        initValue = width;
        changeMode(mode);
        initAllData(width);
    }

    /**
     * The copy is marked full with its cursor on the last slot, so its getDataLen equals the
     * copied length.
     */
    public PixelQueue(PixelQueue copy) {
        data = copy.copyData();
        dataLength = data.length;
        initValue = copy.initValue;
        changeMode(copy.forward);
        point = dataLength - 1;
        full = true;
    }

    public boolean isForward() {
        return forward;
    }

    public int getPoint() {
        return point;
    }

    public void init() {
        initAllData(initValue);
    }

    private void initAllData(int val) {
        synchronized (this) {
            for (int i = 0; i < data.length; i++) {
                data[i] = val;
            }
            point = 0;
            full = false;
        }
    }

    /**
     * 读标记
     */
    public int getValue(final int pstn) {
        // Example with dataLength 10 and point 3: forward with pstn 12 reads data[2], and
        // non-forward with pstn 8 reads data[(3+8)%10] = data[1].
        int p = forward ? pstn % dataLength : (point + pstn) %
                dataLength;
        return data[p];
    }

    public PixelQueue copy() {
        return new PixelQueue(this);
    }

    /**
     * Copies from index 0 either the whole array or getDataLen entries, and returns null if that
     * length is not positive.
     */
    private int[] copyData() {
        int[] copy;
        int len;
        if (full) {
            len = dataLength;
            copy = new int[len];
        } else {
            len = getDataLen();
            copy = new int[len];
        }
        if (len <= 0) {
            return null;
        }
        for (int i = 0; i < copy.length; i++) {
            copy[i] = data[i];
        }
        return copy;
    }

    public void changeMode(boolean forward) {
        this.forward = forward;
    }

    public void add(int e) {
        if (point >= data.length) {
            return;
        } else {
            // The slot is overwritten before the cursor moves; because the cursor wraps to 0 after
            // the last slot, old values are overwritten.
            data[point] = e;
            movePointForward();
        }
    }

    /**
     * 添加到头
     */
    public void addAtHead(int e) {
        movePointBack();
        data[point] = e;
        // Head adds fill the array from its end, so a copy takes the whole array.
        full = true;
    }

    private void movePointBack() {
        point--;
        // Adding the length before the modulo keeps the index non-negative, so with length 10 a
        // cursor at 0 moves to 9.
        point += data.length;
        point %= data.length;
    }

    private void movePointForward() {
        point++;
        // full is set once the cursor reaches the last index; with length 10 the ninth add moves
        // point to 9 and sets full, and the tenth wraps it to 0.
        if (point >= data.length - 1) {
            full = true;
        }
        point %= data.length;
    }


    public int[] getData() {
        // This returns the backing array itself, so writes to it change the queue.
        return data;
    }

    public int getLength() {
        return data.length;
    }

    public int getDataLen() {
        // Before full it counts through the cursor slot, so after 3 adds with point 3 it returns
        // 4.
        return full ? data.length : point + 1;
    }

    public void print() {
        for (int i = 0; i < data.length; i++) {
            Log.v("CircularQueue", "data[" + i + "]=" + data[i]);
        }
        Log.v("CircularQueue", "point=" + point);
    }

}
