/*
 * Holds the drawn pixel values of each ECG channel, one PixelQueue per channel of the type's
 * channel count, all created with the same width. Channel 0 is the reference for position,
 * direction and width. changeMode and add act on every queue so that the channels stay in step.
 */
package com.valbedor.param.ecg;

public class EcgPixelCache {
	PixelQueue[] channels;
	int singleChannelWidth = 0;
	public EcgPixelCache(EcgConstant.ECG_TYPE ecgType,int singleChannelWidth){
		this.singleChannelWidth = singleChannelWidth;
		channels = new PixelQueue[EcgConstant.ECG_TYPE.getChannelNum(ecgType)];
		if(channels != null){
			for(int i =0;i<channels.length;i++){
				channels[i] = new PixelQueue(this.singleChannelWidth,(short)0,true);
	 		}
	 	}
	}
	
	/**
	 * Replaces each queue with its copy, then reads the shared width back from channel 0's
	 * capacity.
	 */
	public void redjust(){
		PixelQueue[] pQueue = new PixelQueue[getChannelsNum()];
		for(int i =0;i<pQueue.length;i++){
			pQueue[i] = channels[i].copy();
		}
		channels = pQueue;
		singleChannelWidth = pQueue[0].capacity;
	}
	
	public int getChannelsNum(){
		return channels.length;
	}
	
	/**
	 * Flips all channels to the opposite of channel 0's current direction.
	 */
	public void changeMode(){
		boolean forward = channels[0].forward;
		changeMode(!forward);
	}
	
	public void changeMode(boolean forward){
		for(int i =0;i<channels.length;i++){
			channels[i].changeMode(forward);
		}
	}
	public void print(){
		
	}
	/**
	 * 获得该channel对应点的index 位置；
	 */
	public int getPoint(){
		if(channels == null || channels[0] == null)
			return 0;
		return channels[0].getPoint();
	}
	public boolean isForward(){
		if(channels == null || channels[0] == null)
			return true;
		return channels[0].isForward();
	}

	/**
	 * A pixel array whose length does not match the channel count is dropped.
	 */
	public void add(short[] pixels) {
		if(pixels.length != channels.length) return;
		for(int i =0;i<channels.length;i++){
			channels[i].add(pixels[i]);
		}
	}
	
	public void addAtHead(short []pixels){
		if(pixels.length != channels.length) return;
		for(int i =0;i<channels.length;i++){
			channels[i].addAtHead(pixels[i]);
		}
	}

	public int getSingleChannelWidth() {
		return singleChannelWidth;
	}

	public PixelQueue[] getChannels() {
		return channels;
	}

	public short[] getValue(int point) {
		short[] result = new short[getChannelsNum()];
		for(int i =0;i<result.length;i++){
			result[i] = channels[i].getValue(point);
		}
		return result;
	}

	public void init() {
		for(int i =0;i<channels.length;i++){
			channels[i].init();
		}
	}	
}
