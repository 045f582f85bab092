/*
 * Fixed-size circular store of AudioData. Each write wraps the item with the running write count
 * as its index and overwrites the oldest slot. Readers address slots directly and compare indices
 * to spot new data.
 */
package com.valbedor.audio.io;

/**
 * 环形缓冲区
 *
 */
public class RingBuffer {

    private int writePoint = 0; //写的位置
    private AudioData[] buffer;
    private int size = -1; //大小
    private long count = 0;	// 写的总个数
    private int lastPoint = 0;

    /**
     * 构造方法
     * @param mSize
     */
    public RingBuffer(int mSize){
        init(mSize);
    }

    /**
     * 初始化
     * @param mSize
     */
    private void init(int mSize){
        writePoint = 0;
        count = 0;
        buffer = new AudioData[mSize];
        size = mSize;
    }

    public int getLastPoint() {
        return lastPoint;
    }

    /**
     * 判断是否已满
     */
    public boolean isFull(){
        // Stays true after the first wrap.
        return count >= size;
    }

    /**
     * 缓冲区的大小
     */
    public int getSize() {
        return size;
    }

    public void addData(byte data){
        addObject(data);
    }

    public void addData(short[] data){
        if (data != null ) {
            addObject(data);
        }
    }

    /**
     * 添加对象
     * @param data
     */
    public void addObject(Object data){
        // The index is the count before this write, so indices start at 0 and rise by one per
        // write.
        buffer[writePoint] = new AudioData(count, data);
        lastPoint = writePoint;
        writePoint++;
        if(writePoint >= size)
            writePoint = 0;
        count++;
    }

    /**
     * 读取指定位置
     * @param postion
     */
    public AudioData readData(int postion){
    	// Returns null for a position outside the array or an unwritten slot.
    	if (postion < 0) {
    		return null;
    	}
        if (postion > buffer.length-1) {
        	return null;
        }
        AudioData ret = buffer[postion];
        return ret;
    }


    /**
     * 清空缓存
     */
    public void clear(){
        init(size);
    }
}
