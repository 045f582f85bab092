/*
 * Lets the real-time ECG view page through a stored recording that a DataSourceReader supplies in
 * numbered packages. Setters and horizontal drags only store a requested package position in
 * packageOffset. On each drawing check, flashData compares that position with lastDrawnOffset and,
 * when they differ, realOffset loads the visible window. Loading the window works out the range
 * around the position, tells the reader and the DataSourceIndex listener which seconds are shown,
 * moves the scroll bar and feeds every package through ecgPackage. drawFrame then draws the scroll
 * bar and the time line on top, shifting the time line by offsetx.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DataSourceEcgBrowser extends RealTimeEcgBrowser {
	private DataSourceReader mDataSourceReader;
	private DataSourceIndex mDataSourceIndex;

	public boolean isShowTimeString() {
		return showTimeString;
	}

	public void setShowTimeString(boolean showTimeString) {
		this.showTimeString = showTimeString;
	}

	private boolean showTimeString = true;
	private ScrollBar mScrollBar = new ScrollBar();
	private TimeLine mTimeLine = new TimeLine();
	/**
	 * Holds the requested package position and is only changed through setOffsetPackageTo. It
	 * stays at -1 when nothing valid has been set or the source has no packages.
	 */
	AtomicLong packageOffset = new AtomicLong(-1);
	/**
	 * Holds the position that was last loaded into the view. Setting it to -1 forces flashData to
	 * reload whenever packageOffset holds a real position, even if that position has not changed.
	 */
	AtomicLong lastDrawnOffset = new AtomicLong(-1);
	/**
	 * Pixel shift passed to the time line so its ticks follow the scrolled data; it is 0 when the
	 * whole record is narrower than one screen.
	 */
	private float offsetx=0.0f;

	public DataSourceEcgBrowser(Context context) {
		this(context, null);
	}

	public DataSourceEcgBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DataSourceEcgBrowser(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Default scroll-bar colours; callers can replace them with setMyScrollbarColor.
		this.setMyScrollbarColor(Color.WHITE, 0x44FF0000);
	}

	public void setDataSourceIndex(DataSourceIndex dataSourceIndex) {
		this.mDataSourceIndex = dataSourceIndex;
	}

	public void setDataSourceReader(DataSourceReader dataSource) {
		this.mDataSourceReader = dataSource;
		// Resetting to -1 before jumping to 0 makes the new source load on the next drawing check,
		// even if the old offset was already 0.
		lastDrawnOffset.set(-1);
		setOffsetPackageTo(0);
	}

	/**
	 * Converts seconds to packages with getSample: for example sec 3 with a sample of 250 gives
	 * package 750. A value of -1 is passed through unchanged and means the last package.
	 */
	public boolean setOffsetTimeTo(int sec) {
		if (this.mDataSourceReader == null)
			return false;
		if (sec == -1)
			return setOffsetPackageTo(-1);
		else
			return setOffsetPackageTo(sec * mDataSourceReader.getSample());
	}

	/**
	 * Accepts values from -1 to count-1, where -1 maps to count-1. It only stores the position;
	 * the actual load waits for flashData.
	 */
	public boolean setOffsetPackageTo(final long start) {
		if (this.mDataSourceReader == null)
			return false;
		long count = mDataSourceReader.getPackageNum();
		if (start < -1 || start >= count)
			return false;
		long newOff=start;
		if(start==-1)
			newOff=count-1;
		packageOffset.set(newOff);
		return true;
	}

	/**
	 * Centres a window of newWidth packages on start, clamped to both ends of the record. Example
	 * with count 10000 and width 1000: start 9800 is limited to 9500, so the window covers 9000 to
	 * 10000 with centre 9500. Start 100 gives -400, which is raised to 0, so the window covers 0
	 * to 1000 with centre 500.
	 */
	private void realOffset(final long start) {
		if (this.mDataSourceReader == null)
			return;
		long count = mDataSourceReader.getPackageNum();
		if (start < 0 || start > count - 1)
			return;

		float newWidth =  this.getNewChannelWidth();

		float countf=count;
		// Keeps the window's right edge from passing the last package.
		float realOffset=Math.min((long)(countf-newWidth/2), start);
		long start2show=(long)(realOffset-newWidth/2);
		if(start2show<0)
		    start2show=0;
		long package4updateIndex=(long)(start2show+newWidth/2);
		long end2show = Math.min(Float.valueOf(start2show+newWidth).longValue(), count);
		// Integer division truncates, so centre 9500 with a sample of 250 becomes second 38.
		int index4updateIndex=(int)(package4updateIndex/mDataSourceReader.getSample());
		int start2showSec=(int)(start2show/mDataSourceReader.getSample());
		int end2showSec=(int)(end2show/mDataSourceReader.getSample());
		mDataSourceReader.updateIndex(index4updateIndex);// 当值的显示更新
		mScrollBar.setValue((int) start2show,(int) end2show);
		updateIndex(index4updateIndex,start2showSec,end2showSec);

		int realoffs=(int)(end2show-start2show);
		// The read length is end2show-start2show, which is shorter than newWidth when the record
		// itself is shorter than one screen.
		java.util.ArrayList<int[]> packages = mDataSourceReader.read(start2show,
				realoffs);

		for (int[] ds : packages)
			ecgPackage(ds);
		// 数据不足一屏时用零值补齐
		if((int)(newWidth-countf)>0)
		{
			int[] nulldata=new int[1];
			nulldata[0]=0;
			for(int i=0;i<(int)(newWidth-countf);i++)
			    ecgPackage(nulldata);
			offsetx=0;
		}
		else
		{
		    // Shifts the time line left by the pixels of every package before the window: 9000
		    // packages at 0.5 px each gives -4500.
		    offsetx=-start2show*this.getScale().getOnePackageNumPixel();
		}
	}

	private void updateIndex(int center, int start, int end) {
		if (this.mDataSourceIndex != null) {
			mDataSourceIndex.updateIndex(center, start, end);
		}
	}

	@Override
	public void checkOnDrawing() {
		// flashData runs after the parent's check. The scroll bar and time line are then
		// re-measured on every call, so they follow changes to the view rect and the scale.
		super.checkOnDrawing();
		flashData();
		initScrollBar();
		this.initTimeLine();		
	}
	

	private void initTimeLine() {
		float bfontsize = displayRuler.mm2XPixelNums(getSpeedGainFontSize());
		mTimeLine.setFontSize(bfontsize);
		mTimeLine.setLineColor(getStandLineColor());
		mTimeLine.setStringColor(getLeadTagColor());
		float mPixelNumPerSec = this.getScale().getPixelNumPerSec();
		mTimeLine.setSecondWidth(mPixelNumPerSec);
		float linehigh = displayRuler.mm2XPixelNums(0.15f);
		mTimeLine.setLineHigh(linehigh);
		float linebottom = displayRuler.mm2XPixelNums(2.5f);
		mTimeLine.setLineBottom(linebottom);
		float linshortehigh = displayRuler.mm2XPixelNums(0.5f);
		mTimeLine.setShortLineHigh(linshortehigh);
	}

	private void initScrollBar() {
		float linewidth = displayRuler.mm2XPixelNums(0.15f);
		float itemheight = displayRuler.mm2XPixelNums(0.5f);
		if(this.mDataSourceReader==null)
			return ;
		long count=(long)mDataSourceReader.getPackageNum();
		Rect rcTopClient = this.getRect();
		// The scroll bar occupies a strip 0.5 mm high across the top of the view rect, and its
		// range is the total package count.
		Rect rcTopCLient2=new Rect(rcTopClient.left,rcTopClient.top,rcTopClient.right,(int)(rcTopClient.top+itemheight));
		mScrollBar.set(rcTopCLient2, (int)count,(int) linewidth);
	}

	public void setMyScrollbarColor(int color, int color2) {
		mScrollBar.setColor(color, color2);
	}

	private void flashData() {
		float newWidth = this.getNewChannelWidth();
		// While the channel width is not positive, lastDrawnOffset is left alone, so the pending
		// load still happens once a width is available.
		if (newWidth <= 0)
			return;
		long i = packageOffset.get();
		if (i != lastDrawnOffset.get()) {
			lastDrawnOffset.set(i);
			realOffset(i);
		}
	}

	@Override
	protected void onEcgCleared() {
		// After the view's buffer is cleared, the reset lastDrawnOffset makes flashData reload the
		// current position. setOffsetPackageTo checks that position again against the source.
		long i = packageOffset.get();
		lastDrawnOffset.set(-1);
		this.setOffsetPackageTo(i);
	}

	@Override
	protected void refreshAfterZoom() {
		super.refreshAfterZoom();
		this.onEcgCleared();
	}

	@Override
	protected void onHorizontalScroll(float xoffset) {
		super.onHorizontalScroll(xoffset);
		this.moveX(xoffset);
	}

	/**
	 * Converts a drag in pixels to packages: 2 packages per pixel and 50 px gives +100. A result
	 * of exactly -1 becomes 0 so that a small backward drag at the start does not jump to the end.
	 * Other negative results are rejected and return false.
	 */
	public boolean moveX(float offsetx) {
		float np = getScale().getOnePixelPackageNum();
		long newX = (long) (packageOffset.get() + np * offsetx);
		return setOffsetPackageTo(newX==-1? 0:newX);
	}

	public boolean moveY(float offsetY) {

		// Vertical movement only changes the inherited offsetY, and only when canScrollVertically
		// allows it.
		if (this.canScrollVertically(offsetY)) {
			this.offsetY -= offsetY;
			return true;
		}
		return false;
	}

	@Override
	public void drawFrame(Canvas canvas) {
		// The scroll bar and the time labels are drawn after the parent's frame so they lie over
		// the traces.
		super.drawFrame(canvas);
		mScrollBar.drawScrollBar(canvas);
		if(showTimeString)
			mTimeLine.drawTimeString(canvas, this.getRect(),offsetx);
	}

	/**
	 * getPackageNum gives the package count, and read(start, pkgNum) returns one int array per
	 * package, each of which is passed to ecgPackage. getSample divides package numbers into
	 * seconds, and updateIndex receives the centre second of the window.
	 */
	public static interface DataSourceReader {
		long getPackageNum();

		ArrayList<int[]> read(long start, int pkgNum);

		long getDataStartTime();

		int getSample();

		void updateIndex(int index);
	}

	/**
	 * Receives the centre, first and last seconds of the window currently shown.
	 */
	public static interface DataSourceIndex{
		void updateIndex(int center, int start, int end);
	}
}
