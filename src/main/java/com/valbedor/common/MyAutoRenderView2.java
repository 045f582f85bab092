/*
 * Draws a frame supplied by a subclass into an off-screen RGB_565 bitmap and shows it on a plain
 * View, using two bitmaps that swap roles after each frame. startRender creates an
 * OnCallRenderThread and hands it renderCallback. For each frame, the callback resizes the
 * rendering bitmap to the view, has drawFrame paint into it, swaps it with the displayed bitmap
 * and posts an invalidate. onDraw copies the displayed bitmap to the screen, or calls drawFrame
 * directly when there is none yet, and then calls renderStop on the thread. Once stopRender has
 * cleared renderThread, a frame that finishes recycles both bitmaps instead of swapping them.
 */
package com.valbedor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * 一个自刷新的Surface
 * 
 * 
 */
public abstract class MyAutoRenderView2 extends View{
	
	String name;
	
	/**
	 * Falls back to the runtime class's simple name when no name was set, so log tags name the
	 * concrete subclass.
	 */
	public String getName() {
		return name==null?getClass().getSimpleName():name;
	}

	private Handler handler;

	/**
	 * 画笔处理
	 */
	protected Paint paint = new Paint();

	/**
	 * The constructor replaces this initial 100 with 0.
	 */
	protected int drawMode = 100;
	protected int spacing = 10;
	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	protected int defaultHeight = 480;
	
	/**
	 * Requested frame rate, stored so that a render thread created later by startRender gets the
	 * same value.
	 */
	private int mFPS = 0;

	private boolean isShowFPS = false;

	private OnCallRenderThread renderThread;
	
	
	/**
	 * Connects the render thread to this view: it sizes the rendering bitmap, draws into it and
	 * publishes it for onDraw.
	 */
	SurfaceRenderThread.SurfaceRender renderCallback = new SurfaceRenderThread.SurfaceRender() {
		
		@Override
		public void onFrameFinished() {
			// A null renderThread means stopRender has run, so the bitmaps are freed instead of
			// published; the next startRender allocates fresh ones through checkBufferSize.
			if (renderThread == null) {
				if (mViewBuffer != null) {
					mViewBuffer.recycle();
					mViewBuffer = null;
				}
				if (mRenderingBuffer != null) {
					mRenderingBuffer.recycle();
					mRenderingBuffer = null;
				}
			} else {
				// 交换显示缓冲和绘制缓冲
				Bitmap t = mViewBuffer;
				// After the swap, the frame just drawn is what onDraw shows, and the next frame is
				// drawn into the bitmap that onDraw no longer reads.
				mViewBuffer = mRenderingBuffer;
				mRenderingBuffer = t;
				
				renderThread.renderStart();
				// Schedules onDraw for the next animation frame, where the new buffer is copied to
				// the screen.
				ViewCompat.postInvalidateOnAnimation(MyAutoRenderView2.this);
			}
		}
		
		@Override
		public void onBeforeFrame() {
			checkBufferSize();
		}
		
		@Override
		public void doDraw() {
			doDrawFrame();
		}
	};
	
	

	public MyAutoRenderView2(Context context) {
		this(context, null);
	}

	public MyAutoRenderView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyAutoRenderView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		drawMode = 0;
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		this.setKeepScreenOn(true);

		this.setFocusable(true);
		// 默认50帧 
		setFPS(50);
	}

	public void startRender() {
		// Reuses the surface-style hooks with a null holder; neither hook reads the holder
		// argument.
		surfaceCreated(null);
	}
	
	public void stopRender() {
		surfaceDestroyed(null);
	}

	private void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated();
		// Stops any thread left from an earlier startRender, so only one thread renders into the
		// buffers.
		if(renderThread!=null){
			renderThread.stop();
			renderThread = null;
		}
		renderThread = new OnCallRenderThread(getContext());
		// Passes the stored rate, so a setFPS call made before startRender still applies.
		renderThread.setFps(mFPS);
		renderThread.start(renderCallback);
	}

	private void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(getName(),"surfaceDestroyed");
		
		// Clears the field before stopping the thread, so a frame that finishes meanwhile sees
		// null and frees the bitmaps.
		OnCallRenderThread tmp = renderThread;
		renderThread = null;
		if(tmp!=null){
			tmp.stop();
		}
		surfaceDestroyed();
	}

	/**
	 * 让子类实现的绘图函数
	 */
	public abstract void drawFrame(Canvas canvas);

	void checkBufferSize() {
        // Uses the current laid-out size; before layout both values are 0 and no bitmap is
        // created.
        checkViewBuffer(getWidth(), getHeight());
    }
	
	/**
	 * 子类按需实现
	 */
	public void flush() {
	}

	public boolean isShowFPS() {
		return isShowFPS;
	}

	public void setShowFPS(boolean isShowFPS) {
		this.isShowFPS = isShowFPS;
	}

	public float getmFramePerSec() {
		// Measured rate reported by the render thread; 0 while no thread exists.
		return renderThread==null?0:renderThread.getmFramePerSec();
	}
	
	public void setFPS(int fps) {
		mFPS = fps;
		if(renderThread!=null){
			renderThread.setFps(fps);
		}
	}

	public void doDrawFrame() {
		// Takes a local copy of the reference, so the rest of the frame uses one bitmap even if
		// the field changes.
		Bitmap bmp = mRenderingBuffer;
		// The bitmap is null while the view has no size or after an allocation failure, and the
		// frame is then skipped.
		if(bmp==null) {
			Log.w("MyAutoRenderView2", "---doDrawFrame--- buffer==null");
			return;
		}
		Canvas canvas = new Canvas(bmp);
		
		drawFrame(canvas);
		drawFPS(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In the layout editor no thread runs, so the frame is drawn directly.
		if(isInEditMode()) {
			drawFrame(canvas);
			return;
		}
		Bitmap buffer = mViewBuffer;
		if(buffer!=null) {
			canvas.drawBitmap(buffer, 0, 0, paint);
		} else {
			// No frame has been published yet, so the frame is drawn straight onto the view's
			// canvas.
			drawFrame(canvas);
		}
		if(renderThread!=null) {
			renderThread.renderStop();
		}
	}

	public void drawFPS(Canvas canvas) {
	}

	public abstract void surfaceDestroyed();

	public abstract void surfaceCreated();

	private Bitmap mViewBuffer = null;
	private Bitmap mRenderingBuffer = null;
	
	private Bitmap createViewBuffer(int w, int h) {
		// Zero or negative sizes, as before layout, give null instead of letting createBitmap
		// throw.
		if(w<=0||h<=0){
			return null;
		}
		try {
			// RGB_565 uses 2 bytes per pixel and has no alpha; an 800x480 buffer takes 768,000
			// bytes.
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0xFFFFFFFF, PorterDuff.Mode.CLEAR);
			return bmp;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	private void checkViewBuffer(int w, int h) {
		Bitmap b = mRenderingBuffer;
		if(b!=null) {
			int iw = b.getWidth(), ih = b.getHeight();
			// Reallocates only when the size changes, for example from 800x480 to 1024x600; an
			// equal size reuses the bitmap.
			if(iw!=w || ih!=h) {
				Bitmap bmp = createViewBuffer(w, h);
				// If allocation fails, the old bitmap of the wrong size stays in use rather than
				// leaving none.
				if(bmp!=null) {
					mRenderingBuffer.recycle();
					mRenderingBuffer = null;
					mRenderingBuffer = bmp;
				}
			}
		} else {
			Bitmap bmp = createViewBuffer(w, h);
			if(bmp!=null) {
				mRenderingBuffer = bmp;
			}
		}
	}
	
	/**
	 * 设置帧间隔毫秒数
	 * @param maxSleep
	 */
	protected void setmSetMaxSleepMS(long maxSleep) {
		// Converts a frame interval to a rate: 20 ms gives 1000/20 = 50 fps, and 30 ms gives 33.3,
		// which is truncated to 33.
		setFPS((int) (1000f / maxSleep));
	}
	
	/**
	 * @return 获取fps
	 */
	public float getFPS() {
		return getmFramePerSec();
	}

	/**
	 * Called from onLayout with a null holder; it only forwards to changeSize.
	 */
	protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(getName(),"surfaceChanged");
		changeSize();
	}

	

	

	/**
	 * 计算高度 实现自适应 译类实现
	 */
	public abstract void changeLayout();

	
	/**
	 * 大小改变时 用于计算像素 子类实现
	 */
	public  abstract void changeSize();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = measureDimension(defaultWidth, maxWidth, widthMeasureSpec);
		int height = measureDimension(defaultHeight, maxHeight, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The layout hooks run only when position or size changed, with changeLayout running
		// before changeSize.
		if (changed) {
			changeLayout();
			onSurfaceChanged(null, 0, getWidth(), getHeight());
		}
	}

	/**
	 * With defaultSize 800 and an unlimited maxSize, UNSPECIFIED gives 800, AT_MOST 600 gives 600,
	 * AT_MOST 1000 gives 800 and EXACTLY 1000 gives 1000; EXACTLY ignores maxSize.
	 */
	protected int measureDimension(int defaultSize, int maxSize, int measureSpec) {
		int result = defaultSize;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = Math.min(defaultSize, maxSize);
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(Math.min(defaultSize, specSize), maxSize);
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}
	
	/**
	 * 获得当前页面显示的图像
	 * 
	 */
	public Bitmap getDrawingEcgImage() {
		try {
			// Renders a fresh ARGB_8888 frame, cleared to transparent, separately from the double
			// buffers, so the capture does not depend on a running render thread.
			Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0xFFFFFFFF, PorterDuff.Mode.CLEAR);
			drawFrame(canvas);
			return bmp;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public void setName(String name) {
		this.name = name;
	}
}
