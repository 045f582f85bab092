/*
 * An ordinary View that redraws itself continuously. Each onDraw runs doDraw, which paints through
 * the subclass's drawFrame and drawFPS, and then posts another invalidate 20 ms later. doDraw also
 * counts frames and, once the count reaches the set frames-per-second value, turns the elapsed
 * time into a measured rate read through getFPS. Size and layout changes are passed on to the
 * subclass through changeSize and changeLayout.
 */
package com.valbedor.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

public abstract class MyView extends View implements SurfaceHolder.Callback  {
	protected Paint paint = new Paint();
	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	protected int defaultHeight = 480;
	
	private float mFPS = 0;
	
	private SurfaceHolder sfh;
	String name;
	boolean surfaceReady=false;
	boolean frameReady=false;

	private long lastSecondStart = 0;
	private long countFrame = 0;
	private long mSetFramePerSec = 25;
	private long mSetMaxSleepMS = 0;
	private boolean isShowFPS=false;
	private long lastFrameStartTime = 0;
	int tick=0;
	protected int baseValue = 0;

	public String getName(){
		if(name == null){
			return this.getClass().getSimpleName();
		}else{
    		return name;
    	}
    }
	public MyView(Context context) {
		this(context, null);
		
	}
	public MyView(Context context, AttributeSet attrs) {
		this(context, attrs,0);

	}
	public MyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setBackgroundColor(Color.WHITE);
		// Keeps a cached bitmap of the rendered view, which getDrawingCache can return.
		this.setDrawingCacheEnabled(true);
	}


	protected void onDraw(Canvas canvas) {
		this.doDraw(canvas);
		// Scheduling the next invalidate from inside onDraw is what keeps frames coming, roughly
		// every 20 ms plus the time the draw itself takes.
		this.postInvalidateDelayed(20);
	}

	public void flush(){
		this.postInvalidate();
	}

	public boolean isShowFPS(){
		return isShowFPS;
	}
	
	public void setShowFPS(boolean isShowFPS) {
		this.isShowFPS = isShowFPS;
	}
	
	public long getmFramePerSec(){
		return this.mSetFramePerSec;
	}
	
	public void setFPS(long mFramePerSec) {
		this.mSetFramePerSec = mFramePerSec;
		// mSetFramePerSec must not be 0, because the long division then throws
		// ArithmeticException; for 25 the result is 40.
		mSetMaxSleepMS = 1000/mSetFramePerSec;
	}
	

    public void doDraw(Canvas canvas) {
		long curTime = 0;
		if(lastSecondStart == 0){
			lastSecondStart = System.currentTimeMillis();
		}
		if(lastFrameStartTime == 0){
			lastFrameStartTime = System.currentTimeMillis();
		}

				countFrame += 1;

				drawFrame(canvas);
				drawFPS(canvas);
				frameReady = false;

				curTime = System.currentTimeMillis();

				// The rate is measured over a fixed number of frames rather than a fixed time: 25
				// frames in 520 ms gives 25 / 0.52 = 48.08, rounded to 48.1.
				if (this.countFrame >= mSetFramePerSec) {

					float sec = (curTime - lastSecondStart) / 1000f;
					// Guards the division when all counted frames fall in the same millisecond, in
					// which case the count itself is reported.
					if (sec==0) sec=1;
					mFPS = countFrame / sec;
					mFPS = FloatChangeLength(mFPS, 10);
					Log.v("MyView","draw---------------mFPS="+mFPS+",setfps"+mSetFramePerSec);
					lastSecondStart = curTime;
					countFrame = 0;
				}

			lastFrameStartTime = curTime;

			lastFrameStartTime = System.currentTimeMillis();
	} 

	public static float FloatChangeLength(float originValue,int decimalLength){
		float lengthMuliplier = decimalLength;
		// decimalLength is used as a multiplier, so 10 keeps one decimal: 48.08 becomes 480.8,
		// rounds to 481 and returns 48.1.
		float floatInWantedLength = Math.round(originValue*lengthMuliplier)/lengthMuliplier;		
		return Float.valueOf(floatInWantedLength);
	}
	
	public float getFPS() {
		return mFPS;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Log.v(getName(), "surfaceChanged");
		changeSize();
	}

	/* Callback invoked when the Surface has been destroyed and must no longer be touched.
	 * WARNING: after this method returns, the Surface/Canvas must never be touched again! */
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Log.v(getName(), "surfaceDestroyed");
		synchronized (sfh) {
			surfaceReady=false;
			frameReady=false;
			surfaceDestroyed();
		}
	}
	
	public abstract void surfaceCreated();

	public abstract void surfaceDestroyed();
	

	public abstract void changeSize();
	
	public abstract void changeLayout();

	public abstract void drawFrame(Canvas canvas);



	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //compose everything together
        setMeasuredDimension(resolveSize(defaultWidth, maxWidth, widthMeasureSpec),
                resolveSize(defaultHeight, maxHeight, heightMeasureSpec));
    }
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed)
        	changeLayout();
    }
	
    
    /**
     * Resolve size against the measure spec, capped at maxSize.
     */
	protected int resolveSize(int desired, int maxSize, int measureSpec) {
    	// Same rules as the surface view: EXACTLY takes the spec size even beyond maxSize, while
    	// AT_MOST and UNSPECIFIED take the smallest of desired, the spec limit where one is given,
    	// and maxSize.
    	int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
		case MeasureSpec.AT_MOST:
			desired = Math.min(Math.min(desired, specSize), maxSize);			
			break;
		case MeasureSpec.UNSPECIFIED:
			desired = Math.min(desired, maxSize);
			break;
		case MeasureSpec.EXACTLY:
			desired = specSize;
			break;
		}
        return desired;
        
    }
	
    public void setName(String name){
    	this.name = name;
    }

	/**
	 * Draws nothing here; subclasses can override it, since doDraw calls it every frame.
	 */
	public void drawFPS(Canvas canvas) {
	}

	protected TextView infoTextView1;
	protected TextView infoTextView2;
	protected TextView infoTextView3;
	public void setInfoTextView(TextView tv1,TextView tv2,TextView tv3){
		infoTextView1 = tv1;
		infoTextView2 = tv2;
		infoTextView3 = tv3;
	}
}
