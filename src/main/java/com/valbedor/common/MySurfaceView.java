/*
 * Runs a dedicated thread that repeatedly locks the SurfaceView's canvas, lets the subclass paint
 * a frame and posts it, pacing itself to a target rate and measuring the rate it actually reaches.
 * surfaceCreated starts the thread when none is running. doDraw paints only while dirty is set and
 * sets it again after each frame, so after the first flush() the view redraws continuously.
 * surfaceDestroyed clears running under the holder lock, the same lock taken around
 * unlockCanvasAndPost, and then waits for the thread to end.
 */
package com.valbedor.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

/**
 * 一个自刷新的Surface
 * 
 * 
 */
public abstract class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	String name;
	
	public String getName() {
		return name==null?getClass().getSimpleName():name;
	}

	/**
	 * 画笔处理
	 */
	protected Paint paint = new Paint();

	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	protected int defaultHeight = 480;
	private SurfaceHolder surfaceHolder;
	private float mFPS = 0;

	int state = 0;
	protected int drawMode = 0;

	protected TextView infoTextView1;
	protected TextView infoTextView2;
	protected TextView infoTextView3;

	public void setInfoTextView(TextView infoTextView1, TextView infoTextView2,
			TextView infoTextView3) {
		this.infoTextView1 = infoTextView1;
		this.infoTextView2 = infoTextView2;
		this.infoTextView3 = infoTextView3;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated();
		Log.d("mySurfaceView", "surfaceCreated_________threadIsAlive:" + running);
		// A new draw thread is started only while running is false, which keeps a second thread
		// from starting.
		if (!running) {
			running = true;
			drawThread = new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d("mySurfaceView", "run---------------");
					// While dirty is false, doDraw returns at once, so until flush() is called
					// this loop runs without drawing or sleeping.
					while (running) {
						doDraw();
					}
				}
			}, getName());
			drawThread.start();
		}
	}

	private Thread drawThread;
	volatile boolean running = false;
	boolean dirty = false;

	public void flush() {
		dirty = true;
	}

	public MySurfaceView(Context context) {
		this(context, null);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);

		this.setKeepScreenOn(true);

		this.setFocusable(true);
		// A target of 30 fps gives a frame budget of 1000/30 = 33 ms.
		setFPS(30);
		
		setZOrderOnTop(false);
		// Layered as a media overlay rather than on top of the window; setIsTop can move it above.
		setZOrderMediaOverlay(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}
	
	public void setIsTop(boolean b) {
		setZOrderOnTop(b);
	}

	private long lastSecondStart = 0;
	/**
	 * 当前帧
	 */
	private long countFrame = 0;// 当前帧
	/**
	 * 设定的帧率
	 */
	private long mSetFramePerSec = 25;

	/**
	 * 每帧需要的时间(ms) -- 1000/帧率
	 */
	private long mSetMaxSleepMS = 0;
	private boolean isShowFPS = false;

	public boolean isShowFPS() {
		return isShowFPS;
	}

	public void setShowFPS(boolean isShowFPS) {
		this.isShowFPS = isShowFPS;
	}

	/**
	 * Returns the requested rate, not the measured one; getFPS returns the measured rate.
	 */
	public long getmFramePerSec() {
		return mSetFramePerSec;
	}
	
	public void setFPS(long fps) {
		mSetFramePerSec = fps;
		// Integer division: 30 fps gives 33 ms and 50 fps gives 20 ms.
		mSetMaxSleepMS = 1000 / mSetFramePerSec;
	}

	private long lastFrameStartTime = 0;

	public void doDraw() {
		// The timers start on the first call, not at construction.
		if (lastSecondStart == 0) {
			lastSecondStart = System.currentTimeMillis();
		}
		if (lastFrameStartTime == 0) {
			lastFrameStartTime = System.currentTimeMillis();
		}
		if (!dirty || !running)
			return;
		Canvas canvas = null;
		try {
			if (running) {
				Surface s = surfaceHolder.getSurface();
				// lockCanvas is tried only on a valid surface, so frames are skipped while the
				// surface is missing or being replaced.
				if (s != null && s.isValid()) {
					canvas = surfaceHolder.lockCanvas(null);
				}
			}
			if (canvas != null) {
				canvas.save();// 保存当前矩阵 
				countFrame++;
				drawFrame(canvas);
				drawFPS(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				// 将画布提交展现出来
				synchronized (surfaceHolder) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			// dirty is cleared even when drawFrame throws; the flush below sets it again, so
			// drawing continues after an error.
			dirty = false;// 重置状态 等待下一次有刷新信号
		}
		flush();// 标记需要继续刷新

		long now = System.currentTimeMillis();

		// 帧数达到预设值后 重新计算实际帧率
		if (countFrame >= mSetFramePerSec) {
			float sec = (float) (now - lastSecondStart) / 1000;
			// A zero interval is treated as one second to avoid dividing by zero.
			sec = (sec == 0) ? 1 : sec;
			mFPS = countFrame / sec;
			mFPS = FloatChangeLength(mFPS, 10);
			lastSecondStart = now;
			countFrame = 0;
		}

		// 如果比预设的速度快 就休眠  
		long duration = now - lastFrameStartTime;
		long sleep = 1;
		lastFrameStartTime = now;
		if (duration < mSetMaxSleepMS) {
			sleep = mSetMaxSleepMS - duration;
		}

		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		lastFrameStartTime = System.currentTimeMillis();

	}

	/**
	 * Rounds to a step of 1/length: with length 10, 24.37 becomes 243.7, rounds to 244 and returns
	 * 24.4.
	 */
	public static float FloatChangeLength(float fvalue, int length) {
		fvalue *= length;
		fvalue = Math.round(fvalue);
		return Float.valueOf(fvalue / length);
	}

	public void drawFPS(Canvas canvas) {
	}

	/**
	 * 让子类实现的绘图函数
	 */
	public abstract void drawFrame(Canvas canvas);

	public float getFPS(){
		return mFPS;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(getName(),"surfaceChanged");
		changeSize();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(getName(),"surfaceDestroyed");
		// running is cleared under the lock taken for posting a canvas, so a post in progress
		// completes first.
		synchronized (surfaceHolder) {
			// 在同步锁内停止绘制
			running = false;
			dirty = false;
			surfaceDestroyed();
		}
		Thread t = drawThread;
		// The join is skipped when called on the draw thread itself, which would otherwise wait on
		// itself forever; an interrupt is re-asserted rather than dropped.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = measureDimension(defaultWidth, maxWidth, widthMeasureSpec);
		int height = measureDimension(defaultHeight, maxHeight, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Here changeSize comes from surfaceChanged, not from layout.
		if (changed) {
			changeLayout();
		}
	}

	/**
	 * maxSize caps UNSPECIFIED and AT_MOST results but not EXACTLY: with a default of 800 and a
	 * maximum of 640, AT_MOST 1000 gives 640 while EXACTLY 1000 gives 1000.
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
	public abstract void surfaceDestroyed();
	public abstract void surfaceCreated();
	/**
	 * 计算高度 实现自适应 译类实现
	 */
	public abstract void changeLayout();

	
	/**
	 * 大小改变时 用于计算像素 子类实现
	 */
	public  abstract void changeSize();

	public void setName(String name) {
		this.name = name;
	}
}
