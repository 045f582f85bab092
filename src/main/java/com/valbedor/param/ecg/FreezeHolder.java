/*
 * Freezes a live ECG view. Under the live package cache's lock it copies that cache, trims the
 * copy and records the channel count. It then converts the copy into a new pixel cache for
 * browsing. The conversion runs every stored package through an EcgCountPackageToPixel that is
 * given this object as its EcgCounter, so the counter reads packages per pixel, sampling frequency
 * and channel count from here. addPixel appends pixels to pixelCache. changeSpeed repeats the
 * conversion using the browser's current packages per pixel.
 */
package com.valbedor.param.ecg;

import com.valbedor.common.Collector;

public class FreezeHolder implements EcgCountPackageToPixel.EcgCounter {

	public interface Browser {
		public Collector getmCollector();

		public float getOnePixelPackageNum();
	}

	private int mCachePixelNum;
	private Browser mEcgBrowser;

	private int mEcgChannelNum;

	EcgCountPackageToPixel pixelCounter;

	private EcgPackageCache mEcgCache;
	EcgPixelCache pixelCache;

	public FreezeHolder(EcgPixelCache ecgCache, EcgPackageCache pkgCaCache,
			Browser browser) {
		synchronized (pkgCaCache) {
			System.currentTimeMillis();
			mEcgBrowser = browser;
			mEcgCache = pkgCaCache.copy();
			mEcgCache.redjust();
			System.currentTimeMillis();
			mEcgChannelNum = ecgCache.getChannelsNum();

		}
		rebuildPixels();
	}

	public void changeSpeed() {
		rebuildPixels();
	}

	void rebuildPixels() {
		// Replaces both the counter and the pixel cache, so queues fetched before a speed change
		// still belong to the old cache.
		pixelCounter = new EcgCountPackageToPixel(this);
		// Pixel width of the frozen data: 1000 packages per channel at 2.5 packages per pixel
		// gives 400, with the fraction dropped.
		mCachePixelNum = (int) (mEcgCache.getSingleChannelLength() / mEcgBrowser
				.getOnePixelPackageNum());
		pixelCache = new EcgPixelCache(mEcgBrowser.getmCollector()
				.getmEcgType(), mCachePixelNum);
		int pkgNum = mEcgCache.singleChannelLength;
		for (int i = 0; i < pkgNum; i++) {
			short[] pkg = mEcgCache.getData(i);
			pixelCounter.addPackage(pkg);
		}
		pixelCache.redjust();
	}

	public int getPixelNum() {
		return pixelCache.getSingleChannelWidth();
	}

	public int getmCachePixelNum() {
		return mCachePixelNum;
	}

	int rollingCount = 0;
	FreezeRollingFinishCallBack finishCallBack;

	public void setFinishCallBack(FreezeRollingFinishCallBack finishCallBack) {
		this.finishCallBack = finishCallBack;
	}

	public void backFromFreeze() {
	}

	public boolean isRoling() {
		return rollingCount > 0;
	}

	/**
	 * finishCallBack is called without a null check, so it must be set before this runs while
	 * rollingCount is positive.
	 */
	public void updataRolling() {
		if (isRoling()) {
			finishCallBack.finish();
		}
	}

	public PixelQueue[] getFreezeEcgPixelQueue() {
		return pixelCache.getChannels();
	}

	/**
	 * Returns the frozen ECG pixel cache.
	 * 
	 * @return
	 */
	public EcgPixelCache getEcg() {
		return pixelCache;
	}

	@Override
	public float getmEcgSamplingFrequency() {
		return Collector.getShareCollector().getmEcgSamplingFrequency();
	}

	@Override
	public void addPixel(short[] pixel) {
		pixelCache.add(pixel);

	}

	@Override
	public float getOnePixelPackageNum() {
		return mEcgBrowser.getOnePixelPackageNum();
	}

	@Override
	public int getEcgNum() {
		return mEcgChannelNum;
	}
}
