/*
 * Keeps the most recent raw ECG samples, in one PackageQueue per channel. Each queue is sized to
 * the sampling frequency times the number of seconds, 30 by default. add splits each package
 * across the channels and getData rebuilds one. Most methods synchronize on the instance, so all
 * channels of one package are written or read together.
 */
package com.valbedor.param.ecg;

import com.valbedor.common.Collector;

public class EcgPackageCache {
	static int DEFAULT_SECONDS = 30;
	PackageQueue[] channels;
	int singleChannelLength = 0;
	EcgConstant.ECG_TYPE type;
	int seconds;
	
	public EcgPackageCache(int	seconds,Collector collector){
		this.seconds = seconds;
		// Example: 250 samples per second over 30 seconds gives 7500 values per channel.
		singleChannelLength = collector.getmEcgSamplingFrequency() * seconds;
		type = collector.getmEcgType();
	 	channels = new  PackageQueue[EcgConstant.ECG_TYPE.getChannelNum(type)];
	 	if(channels != null){
			for(int i =0;i<channels.length;i++){
	 			channels[i] = new PackageQueue(singleChannelLength,(short)0);
	 		}
	 	}
	 	
	}	
	 
	public EcgPackageCache(EcgPackageCache cache){
		channels = cache.copyChannels();
		type = cache.getType();
		singleChannelLength = cache.getSingleChannelLength();
		seconds = cache.seconds;
	}
	public EcgPackageCache(Collector collector){
		this(DEFAULT_SECONDS,collector);
	}
	
	/**
	 * Lets each queue adjust itself, then takes channel 0's new length as the shared length.
	 */
	public void redjust(){
		synchronized(this){
			if(channels != null){
				for(int i = 0;i<channels.length;i++){
					channels[i].redjust();
				}
				singleChannelLength = channels[0].getLength();
			}
		}
	}
	
	/**
	 * Replaces every queue with a new one built from the current length, which discards earlier
	 * samples.
	 */
	public void init(){
		synchronized(this){
			if(channels != null){
				for(int i =0;i<channels.length;i++){
		 			channels[i] = new PackageQueue(singleChannelLength,(short)0);
		 		}
			}
		}
	}
	
	public int getSingleChannelLength() {
		synchronized(this){
			return singleChannelLength;
		}
	}

	public EcgConstant.ECG_TYPE getType() {
		return type;
	}
	
	/**
	 * A package whose length is not the channel count is ignored.
	 */
	public void add(short[] dataPackage){
		if(dataPackage.length != channels.length) return;
		synchronized(this){
			for(int i =0;i<channels.length;i++){
				channels[i].add(dataPackage[i]);
			}	
		}
	}
	
	public void print(){
		for(int i =0;i<channels.length;i++){
			channels[i].print();
		}
	}
	
	/**
	 * 从最新数据开始向前获取固定数据单个通道的数据
	 * @param count
	 * @return
	 */
	public short[][] getDataFromEnd(int count){
		// All rows come from getData(count) under a single lock, so they reflect the same moment
		// across channels.
		synchronized(this){
			short[][] result = new short[channels.length][];
			for(int i = 0;i<channels.length;i++){
				result[i] = channels[i].getData(count);
			}
			return result;
		}
	}

	public EcgPackageCache copy() {
		synchronized(this){
			return new EcgPackageCache(this);
		}
	}

	
	/**
	 * Builds one package holding the value at index from each channel.
	 */
	public short[] getData(int index) {
		synchronized(this){
			short[] result = new short[channels.length];
			for(int i =0;i<channels.length;i++){
				result[i] = channels[i].getValue(index);
			}
			return result;
		}
	}
	
	/**
	 * Runs on the source cache from the copy constructor. When reached through copy, that lock is
	 * already held, and getChannels takes it again, which Java's reentrant monitors allow.
	 */
	private PackageQueue[] copyChannels() {
		PackageQueue[] channels = getChannels();
		PackageQueue[] result = new PackageQueue[channels.length];
		for(int i =0;i<result.length;i++){
			result[i] = channels[i].copy();
		}
		return result;
	}
	
	public PackageQueue[] getChannels(){
		synchronized(this){
			return channels;
		}
	}
}
