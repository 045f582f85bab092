/*
 * Loads one recorded file from an indexed set of ECG recordings and keeps one period of its
 * samples ready for drawing. The constructor picks a file index and decodes the header's type,
 * rate and gain ids into a Collector, a Scale and a render. It then calls flushData, which sizes
 * the sample holders, reads the file and pushes every ECG frame through EcgCountPackageToPixel,
 * whose addPixel callback fills the pixel cache. The class also caches header record times of
 * neighbouring files, converts screen x positions to seconds for mark-event lookups and the time
 * ruler, and answers per-second temperature and motion queries. markLock guards markEvents, and
 * flushData runs synchronized on the panel.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;

import com.valbedor.acclib.AccConstant;
import com.valbedor.acclib.AccVector;
import com.valbedor.common.Collector;
import com.valbedor.common.DeviceType;
import com.valbedor.common.Screen;
import com.valbedor.file.EcgTempAccFileReader;
import com.valbedor.file.Header;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EventData;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class EcgImportRecordPanel extends EcgTempAccFileReader implements EcgCountPackageToPixel.EcgCounter{
	/**
	 * Seconds of data loaded per flush. flushData resets it to DEFAULT_PERIOD and multiplies it by
	 * the sampling rate, the strides and the pixels per second to size the buffers.
	 */
	int period = 60;
	/**
	 * ecgDataCount is the next free slot in ecgHolders, which is also the number of frames stored
	 * so far. ecgSecondCount is bumped on each frame that starts a new second. initDataHolders
	 * resets both.
	 */
	int ecgSecondCount = 0;
	int ecgDataCount = 0;

	/**
	 * One slot per ECG sample frame. ecgData holds that frame's channel values after the 2048
	 * offset is removed, and stays null until addEcgData fills it.
	 */
	public static class EcgDataHolder
	{
		public short[] ecgData = null;
		public EcgDataHolder(){}
	}
	long fileLength;
	EcgDataHolder[] ecgHolders;
	
	InitInfoStringListener infoListener;
	public void setMinitInfoStringListener(InitInfoStringListener infoListener)
	{
		this.infoListener = infoListener;
	}
	
	
	AccData[] accDatas;
	TempData[] tempDatas;
	/**
	 * Temperature and motion samples per second: 1 by default, and 5 when the header's sample id
	 * for that type is 1. Per-second indices are multiplied by these strides to reach array slots.
	 */
	int tempStride = 1;
	int accStride = 1;
	float accPrecision = 0f;
	long pixelOffset = 0; 
	long panelStartTime = 0;
	long timeCursor = 0;
	// 全局事件信息
	LinkedList<MarkEvent> markEvents = null;
	Object markLock = new Object(); 
	
	
	Object dataLock = new Object();
	
	
	
	/**
	 * Header record time for each file index, so a file's header is not reopened. The constructor
	 * and loadFileInfo fill it, and getIndex only reads it.
	 */
	Hashtable<Integer, Long> recordTimes = new Hashtable<Integer, Long>();
	
	
	RecordFiles recordFiles;
	public boolean flushData = false;
	public static final String LONG_DATE_TIME = "%Y/%m/%d %H:%M:%S";
	public static final int DEFAULT_PERIOD = 60;
	Screen screen;
	
	// 文件数据 
	private int mBlockIndex;
	public EcgRender getmEcgRender()
	{
		return render;
	}
	public Scale getmScale()
	{
		return scale;
	}
	/**
	 * Answers only from the cache. It returns null for an index whose time has not yet been loaded
	 * by the constructor or updatePrevAndNext, even if the file exists.
	 */
	public SelectImportFile getIndex(int index)
	{
		Integer findindex = index;
		Log.d(getClass().getSimpleName(), "getIndex --  findindex="+findindex);
		if(recordTimes.containsKey(findindex))
		{
			Long time = recordTimes.get(findindex);
			SelectImportFile file = new SelectImportFile();
			file.index = index;
			file.time = time;
			return file;
		}
		return null;
	}
	boolean isIndexValid(int index)
	{
		if(recordFiles==null)
		{
			return false;
		}
		// Valid indices run from 0 to Size()-1; with no record set, every index is invalid.
		return index >=0 && index < recordFiles.Size();
	}
	
	public int getRecordSize()
	{
		if(recordFiles==null)
		{
			return 0;
		}
		return recordFiles.Size();
	}
	/**
	 * Caches the record times of the file before, the current one and the one after, so getIndex
	 * can answer for its neighbours. An IOException on one file is printed and the others are
	 * still tried. Header format exceptions propagate and stop the remaining loads.
	 */
	void updatePrevAndNext(int startindex) throws UnknowFileException, UnsupportedVersionException
	{
		Log.e(getClass().getSimpleName(), "updatePrevAndNext --- index="+startindex);
		
		int prev = startindex -1;
		if(isIndexValid(prev))
		{
			Log.e(getClass().getSimpleName(), "updatePrevAndNext --- prev="+prev);
			try
			{
				loadFileInfo(prev);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(isIndexValid(startindex))
		{
			Log.e(getClass().getSimpleName(), "updatePrevAndNext --- index="+startindex);
			try
			{
				loadFileInfo(startindex);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		int next = startindex +1;
		if(isIndexValid(next))
		{
			Log.e(getClass().getSimpleName(), "updatePrevAndNext --- next="+next);
			try
			{
				loadFileInfo(next);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Opens the file only when its time is not cached, keeps the header's recordTime, then closes
	 * it. It shares the inherited reader, so it must not run while another file is open for
	 * reading.
	 */
	void loadFileInfo(int index) throws IOException, UnknowFileException, UnsupportedVersionException
	{
		Integer key = index;
		if(!recordTimes.containsKey(key))
		{
			openFile(index);
			Header header = getmReader().getmHeader();
			Long time = header.recordTime; 
			Log.e(getClass().getSimpleName(), "readFileInfo-- key="+key+",time="+time);
	        recordTimes.put(key, time);
	        close();
		}
        
	}
	
	/**
	 * Clamps the requested file: -1 or any index at or past the last one selects the last file. A
	 * fresh pixel counter then replaces the old one, and flushData reloads that file's data.
	 */
	public void setTime(int index) throws UnknowFileException, UnsupportedVersionException
	{
		int len = recordFiles.Size();
		if(len==-1)
		{
			Log.w("EcgPanel", "record name:"+recordFiles.recordName+",len="+len);
			return ;
		}
		if(index==-1)
		{
			mBlockIndex = len-1;
		}
		else
		{
			if(index>=len-1)
			{
				mBlockIndex = len-1;
			}
			else
			{
				mBlockIndex = index;
			}
		}	
		countPackager = new EcgCountPackageToPixel(this);
		flushData();
	}
	public void readMarkEvent()
	{
		if(recordFiles==null)
		{
			return;
		}
		synchronized (markLock) 
		{
		}
	}
	public int markSize()
	{
		synchronized (markLock) 
		{
			if(markEvents==null||markEvents.isEmpty())
			{
				return 0;
			}
			
			return markEvents.size();
		}
	}
	public boolean existMarkEvent()
	{
		synchronized (markLock) 
		{
			if(markEvents==null||markEvents.isEmpty())
			{
				return false;
			}
			
			return true;
		}
	}
	/**
	 * LinkedList.clone is shallow, so the returned list holds the same MarkEvent objects as
	 * markEvents. Null is returned when there are no events. The nested existMarkEvent call
	 * retakes markLock, which is reentrant.
	 */
	public LinkedList<MarkEvent> copyMarkEvent()
	{
		synchronized (markLock) 
		{
			if(existMarkEvent())
			{
				LinkedList<MarkEvent> newlist = (LinkedList<MarkEvent>) markEvents.clone();
				return newlist;
			}
			return null;
		}
	}
	/**
	 * Converts the left and right screen columns to seconds from the panel start. It then fills
	 * container with each event whose time, ecg count divided by sampling rate, lies in that
	 * range, both ends included.
	 */
	public void getEventInScreen(int originX,int left,int right,LinkedList<MarkEvent> container)
	{
		if(!existMarkEvent())
		{
			return;
		}
		
       		float leftx = getTimeIndex(originX, left) + getPanelStartTime();
       		float rightx = getTimeIndex(originX, right) + getPanelStartTime();
       		float sampleFreq = getmEcgSamplingFrequency();
       		// The container lock is taken before markLock; other code that holds both should take
       		// them in the same order.
       		synchronized (container) 
       		{
       			container.clear();
       			MarkEvent cmp = null;
       			synchronized (markLock) {
	       			for(Iterator<MarkEvent> it = markEvents.iterator();it.hasNext();)
					{
	       				cmp = it.next();
	       				float ecgCount = (long)cmp.getEcgCount() / sampleFreq;
	       				if(ecgCount<=rightx && ecgCount >= leftx)
	       				{
	       					container.add(cmp);
	       				}
					}
       			}
       			
			}
		
	}
	/**
	 * Walks the events in list order and reports the nearest event left of the visible range as
	 * prev and the first event right of it as next, each with its list position. Both answers are
	 * meaningful only when markEvents is ordered by ecg count. For example, with event times 2, 5,
	 * 9 and 14 s and a visible range of 6 to 10 s, prev is the 5 s event at position 1 and next is
	 * the 14 s event at position 3.
	 */
	public void checkPreviousAndNext(int originX,int left,int right,PreviousAndNext pan)
	{
		if(!existMarkEvent())
		{
			return ;
		}
		if(pan==null)
		{
			return;
		}
			
		float leftx = getTimeIndex(originX, left) + getPanelStartTime();
		float rightx = getTimeIndex(originX, right) + getPanelStartTime();
		float sampleFreq = getmEcgSamplingFrequency();
		boolean prevset = false;
		boolean preFound = false;
		MarkEvent lastevent = null;
		long idx = 0;
		long lastIdx = 0;
		int index = 0;
		Integer rightIndex = -1;
		boolean nextset = false;
		synchronized (markLock) 
   		{

   			MarkEvent cmp = null;
   			for(Iterator<MarkEvent> it = markEvents.iterator();it.hasNext();)
			{
   				cmp = it.next();
   				idx = cmp.getEcgCount();
   				float ecgCount = idx / sampleFreq;
   				// Until an event at or after leftx is seen, lastevent keeps a copy of the latest
   				// earlier event. The first event at or after leftx publishes it as prev.
   				if(!preFound)
   				{
   					if(ecgCount < leftx)
   					{
   						lastevent = new MarkEvent(cmp);
   						lastIdx = index;
   					}
   					else
   					{
   						if(lastevent!=null)
   						{
   							pan.setPrev(lastevent, lastIdx);
   							prevset = true;
   						}
   						preFound = true;
   					}
   					
   				}
   				if(!nextset)
   				{
   					if(ecgCount > rightx)
   					{
   						MarkEvent nextev = new MarkEvent(cmp);
   						rightIndex = index;
   						pan.setNext(nextev, rightIndex);
   						nextset = true;
   					}
   				}
				index++;
			}
        }
		// When every event lies before leftx, preFound stays false and the last event becomes
		// prev. When the very first event is already inside the range, there is no prev and -1 is
		// reported.
		if(!prevset)
		{
			if(preFound)
			{
				pan.setPrev(null,-1);
			}
			else
			{
				if(lastevent!=null)
				{
					pan.setPrev(lastevent, lastIdx);
				}
				else
					pan.setPrev(null,-1);
			}
		}
		
		if(!nextset)
		{
			pan.setNext(null,-1);
			Log.d(getClass().getSimpleName(), "checkPreviousAndNext getNextEvent : no next");
		}
	}
	/**
	 * Returns a copy of the last event whose whole-second time, truncated by the long cast, is
	 * below the cursor's second x. It returns null when even the first event is at or after x.
	 * Because it stops at the first event not below x, the list order matters.
	 */
	public MarkEvent getPreviousEvent(int originX,int curx)
	{
		if(!existMarkEvent())
		{
			return null;
		}
			
		float x = getTimeIndex(originX, curx) + getPanelStartTime();
		float sampleFreq = getmEcgSamplingFrequency();
		synchronized (markLock) 
       		{
			MarkEvent ret = null;
			if((long)(markEvents.getFirst().getEcgCount()/sampleFreq)>=x)
			{
				return null;
			}
			MarkEvent cmp = null;
			long idx = 0;
			for(Iterator<MarkEvent> it = markEvents.iterator();it.hasNext();)
			{
				cmp = it.next();
				idx = (long)(cmp.getEcgCount()/sampleFreq);
				if(idx<x)
				{
					ret = new MarkEvent(cmp);
				}
				else if(idx>=x)
				{
					return ret;
				}
			}
			if(ret!=null) return ret;
        }
				
		return null;
	}
	/**
	 * Mirror of getPreviousEvent: it returns null when the last event is at or before x. Otherwise
	 * it returns a copy of the first event in list order whose truncated second is strictly
	 * greater than x.
	 */
	public MarkEvent getNextEvent(int originX,int curx)
	{
		
		if(!existMarkEvent())
		{
			return null;
		}
		
		float x = getTimeIndex(originX, curx) + getPanelStartTime();
		float sampleFreq = getmEcgSamplingFrequency();
		synchronized (markLock) {
			if((long)(markEvents.getLast().getEcgCount()/sampleFreq)<=x)
			{
				return null;
			}
			MarkEvent cmp = null;
			long idx = 0;
			for(Iterator<MarkEvent> it = markEvents.iterator();it.hasNext();)
			{
				cmp = it.next();
				idx = (long)(cmp.getEcgCount()/sampleFreq);
				if(idx>x)
				{
					MarkEvent ret = new MarkEvent(cmp);
					return ret;
				}
			}
		}
		
		return null;
	}
	public EcgConstant.ECG_TYPE getEcgType()
	{
		return ecgType;
	}
	/**
	 * Rebuilds everything for mBlockIndex in order: holders sized for one period, the file read, a
	 * new pixel cache, pixels generated from the holders, and the neighbour times cached. The
	 * public flushData flag is true while this runs.
	 */
	public void flushData() throws UnknowFileException, UnsupportedVersionException
	{
		synchronized (this) {

		flushData = true;
		period = DEFAULT_PERIOD;
		// Sizes one period of data. For example, at 500 Hz with accStride 5 and tempStride 1, this
		// makes 30000 ECG frames, 300 motion slots and 60 temperature slots. Samples arriving
		// through addEcgData, addAccData and addTempData are stored in them and dropped once full.
		initDataHolders((int)(period*getmEcgSamplingFrequency()),
						accStride	*	period, 
						tempStride	*	period);
		readFileData(mBlockIndex);
		// The cache is one period wide in pixels, so at 25 pixels per second it holds 1500
		// columns. It must exist before addEcgPackages, because addPixel writes into it.
		int len = (int)(period * scale.getPixelNumPerSec());
		pixelCache = new EcgPixelCache(ecgType, len);
		addEcgPackages();
		Log.d(getClass().getSimpleName(), "flushData--");
		updatePrevAndNext(mBlockIndex);
		flushData = false;
		
		}
	}
	
	// ---------
	
	EcgPixelCache pixelCache;
	long recordStartTime;
	EcgConstant.ECG_TYPE ecgType;
	EcgConstant.BTA_DATA_TYPE dataType;
	Collector collector;
	EcgRender render;
	int channelNum;
	Scale scale;
	EcgCountPackageToPixel countPackager;	
	Paint textPaint = new Paint();
	Paint linePaint = new Paint();
	
	boolean hasAcc;
    boolean hasTemp;
    boolean hasEcg;
    boolean heartRateReceived = false;
    int accCount = 0;
    int tempCount = 0;
    
    
    public long getmFileLen()
    {
    	return fileLength;
    }
    
    
    
    
    public long getPanelStartTime()
    {
    	return panelStartTime;
    }
    public String getTimeLongString(long index)
    {
    	return ""+index;
    }
    /**
     * offsetTime is in milliseconds and seconds is added as whole seconds. The result is formatted
     * in the device's local time zone with a strftime-style pattern such as LONG_DATE_TIME.
     */
    public static String timeOffsetSeconds(long offsetTime, long seconds,String formatString)
    {
    	long offset = offsetTime;
    	Time time = new Time();
    	time.set(offset + seconds * 1000);
        return time.format(formatString);
    }
    
    /**
     * Turns a sample count into an absolute time. For example, index 1500 at 500 Hz is 3 s, so the
     * printed time is recordStartTime plus 3000 ms, with fractions of a second truncated.
     */
    public String getMarkTime(long index)
    {
    	return timeOffsetSeconds(recordStartTime, (long)(index/getmEcgSamplingFrequency()), LONG_DATE_TIME);
    }
    
    /**
     * Draws a ruler along the bottom of bounds with one labelled tick per timeCount seconds, where
     * left is the scroll offset in pixels, and a full-height line at the centre column.
     */
    public void drawTimeString(Canvas canvas,Rect bounds,float left , float fontsize)
    {
    	textPaint.setColor(Color.BLACK);
    	textPaint.setTextSize(fontsize);
    	textPaint.setStyle(Paint.Style.STROKE);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	
    	// Label spacing is the width of the label "0" plus 20 pixels, rounded up to whole seconds.
    	// For example, with a 10-pixel label at 25 pixels per second, ceil(30 / 25) = 2, so every
    	// second second gets a tick.
    	float longText = textPaint.measureText(getTimeLongString(0)) + 20;
    	float time = scale.getPixelNumPerSec();
    	int timeCount = (int) Math.ceil(longText / time);
    	
    	
    	linePaint.setColor(0xfff7a8ab);
    	linePaint.setColor(Color.RED);
    	linePaint.setStyle(Paint.Style.FILL);
    	canvas.drawRect(bounds.left, bounds.bottom - 43, bounds.right, bounds.bottom - 40, linePaint);
    	
    	
    	
    	float right = -left + bounds.width();
    	// The tick range starts one second before the left edge and ends one past the right edge,
    	// so partly visible labels are still drawn. x = i * pixelsPerSecond + left + bounds.left.
    	int startIndex = (int)(-left / time) - 1;
    	int endIndex = Math.round(right / time) + 1;
    	for(int i=startIndex ;i < endIndex;i+=timeCount)
    	{
    		float x = i * time + left + bounds.left;
    		canvas.drawRect(x-1, bounds.bottom - 50, x+1, bounds.bottom - 43, linePaint);
    		canvas.drawText(getTimeString(i),x , bounds.bottom - fontsize, textPaint);
    	}
    	 canvas.drawRect(bounds.centerX() - 1, bounds.top, bounds.centerX() + 1, bounds.bottom, linePaint);
    	
    }
    /**
     * Returns false and does nothing when left is negative or the panel start time is not
     * positive. Otherwise it moves pixelOffset back by 30, or sets it to 60 when the start time is
     * 30 or less, and reloads through flushData.
     */
    public boolean checkMoveLeftFrushData(int left) throws UnknowFileException, UnsupportedVersionException
    {
    	if(left<0)
    	{
    		return false;
    	}
    	if(panelStartTime <= 0)
		{
			return false;
		}
    	if(panelStartTime > 30)
    	{
    		pixelOffset -= 30;
    	}
    	else
    	{
    		pixelOffset = 60;
    	}
    	flushData();
    	return true;
    }
    /**
     * right is moveX - left. With a negative left, the move is accepted only when right is also
     * negative. With a positive left, it is accepted only when bound - right is narrower than one
     * channel's pixel width. A left of zero always gives false.
     */
    public boolean checkMoveX(int moveX,int left,int bound)
    {
    	int right = moveX - left;
    	if(left < 0)
    	{
    		if(right < 0)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else if(left > 0)
    	{
    		if(bound - right < (int)pixelCache.getSingleChannelWidth())
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	return false;
    }
    /**
     * Screen column to seconds. For example, at 25 pixels per second with scrollX -100 and x 50,
     * (100 + 50) / 25 = 6 s. getX goes the other way and truncates to whole pixels.
     */
    public float getTimeIndex(int scrollX,int x)
    {
    	return  (-scrollX + x) / scale.getPixelNumPerSec();
    }
    public int getX(int index)
    {
    	return (int) (index * scale.getPixelNumPerSec());
    }
    public String getTimeString(int index)
    {
    	return getTimeLongString((long) index);
    }
    // ---------------------------------
    
    
    void addEcgPackages()
    {
    	// Feeds each filled holder's frame to countPackager in slot order. Empty or null slots,
    	// such as those beyond ecgDataCount, are skipped, and the packager hands finished pixel
    	// columns back through addPixel.
    	if(ecgHolders==null)
    	{
    		return;
    	}
    	
    	short[] one = null;
    	
    	for(int i=0,len = ecgHolders.length;i<len;i++)
    	{
    		EcgDataHolder holder = ecgHolders[i];
    		if(holder==null)
    		{
    			continue;
    		}
    		one = holder.ecgData;
    		if(one==null)
    		{
    			continue;
    		}
    		countPackager.addPackage(one);
    	}
    	
    }
    /**
     * Allocates fresh arrays for every call and pre-fills each slot with an empty object, so the
     * old period's data is discarded. All four counters are reset, so the add* methods start
     * writing at slot 0.
     */
    void initDataHolders(int ecg,int acc,int temp)
    {
    	Log.d(getClass().getSimpleName(), "initDataHolders --- ecgLength="+ecg+",accLength="+acc+",tempLength="+temp);
    	ecgSecondCount = 0;
    	ecgDataCount = 0;
    	tempCount = 0;
    	accCount = 0;
    	ecgHolders = new EcgDataHolder[ecg];
    	
    	for(int i=0,len=ecgHolders.length;i<len;i++)
    	{
    		ecgHolders[i] = new EcgDataHolder();
    	}
    	
    	
    	accDatas = new AccData[acc];
    	for(int i=0,len=accDatas.length;i<len;i++)
    	{
    		accDatas[i] = new AccData();
    	}
    	
    	tempDatas = new TempData[temp];
    	for(int i=0,len=tempDatas.length;i<len;i++)
    	{
    		tempDatas[i] = new TempData();
    	}
    	
    	
    }
    
    
    
    /**
     * Whole seconds actually read. For example, 29750 frames at 500 Hz gives 59.
     */
    public int getFileSeconds()
    {
    	return (int)(ecgDataCount / getmEcgSamplingFrequency());
    }
    
    /**
     * Indices are clamped into the array, so a negative index returns the first sample and an
     * index past the end returns the last. Unlike getTempData, dataIndex is a raw slot, not a
     * second.
     */
    public AccData getAccData(int dataIndex)
    {
    	if(dataIndex <=0)
    	{
    		dataIndex = 0;
    	}
    	else if(dataIndex > accDatas.length - 1)
    	{
    		dataIndex = accDatas.length - 1;
    	}
    	
    	return accDatas[dataIndex];
    }
    
    /**
     * dataIndex is a second; it is multiplied by tempStride and clamped to the array bounds. 501
     * is the value this class uses when no reading exists, and getIndexTemp skips samples equal to
     * it.
     */
    public short getTempData(int dataIndex)
    {
    	dataIndex *= tempStride;
    	if(dataIndex <=0)
    	{
    		dataIndex = 0;
    	}
    	else if(dataIndex > tempDatas.length - 1)
    	{
    		dataIndex = tempDatas.length - 1;
    	}
    	
    	return tempDatas[dataIndex]==null?(short)501:tempDatas[dataIndex].temp;
    }
    
    public float getmEcgVoltageGain()
	{
		return collector.getmEcgGain();
	}
	@Override
	public float getmEcgSamplingFrequency()
	{
		return collector.getmEcgSamplingFrequency();
	}
	@Override
	public void addPixel(short[] pixel)
	{
		pixelCache.add(pixel);
	}
	@Override
	public float getOnePixelPackageNum()
	{
		return scale.getOnePixelPackageNum();
	}
	@Override
	public int getEcgNum()
	{
		return channelNum;
	}
	public double getPixelNumPerMV()
	{
		return scale.getPixelNumPerMV();
	}
	public PixelQueue[] getChannels()
	{
		return pixelCache.getChannels();
	}
	public float getmHorizontalPixelNumsPerMillimetre()
	{
		return screen.getXDPMM();
	}
	public float getmVerticalPixelNumsPerMillimetre()
	{
		return screen.getYDPMM();
	}
	public void zoomInX()
	{
		scale.changeSpeedDown();
		updateInfoStrings();
		onSpeedChanged();
	}
	public void zoomInY()
	{
		scale.changeGainDown();
		updateInfoStrings();
	}
	public void zoomOutX()
	{
		scale.changeSpeedUp();
		updateInfoStrings();
		onSpeedChanged();
	}
	public void zoomOutY()
	{
		scale.changeGainUp();
		updateInfoStrings();
	}
	private String mGainString;
	private String mSpeedString;
	/**
	 * The listener receives gain and speed multiplied by ten and truncated to int. For example, a
	 * speed of 25 is sent as 250 and a gain of 12.5 as 125.
	 */
	void updateInfoStrings()
	{
		setSpeedString(new StringBuilder().append(scale.getmSpeed()).append(" ").append("MM/S").toString());
		setGainString(new StringBuilder().append(scale.getmGain()).append(" ").append("MM/mV").toString());
		if(infoListener!=null)
		{
			int gain = (int) (scale.getmGain()*10);
			int speed = (int) (scale.getmSpeed() * 10);
			infoListener.infoChanged(gain, speed);
		}
	}
	public float getmSpeed()
	{
		return scale.getmSpeed();
	}
	public float getmGain()
	{
		return scale.getmGain();
	}
	public String getmSpeedString()
	{
		return mSpeedString;
	}
	void setSpeedString(String mSpeedString)
	{
		this.mSpeedString = mSpeedString;
	}
	public String getmGainString()
	{
		return mGainString;
	}
	void setGainString(String mGainString)
	{
		this.mGainString = mGainString;
	}
	
	public int getChannelWidth()
	{
		return pixelCache.getSingleChannelWidth();
	}
	public long getRecordStartTime() {
		return recordStartTime;
	}
	/**
	 * Averages the tempStride samples of second index and skips null slots, slots past the end and
	 * 501 values. It returns 501 when none remain.
	 */
	public short getIndexTemp(int index)
	{
		if(tempDatas==null)
		{
			return 501;
		}
		index *=tempStride;
		int total = 0;
		int count = 0;
		for(int i = 0;i<tempStride;i++)
		{
			if(index + i<tempDatas.length && tempDatas[index + i]!=null && tempDatas[index + i].temp!=501)
			{
				count++;
				total += tempDatas[index + i].temp;
			}
		}
		if(count==0)
		{
			return 501;
		}
		// total / count is integer division before the float cast, so the mean is truncated. For
		// example, readings 360, 362 and 361 give 1083 / 3 = 361, while 360 and 361 give 360.
		return (short)((float)(total/count));
	}
	
	MoveCheckLevelCallback moveCheckCallback;
	public void setMoveCheckLevelCallback(MoveCheckLevelCallback moveCheckCallback)
	{
		this.moveCheckCallback = moveCheckCallback;
	}
	/**
	 * Maps the callback's level to a motion threshold group; any level other than 1, 2 or 3
	 * reports no motion. It then checks a window of group.accSecond seconds of motion samples
	 * around second index. It returns true as soon as AccVector.add reports true for a sample.
	 */
	public boolean getIndexAccState(int index)
	{
		if(accDatas==null)
		{
			return false;
		}
		if(moveCheckCallback==null)
		{
			return false;
		}
		AccConstant.ACC_SET_GROUP group = null;
		int level = moveCheckCallback.getLevel();
		switch (level) {
		case 1:
			group = AccConstant.ACC_SET_GROUP.LOW;
			break;
		case 2:
			group = AccConstant.ACC_SET_GROUP.MID;
			break;
		case 3:
			group = AccConstant.ACC_SET_GROUP.HIGH;
			break;
		default:
			return false;
		}
		// The window is centred on the second's first slot. For example, with accStride 5, an
		// accSecond of 4 and index 10, mStart is 50 and size is 20, so slots 40 to 59 are
		// examined.
		int mStart = index * accStride ;
		int size = group.accSecond * accStride ;
		int mEnd = size / 2;
		int start = mStart - mEnd;
		int end = mStart + mEnd;
		AccData acc = null;
		// Near either end, the window is shifted to stay inside the array. At the start it covers
		// 0 to size-1; at the end it stops one slot before the last and starts size slots earlier.
		if(start<0)
		{
			start = 0;
			end = size;
		}
		if(end>accDatas.length)
		{
			end = accDatas.length - 1;
			start = end - size;
		}
		AccVector accV = new AccVector(group, accStride);
		for(int i=start;i<end;i++)
		{
			acc = accDatas[i];
			if(acc==null)
			{
				continue;
			}
			
			
			boolean add = accV.add(acc.x, acc.y, acc.z);
			if(add)
			{
				return add;
			}
		}
		
		return false;
	}
	public boolean getAccState(int index)
	{
		return false;
	}
	public void haveAHeartRate()
	{
		heartRateReceived = true;
	}
	public void getIndexHr(int index)
	{
	}
	// --------------------------- data read -------------------- //
	
	@Override
	public void addEventData(EventData eventData)
	{
		
	}
	@Override
	public void addAccData(short accX, short accY, short accZ) 
	{
		// Samples beyond the period's capacity are dropped. Each raw axis value is scaled by
		// AccVector.floatAcc using the precision chosen from the header.
		if(accDatas==null || accCount >= accDatas.length)
		{
			return;
		}
		AccData acc = new AccData();
		acc.x = AccVector.floatAcc(accX, accPrecision);
		acc.y = AccVector.floatAcc(accY, accPrecision);
		acc.z = AccVector.floatAcc(accZ, accPrecision);
		accDatas[accCount] = acc;
		accCount ++; 
		
	}
	@Override
	public void addAccAnalysisResult(int xmlNo, int xmlCount, int state,
			int hr, int rr) 
	{
		
	}
	@Override
	public void addEcgAnalysisResultData(
			EcgAnalysisResultFileData eCGAnalysisResultData) 
	{
		
	}
	/**
	 * Frames beyond the period's capacity are dropped before any change is made. Otherwise 2048 is
	 * subtracted from each value in place, which also changes the caller's array.
	 */
	@Override
	public void addEcgData(short[] ecgData) 
	{
		if(ecgHolders==null || ecgDataCount >= ecgHolders.length)
		{
			return;
		}
		for(int i=0,len=ecgData.length;i<len;i++)
		{
			ecgData[i] -= 2048;
		}
		// An 8-value frame is expanded with ecg8to12 before storing. A frame of any other length
		// is dropped when the type is ECG_8.
		if(getEcgType() == EcgConstant.ECG_TYPE.ECG_8)
		{
			if(ecgData.length !=8)
				return;
			ecgData = EcgConstant.ecg8to12(ecgData, (short)0);
		}
		// A new second starts whenever the frame count is a multiple of the whole-number sampling
		// rate. At 500 Hz, frames 0, 500, 1000 and so on each add one.
		if(ecgDataCount%(int)getmEcgSamplingFrequency()==0)
    	{
    		ecgSecondCount++;
    	}
		
		EcgDataHolder holder = ecgHolders[ecgDataCount++];
		holder.ecgData = ecgData;
	}
	@Override
	public void addTempData(short temp) 
	{
		// Stores readings in arrival order until the period's capacity is reached; later readings
		// are dropped.
		if(tempDatas==null || tempCount >= tempDatas.length)
		{
			return;
		}
		TempData tmp = new TempData();
		tmp.temp = temp;
		tempDatas[tempCount] = tmp;
		tempCount++;
	}
	
	/**
	 * With an empty record set, the constructor returns before reading any header. collector,
	 * scale and render then stay null, so methods that use them cannot run. index -1, or any index
	 * past the end, selects the last file.
	 */
	public EcgImportRecordPanel(RecordFiles recordfiles,int index,SentHeartRate sentHeartRate) throws IOException, UnknowFileException, UnsupportedVersionException
	{
		this.recordFiles = recordfiles;
		screen = Screen.getShareScreen();
		
		final int len = recordfiles.Size();
		
		if(len<=0)
		{
			Log.d("EcgBlockPanel", "record.name:"+recordfiles.recordName+",filenum="+len);
			return ;
		}
		final int suferindex = len-1;
		if(index==-1)
		{
			mBlockIndex = suferindex;
		}
		else
		{
			if(index > suferindex)
			{
				mBlockIndex = suferindex;
			}
			else
			{
				mBlockIndex = index;
			}
		}
		{
			openFile(mBlockIndex);
			final Header header = getmReader().getmHeader();
	        recordStartTime = header.recordTime;
	        final Long recordTime = header.recordTime;
	        recordTimes.put(mBlockIndex, recordTime);
	        Log.v(getClass().getSimpleName(), header.toString());
			byte ecgTypeId = -1;
			byte accTypeId = -1;
			byte tempTypeId = -1;
			byte oxyTypeId;
			int ecgSampleFreqId = 0;
			int ecgSampleGainId = 0;
			EcgConstant.ECG_TYPE etype = null;
			int ecgTypeIndex = -1;
			int accTypeIndex = -1;
			int tmpTypeIndex = -1;
			final byte[] typeIds = header.dataTypeArrayIds;
			byte typeId;
			// Scans the header's data type ids. Ids 0, 1 and 2 select the ECG layout, 21
			// temperature, 22 motion and 23 oxygen. If several ECG ids appear, the last one wins,
			// and its position picks the matching rate and gain entries.
			for(int i=0;i< typeIds.length;i++)
			{
				typeId = typeIds[i];
				switch(typeId)
				{
				case 0:
					ecgTypeId = typeIds[i];
					ecgTypeIndex = i;
					etype = EcgConstant.ECG_TYPE.ECG_1;
					break;
				case 1:
					ecgTypeId = typeIds[i];
					etype = EcgConstant.ECG_TYPE.ECG_3;
					ecgTypeIndex = i;
					break;
				case 2:
					ecgTypeId = typeIds[i];
					etype = EcgConstant.ECG_TYPE.ECG_8;
					ecgTypeIndex = i;
					break;
				case 21:
					tempTypeId = typeIds[i];

					tmpTypeIndex = i;
					break;
				case 22:
					accTypeId = typeIds[i];
					accTypeIndex = i;
					break;
				case 23:
					oxyTypeId = typeIds[i];
					break;
				}
			}
			// A file without an ECG type is closed and rejected, because the rate, gain and
			// channel count all come from that entry.
			if(ecgTypeIndex == -1)
			{
				close();
				throw new IOException("no ecg data type in header");
			}
			ecgType = etype;
			ecgSampleFreqId = header.dataTypeArraySample[ecgTypeIndex];
			ecgSampleGainId = header.dataTypeArrayGain[ecgTypeIndex];
			// unknown ids are passed on as they are
			int ecgHz = ecgSampleFreqId;
			// Sample-rate ids 0 to 5 map to fixed rates; for example, id 4 gives 500 Hz. Any other
			// id is used directly as the rate in Hz.
			switch(ecgSampleFreqId)
			{
			case 0:
				ecgHz = 100;
				break;
			case 1:
				ecgHz = 128;
				break;
			case 2:
				ecgHz = 200;
				break;
			case 3:
				ecgHz = 256;
				break;
			case 4:
				ecgHz = 500;
				break;
			case 5:
				ecgHz = 510;
				break;
			}
			
			// Gain id 1 gives 200; every other id gives 1.
			int ecgGain = 1 == ecgSampleGainId ? 200 :1;
			
			
			if(accTypeId != -1)
			{
				hasAcc = true;
			}
			else
			{
				hasAcc = false;
			}
			if(tempTypeId != -1)
			{
				hasTemp = true;
			}
			else
			{
				hasTemp = false;
			}
			if(ecgTypeId != -1)
			{
				hasEcg = true;
			}
			else
			{
				hasEcg = false;
			}
			final EcgConstant.BTA_DATA_TYPE dataType ;
			if(hasAcc && hasTemp)
			{
				dataType = EcgConstant.BTA_DATA_TYPE.BAT_TEMP_ACC;
			}
			else if(hasAcc && !hasTemp)
			{
				dataType = EcgConstant.BTA_DATA_TYPE.BAT_ACC;
			}
			else if(!hasAcc && hasTemp)
			{
				dataType = EcgConstant.BTA_DATA_TYPE.BAT_TEMP;
			}
			else
			{
				dataType = EcgConstant.BTA_DATA_TYPE.BAT;
			}
			this.dataType = dataType;
			
			
			// A sample id of 1 means five readings per second, so the stride becomes 5 and each
			// second's data spans five slots. A motion precision id of 1 sets the scale passed to
			// floatAcc.
			if(tmpTypeIndex!=-1)
			{
				final int tid = header.dataTypeArraySample[tmpTypeIndex];
				if(tid == 1)
				{
					tempStride = 5;
				}
			}
				if(hasAcc)
				{
					if(header.dataTypeArraySample[accTypeIndex] == 1)
					{
						accStride = 5;
					}
					if(header.dataTypeArrayPrecision[accTypeIndex] == 1)
					{
						accPrecision = 0.0039f;
					}
				}
				
			final int ecgFreId = ecgHz;
			
			// The device type is chosen only by whether the header's record time is non-zero.
			DeviceType.DEVICE_TYPE deviceType = header.recordTime !=0?DeviceType.DEVICE_TYPE.A04:DeviceType.DEVICE_TYPE.A05;
			collector = new Collector(etype, ecgFreId, ecgGain, dataType, 0, 0,deviceType);
			try
			{
				close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		// The Scale is built from the screen, the collector and the render, so it needs the
		// collector created above. The counter and flushData come last because they use the scale
		// and the sampling rate.
		render = new EcgRender();
		channelNum = EcgConstant.ECG_TYPE.getChannelNum(ecgType);
		scale = new Scale(screen, collector, render);
		
		
		readMarkEvent();
		updateInfoStrings();
		
		countPackager = new EcgCountPackageToPixel(this);
		flushData();
	}
	/**
	 * Returns -1 for a negative index, an index greater than Size(), or an IOException. Otherwise
	 * it returns readAll's result. recordStartTime is taken from this file's header, so mark times
	 * follow the loaded file.
	 */
	int readFileData(int index) throws UnknowFileException, UnsupportedVersionException
	{
		try 
		{
			if(index>recordFiles.Size() || index<0)
			{
				return -1;
			}
			
			openFile(index);
			try
			{
				recordStartTime = getmReader().getmHeader().recordTime;
				int readAll = readAll();
				Log.d(getClass().getSimpleName(), "readFileData  ---  countacc="+accCount+",getEcgDataNum="+ecgDataCount+",countemp="+tempCount);
				return readAll;
			}
			finally
			{
				// Closing in finally releases the shared reader even when readAll throws, so later
				// openFile calls start from a closed reader.
				close();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	void onSpeedChanged()
	{
		
	}
	/**
	 * The path joins the set's data root, its relative path, a slash, the file name for the index
	 * and the suffix _event.MED. It is then opened with the inherited reader.
	 */
	void openFile(int itemindex) throws IOException, UnknowFileException, UnsupportedVersionException
	{
		Log.d(getClass().getSimpleName(), "open---itemindex="+itemindex);
		String filePath = recordFiles.dataRoot+recordFiles.relativePath+
				"/"+recordFiles.getFilename(itemindex)+"_event.MED";
		Log.d(getClass().getSimpleName(), "open---itemindex="+itemindex+",filename="+filePath);
		open(filePath);
	}
}
