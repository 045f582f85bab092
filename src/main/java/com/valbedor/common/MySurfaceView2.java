/*
 * Draws frames onto a SurfaceView from a background render thread. surfaceCreated replaces any
 * previous SurfaceRenderThread with a new one whose callbacks run prepareFrame and then
 * doDrawFrame. doDrawFrame locks the holder's canvas, has the subclass paint it through drawFrame,
 * optionally adds the FPS text, and posts it. A surfaceDestroyed flag guarded by the view's
 * monitor keeps frames off a destroyed surface. The FPS value is kept in a field so a thread built
 * later receives it.
 */
package com.valbedor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class  MySurfaceView2 extends SurfaceView implements SurfaceHolder.Callback  {
	protected Paint paint = new Paint();
	protected int baseValue=100;
	protected int margin = 10;
	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	protected int defaultHeight = 480;
	
	private int mFPS = 0;
	private boolean isShowFPS=false;
	
	private SurfaceHolder sfh;
	private boolean surfaceDestroyed=false;
	private SurfaceRenderThread renderThread;
	String name;
	private Handler handler;
	
	public MySurfaceView2(Context context) {
		this(context, null);
		
	}
	public MySurfaceView2(Context context, AttributeSet attrs) {
		this(context, attrs,0);

	}
    @Override
    public String getName(){
    	if(name == null){
    		return this.getClass().getSimpleName();
    	}else{
    		return name;
    	}
    }
	public MySurfaceView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		baseValue=0;
		sfh = this.getHolder();
		sfh.addCallback(this);
		surfaceDestroyed=false;

		setFocusable(true);		
		setFPS(50);		
				
		// Media-overlay ordering places the surface above other surfaces in the window but behind
		// the window itself, and the transparent format lets pixels that drawFrame leaves clear
		// show through.
		setZOrderOnTop(false);
		setZOrderMediaOverlay(true);
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

    public void setIsTop(boolean isTop){
    	this.setZOrderOnTop(isTop);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			surfaceDestroyed=false;
		}
		surfaceCreated();		
		// A thread left from an earlier surface is stopped and replaced, so the view holds only
		// one render thread.
		if(renderThread != null){
			renderThread.stop();
			renderThread = null;
		}
		renderThread  = new SurfaceRenderThread(this.getContext());
		renderThread.setFPS(mFPS);
		renderThread.start(renderCallback);
	}
	public boolean isShowFPS(){
		return isShowFPS;
	}
	
	public void setShowFPS(boolean isShowFPS) {
		this.isShowFPS = isShowFPS;
	}
	
	public long getmFramePerSec(){
		if(renderThread == null){
			return 0;
		}else {
			return renderThread.getmFramePerSec();
		}
	}
	
	public void setFPS(int fps) {
		this.mFPS = fps;
		if(renderThread != null){
			renderThread.setFPS(fps);
		}
	}
	
    SurfaceRenderThread.SurfaceRender renderCallback = new SurfaceRenderThread.SurfaceRender() {
		
		@Override
		public void onFrameFinished() {
		}
		
		@Override
		public void onBeforeFrame() {
			prepareFrame();
		}
		
		@Override
		public void doDraw() {
			doDrawFrame();
		}
	};
	
    public void doDrawFrame(){
		Canvas c = null;
		// Holding the view's monitor for the whole frame means surfaceDestroyed cannot set the
		// flag while the canvas is locked, and a frame that starts after destruction returns here
		// without touching the holder.
		synchronized (this) {
			if(surfaceDestroyed){
				return;
			}
			try {
				    // lockCanvas can return null when the surface cannot be edited; the frame is
				    // then skipped.
				    c = sfh.lockCanvas(null);			
					if(c != null){
						c.save();
						drawFrame(c);
						if(isShowFPS){
							drawFPS(c);
						}
					}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				
				// Only a canvas that was actually locked is unlocked; posting publishes the frame,
				// partly drawn if drawFrame threw.
				if (c != null) {
					sfh.unlockCanvasAndPost(c);
				}
				
			}
	
		}
	}
	
	public abstract void surfaceCreated();

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		changeSize();
	}

	/**
	 * Sets the flag under the lock that doDrawFrame holds, then stops the render thread.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this) {
			surfaceDestroyed=true;
		}
		if(renderThread != null){
			renderThread.stop();
			renderThread = null;
		}
		surfaceDestroyed();
	}

	@Override
	public abstract void surfaceDestroyed();
	

	public abstract void changeSize();
	
	public abstract void changeLayout();

	/**
	 * Has no effect before surfaceCreated, and surfaceCreated does not reapply the value to the
	 * new thread it builds.
	 */
	protected void setmSetMaxSleepMS(long mSetMaxSleepMS) {
		if(renderThread != null){
			renderThread.setmSetMaxSleepMS(mSetMaxSleepMS);
		}
	}
	void prepareFrame(){
		
	}

	
	public abstract void drawFrame(Canvas canvas);
	
	/**
	 * 获取绘图板(Canvas)中绘制的图形，并保存在Bitmap中，返回Bitmap引用
	 * @return 绘制好的Bitmap，内存不足时为null
	 */	
	public Bitmap getDrawingEcgImage() {
	    Canvas canvas =null;        
	    Bitmap bmp = null; 
	    try {
	    	// Uses the view's current size; before layout that is 0, and createBitmap then throws
	    	// IllegalArgumentException, which is not caught here.
	    	bmp = Bitmap.createBitmap(this.getWidth(),this.getHeight(), Bitmap.Config.ARGB_8888);
	        canvas = new Canvas(bmp);
	        //把画布清空成透明
	        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);          
	        this.drawFrame(canvas);
		} catch (OutOfMemoryError e) {
			bmp = null;
		}
	    
	    return bmp;
	}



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
	
	public void flush(){
	}
    
    /**
     * Resolve size against the measure spec, capped at maxSize.
     */
    protected int resolveSize(int desired, int maxSize, int measureSpec) {
    	// For example, with desired 800 and maxSize unbounded, AT_MOST 600 gives 600, UNSPECIFIED
    	// gives 800, and EXACTLY 1000 gives 1000, since an exact spec ignores maxSize; any other
    	// mode returns desired unchanged.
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

	public void drawFPS(Canvas canvas) {

		// Truncates to one decimal: 49.87 becomes 498 after the int cast, then 49.8.
		float currentDrawFps = (int)(getFPS()*10)/10.0f;

		mPaintFps.setARGB(100, 255, 0, 0);
		mPaintFps.setTextAlign(Paint.Align.RIGHT);
		// The text size is two millimetres in pixels, taken from the shared Screen's x dots per
		// millimetre.
		float fontSize = Screen.getShareScreen().getXDPMM()*2;
        mPaintFps.setTextSize(fontSize);
        int x = (this.getWidth());
        int y = this.getHeight() - 20;
        canvas.drawText("fps:"+currentDrawFps, x, y, mPaintFps);
	} 
	
	public float getFPS() {
		if(renderThread == null){
			return 0;
		}else {
			return renderThread.getmFPS();
		}
	}
	private Paint mPaintFps = new Paint();
}
