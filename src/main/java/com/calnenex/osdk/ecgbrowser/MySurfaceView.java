/*
 * Abstract SurfaceView base that draws on a background render loop. surfaceCreated replaces any
 * existing SurfaceRenderThread with a new one, gives it the stored frame rate, and starts it with
 * renderCallback, whose hooks call checkOnDrawing and doDrawFrame. doDrawFrame locks the holder's
 * canvas, lets the subclass paint it through drawFrame and drawFPS, and posts it back.
 * surfaceDestroyed stops the thread before the subclass hook runs, and surface or layout changes
 * are passed on to changeSize and changeLayout. getDrawingEcgImage reuses drawFrame to render into
 * an off-screen bitmap.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    protected Paint paint = new Paint();

    /**
     * 数据被更新的时间间隔
     */
    protected int updateInterval = 100;
    protected int offset = 10;

    /**
     * The maximum caps the size only in UNSPECIFIED and AT_MOST modes; an EXACTLY spec can exceed
     * it.
     */
    protected int maxWidth = Integer.MAX_VALUE;//View的最大宽度
    protected int maxHeight = Integer.MAX_VALUE;//View的最大高度
    /**
     * The default size is used when the parent leaves the size open, and it is clamped by the spec
     * in AT_MOST mode.
     */
    protected int defaultWidth = 800;//View的默认宽度
    protected int defaultHeight = 480;//View的默认高度

    /**
     * Stays null until the first surfaceCreated; after surfaceDestroyed it is stopped but kept, so
     * the FPS getters still read from it.
     */
    private SurfaceRenderThread renderThread;
    /**
     * Holds the requested rate so a thread created later starts with it, even when setFPS ran
     * before any surface existed.
     */
    private int mFPS = 0;
    // SurfaceHolder
    private SurfaceHolder surfaceHolder;
    private boolean isShowFPS = false;

    String name;

    public String getName() {
        if (name == null) {
            // When no name has been set, the concrete subclass's simple name is returned.
            return this.getClass().getSimpleName();
        }
        return name;
    }

    public MySurfaceView(Context context) {
        this(context, null, 0);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registering this view as the holder callback is what makes the surface lifecycle drive
        // the render thread; setFPS(50) here only stores mFPS because no thread exists yet.
        updateInterval = 0;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFPS(50);
        setZOrderOnTop(false);
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

    }

    public void setIsTop(boolean isTop) {
        setZOrderOnTop(isTop);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The subclass hook runs before the thread starts, so state it prepares is ready for the
        // first frame.
        surfaceCreated();
        // Any previous thread is stopped first, so only one loop draws to this holder.
        if (renderThread != null) {
            renderThread.stop();
            renderThread = null;
        }
        renderThread = new SurfaceRenderThread();
        renderThread.setFPS(mFPS);
        renderThread.start(renderCallback);
    }

    public boolean isShowFPS() {
        return isShowFPS;
    }

    public void setShowFPS(boolean showFPS) {
        isShowFPS = showFPS;
    }

    public long getmFramePerSec() {
        return renderThread == null ? 0 : renderThread.getmFramePerSec();
    }

    public void setFPS(int framePerSec) {
        mFPS = framePerSec;
        // A running thread gets the new rate at once; otherwise the stored value is applied when
        // the next thread is created.
        if (renderThread != null) {
            renderThread.setFPS(framePerSec);
        }
    }

    SurfaceRenderThread.SurfaceRender renderCallback = new SurfaceRenderThread.SurfaceRender() {
        @Override
        public void onBeforeFrame() {
            checkOnDrawing();
        }

        @Override
        public void doDraw() {
            doDrawFrame();
        }

        @Override
        public void onFrameFinished() {
        }

    };

    /**
     * Draws one frame. lockCanvas(null) locks the whole surface and returns null when the surface
     * is not available, in which case nothing is drawn; the finally block posts the canvas even if
     * drawFrame throws.
     */
    public void doDrawFrame() {
        Canvas mCanvas = null;
        try {
            mCanvas = surfaceHolder.lockCanvas(null);
            if (mCanvas != null) {
                mCanvas.save();
                drawFrame(mCanvas);
                drawFPS(mCanvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null)
                surfaceHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Only the current thread receives this value; it is not stored, so a thread created after the
     * surface is recreated does not get it.
     */
    protected void setmSetMaxSleepMS(long maxSleepMS) {
        if (renderThread != null) {
            renderThread.setmSetMaxSleepMS(maxSleepMS);
        }
    }

    public float getFPS() {
        return renderThread == null ? 0 : renderThread.getmFPS();
    }


    //************************************************************************************************************************************************
    /**
     * 检查绘图
     */
    abstract void checkOnDrawing();

    public abstract void surfaceCreated();

    public abstract void surfaceDestroyed();

    //************************************************************************************************************************************************
    /**
     * @param mCanvas 绘制具体内容
     */
    public abstract void drawFrame(Canvas mCanvas);

    /**
     * The default draws nothing; isShowFPS is not read here, so an override decides whether to
     * honour it.
     */
    public void drawFPS(Canvas canvas) {
    }

    //---------------------------------------------------------------------------------

    /**
     * @describe: 当surface大小变化的时候
     */
    public abstract void changeSize();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The format and new size are not passed on; changeSize can read them through getWidth and
        // getHeight.
        changeSize();
    }

    /**
     * @describe: 销毁的时候，界面动画线程安全结束
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            // The thread is stopped before the subclass hook, so no frame is drawn while the
            // subclass tears down.
            renderThread.stop();
        }
        surfaceDestroyed();
    }
    //---------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mWidth = measureDimension(defaultWidth, maxWidth, widthMeasureSpec);
        int mHeight = measureDimension(defaultHeight, maxHeight, heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changeLayout runs only when the view's bounds actually changed.
        if (changed) {
            changeLayout();
        }
    }

    /**
     * @describe: 当view的布局变化时调用
     */
    public abstract void changeLayout();

    /**
     * Example with default 800 and max Integer.MAX_VALUE: UNSPECIFIED gives 800, AT_MOST with size
     * 600 gives 600, and EXACTLY with size 1080 gives 1080.
     */
    protected int measureDimension(int defaultSize, int maxSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED://父容器--不对view有任何限制
                result = Math.min(defaultSize, maxSize);
                break;
            case MeasureSpec.AT_MOST://父容器指定大小,view中经常设置为wrap_content
                result = Math.min(Math.min(defaultSize, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY://父容器指定大小,view一般设置match_parent或者精确值-- 代码设置的精确值也认为是父容器指定的

                result = specSize;
                break;
        }

        return result;
    }

    public void setName(String s) {
        name = s;
    }

    /**
     * 获取ECG绘图
     */
    public Bitmap getDrawingEcgImage() {
        Bitmap drawingBmp = null;
        try {
            // A zero width or height, as before layout, makes createBitmap throw; the catch then
            // returns null.
            drawingBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap
                    .Config.ARGB_8888);
            Canvas canvas = new Canvas(drawingBmp);
            // CLEAR mode makes every pixel transparent whatever the colour, so only what drawFrame
            // paints shows; drawFPS is not called here.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            drawFrame(canvas);
        } catch (Exception e) {
            drawingBmp = null;
        }
        return drawingBmp;
    }
}
