/*
 * An abstract View that redraws itself continuously. startRender sets a rendering flag and posts
 * an invalidate. Each onDraw then draws the subclass frame and, optionally, an FPS label, reports
 * the frame to a RenderChecker and posts the next invalidate, so the loop keeps running until
 * stopRender clears the flag. Subclasses supply the frame drawing and the surface and size hooks.
 * The class also sizes itself from default and maximum dimensions and can render a frame into a
 * bitmap.
 */
package com.valbedor.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * 专为绘图而建立
 * 
 */
public abstract class MyAutoRenderView extends View {

	public void flush() {

	}

	// ========================================================================
	// Internal Members
	// ========================================================================

	private RenderChecker mRenderChecker = new RenderChecker();

	private Handler handler = new Handler();

	// ========================================================================
	// Constructors
	// ========================================================================
	protected Paint fpsPaint = new Paint();
	protected int fpsOffsetX=100;
	protected int fpsTextSize=10;
	/**
	 * The constructor sets the FPS label offset to 0 and pushes a target of 50 FPS into the
	 * RenderChecker.
	 */
	public MyAutoRenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fpsOffsetX=0;
		this.setFocusable(true);
		this.setFPS(50);
	}

	public String getName() {
		if (name == null) {
			return getClass().getSimpleName();
		}
		return name;
	}

	public MyAutoRenderView(Context context) {
		this(context, null);
	}

	public MyAutoRenderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	 
	// ========================================================================
	// Methods
	// ========================================================================

	/** 开启渲染器 */
	public void startRender() {
		// surfaceCreated runs on every call, but the flag check starts the frame loop only once.
		surfaceCreated();
		if (!rendering) {
			rendering = true;
			doDrawFrame();
		}
		mRenderChecker.clear();
	}
	/**是否显示帧率*/
	private boolean isShowFPS=false;
	public boolean isShowFPS() {
		return isShowFPS;
	}

	public void setShowFPS(boolean isShowFPS) {
		this.isShowFPS = isShowFPS;
	}

	public long getmFramePerSec() {
		return mRenderChecker.getTopFps();
	}

	/**当前帧率*/
	private int mFPS=0;
	/**
	 * 设定绘制频率
	 * 
	 * @param fpsTop
	 *            （fps）欲达到的频率（FPS）
	 */
	public void setFPS(int fpsTop)
	{
		this.mFPS = fpsTop;
		mRenderChecker.setTopFps(fpsTop);
	}

	public void doDrawFrame() {
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Inside the layout editor a single frame is drawn, without the loop or the FPS label.
		if (this.isInEditMode()) {
			drawFrame(canvas);
			return;
		}
		if (!rendering)
			return;
		drawFrame(canvas);
		drawFPS(canvas);
		// Rechecked after drawing, so a stopRender during drawFrame ends the loop without posting
		// another frame.
		if (rendering) {
			mRenderChecker.draw();
			doDrawFrame();
		}
	}

	protected void setmSetMaxSleepMS(long sendInterval) {
		mRenderChecker.setTopFrameTimeMs((int) sendInterval);
	}

	public void drawFPS(Canvas canvas) {
		if(!isShowFPS)
			return;
		// 清除画笔
		this.fpsPaint.reset();
		fpsPaint.setTextSize(fpsTextSize);
		fpsPaint.setTextAlign(Paint.Align.CENTER);
		fpsPaint.setStyle(Paint.Style.STROKE);
		fpsPaint.setColor(Color.GRAY);
		// The label is centred at half the width, shifted left by fpsOffsetX, with its baseline
		// fpsTextSize pixels from the top.
		canvas.drawText("fps:" + getFPS(), (getWidth() / 2)
				- this.fpsOffsetX, fpsTextSize, fpsPaint);
	}

	public float getFPS() {
		return mRenderChecker.getCurrentFps();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Logs and forwards to changeSize; the holder, format and size arguments are unused.
		Log.d(getName(), "surfaceChanged");
		changeSize();
	}

	/** 是否正在渲染 */
	private boolean rendering = false;

	public void stopRender() {
		// Only the flag is cleared; a frame that is already posted still calls onDraw, which
		// returns early and so ends the loop.
		surfaceDestroyed();
		if (rendering) {
			rendering = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureSize(defaultWidth, maxWidth,
				widthMeasureSpec), measureSize(defaultHeight, maxHeight,
				heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed)
			changeLayout();
	}

	protected int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;

	protected int defaultWidth = 800, defaultHeight = 480;

	/**
	 * UNSPECIFIED takes the default capped by the maximum, and AT_MOST also caps it by the
	 * parent's size; EXACTLY takes the spec size even when it exceeds maxSize. For example,
	 * AT_MOST 600 with the default width 800 gives 600.
	 */
	protected int measureSize(int defaultSize, int maxSize, int measureSpec) {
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

	// ========================================================================
	// Subclass Override
	// ========================================================================
	public abstract void surfaceCreated();

	public abstract void surfaceDestroyed();

	public abstract void changeSize();

	public abstract void changeLayout();

	public abstract void drawFrame(Canvas canvas);
	
	public void setName(String name) {
		this.name = name;
	}

	private String name;
	/**获取画布上所有的绘图信息截图*/
	public Bitmap getDrawingEcgImage()
	{
		Bitmap cutScreenBm=null;
		int width=this.getWidth();
		int height=this.getHeight();
		try {
			// Renders the current frame onto a transparent ARGB_8888 bitmap the size of the view
			// and returns null on OutOfMemoryError. A zero width or height, as before layout,
			// makes createBitmap throw IllegalArgumentException.
			cutScreenBm = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			 
			Canvas canvas=new Canvas(cutScreenBm);
	        canvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);// 透明底色
			this.drawFrame(canvas);
		} catch (OutOfMemoryError e) {
			return null;
		}
		return cutScreenBm;
	}
}
