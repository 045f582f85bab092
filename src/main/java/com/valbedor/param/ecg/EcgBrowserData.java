/*
 * Groups the parts behind an ECG browse view: a pixel cache of drawn points, a cache of raw sample
 * packages, and a converter that turns packages into pixels through a supplied counter. Each part
 * is created by its own init method. addPixel silently drops pixels before initEcgChannels, while
 * add2Cache and addPackage use their part without a null check.
 */
package com.valbedor.param.ecg;

import android.util.Log;

import com.valbedor.common.Collector;

public class EcgBrowserData {
	private EcgPixelCache mEcgChannels;
	private EcgConstant.ECG_TYPE ecgType;
	private EcgPackageCache mEcgPackageCache;
	private EcgCountPackageToPixel mEcgCountPackageToPixel;
	
	public void addPixel(short[] pixels){
		if(mEcgChannels == null) return;
		mEcgChannels.add(pixels);
	}
	
	public void initEcgChannels(EcgConstant.ECG_TYPE type,int singleChannelMaxPixels){
		ecgType = type;
		mEcgChannels = new EcgPixelCache(type,singleChannelMaxPixels);
		Log.i("EcgBrowserData", "---initEcgChannels--- width:"+singleChannelMaxPixels+",type:"+type.name());
	}
	
	public EcgConstant.ECG_TYPE getEcgType(){
		return ecgType;
	}
	
	public int getEcgChannelNum(){
		if(ecgType == null) return 0;
		return EcgConstant.ECG_TYPE.getChannelNum(ecgType);
	}
	
	public EcgPixelCache getEcgPixelCache(){
		return mEcgChannels;
	}
	
	public EcgPackageCache getEcgPackageCache(){
		return mEcgPackageCache;
	}

	public void initPackageToPixel(EcgCountPackageToPixel.EcgCounter ec) {
		mEcgCountPackageToPixel = new EcgCountPackageToPixel(ec);
		Log.i("EcgBrowserData", "---initPackageToPixel--- ");
	}

	public void add2Cache(short[] ecgPackage) {
		mEcgPackageCache.add(ecgPackage);
	}

	/**
	 * Packages whose length differs from the channel count of the current type are dropped. Before
	 * initEcgChannels that count is 0, so every package is dropped.
	 */
	public void addPackage(short[] ecgPackage) {
		if(ecgPackage.length != getEcgChannelNum()){
			return;
		}
		mEcgCountPackageToPixel.addPackage(ecgPackage);
	}

	public void initEcgPackageCache(Collector collector) {
		mEcgPackageCache = new EcgPackageCache(collector);
		Log.i("EcgBrowserData", "---initEcgPackageCache--- ");
	}

	/**
	 * Only the package cache is reset; the pixel cache and the converter keep their contents.
	 */
	public void clearValues() {
		Log.i("EcgBrowserData", "---clearValues--- ");
		if(mEcgPackageCache!=null){
			mEcgPackageCache.init();
			Log.i("EcgBrowserData", "---clearValues--- EcgPackageCache.init ");
		}
	}
}
