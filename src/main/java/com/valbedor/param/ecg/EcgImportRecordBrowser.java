/*
 * Displays one segment of an imported ECG recording on a drawing surface and lets the user scroll,
 * zoom, jump between marks and measure waveforms. An EcgImportRecordPanel owns the samples, scale
 * and time mapping, and this view turns touch input into pixel offsets that the panel converts
 * back to a time index. Gesture callbacks only add to pending scroll amounts and set refresh flags
 * under a shared lock, and drawFrame applies them after each frame, so offsets change on the
 * drawing thread. initEcgBrowser must run before any layout or drawing, because nearly every
 * method reads the panel it creates.
 */
package com.valbedor.param.ecg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.valbedor.common.Arrow;
import com.valbedor.common.EcgGridFactory;
import com.valbedor.common.MySurfaceView2;
import com.valbedor.common.Screen;
import com.valbedor.common.ontouch.MeasureMeticulousAble;
import com.valbedor.common.ontouch.ScrollSpeedX;
import com.valbedor.common.ontouch.TouchZoomEvent;
import com.valbedor.common.ontouch.ZoomTouch;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * !导入系统的主屏幕信息页面
 *
 */

public class EcgImportRecordBrowser extends MySurfaceView2 implements MeasureMeticulousAble, EcgBrowserInterface, InitInfoStringListener {


    /**
     * Created by initEcgBrowser and replaced nowhere else; until then most methods that touch it
     * would fail on null.
     */
    EcgImportRecordPanel panel;
    Rect layoutRect;
    /**
     * Cached grid background sized to the visible area; drawGridBackground draws it directly when
     * present and falls back to painting the grid each frame when it is null.
     */
    Bitmap cacheBitmap;

    int left;
    int right;
    int top;
    int bottom;

    /**
     * Upper bounds passed to resolveSize; at Integer.MAX_VALUE they never shrink the result.
     */
    int maxWidth2 = Integer.MAX_VALUE;
    int maxHeight2 = Integer.MAX_VALUE;

    /**
     * Preferred size used by onMeasure when the parent does not force an exact size.
     */
    int prefWidth = 800;
    int prefHeight = 50;
    /**
     * Guards panel reloads in setFile, frame drawing and the pending scroll values shared between
     * gesture callbacks and drawFrame.
     */
    Object lock = new Object();
    // 缩放部分
    ZoomTouch zoomTouch = new ZoomTouch();
    /**
     * Text for the time under the screen centre, refreshed whenever timeIndex changes.
     */
    String timeString = "";

    PreviousAndNext previousAndNext = null;

    /**
     * Marks currently on screen, filled by panel.getEventInScreen and cloned under its own monitor
     * before drawMarkArrows iterates it.
     */
    LinkedList<MarkEvent> markEvents = new LinkedList<MarkEvent>();
    EcgBrowserInteractive browserListener = null;
    /**
     * Handed to the panel only inside initEcgBrowser, so it must be set before that call to reach
     * the panel.
     */
    MoveCheckLevelCallback moveCheckLevelCallback = null;
    // 显示的导联名称
    public String[] mLeadString = {"I", "II", "III"};
    /**
     * Index of the segment on screen; -1 makes initStartPosition pick a start near the end of the
     * data.
     */
    RecordFiles recordFiles = null;
    // 调用文件索引
    int fileIndex = 0;

    Context context;
    GestureDetector gestureDetector;


    public boolean existMarkEvents() {
        if (panel != null)
            return panel.existMarkEvent();
        else
            return false;
    }

    /**
     * Returns the panel's copy of the marks, or null when there are none or the panel does not
     * exist yet.
     */
    public LinkedList<MarkEvent> copyMarkEvents() {
        if (existMarkEvents())
            return panel.copyMarkEvent();
        return null;
    }

    public void setEcgBrowserInteractive(EcgBrowserInteractive interactive) {
        this.browserListener = interactive;
    }

    public void setMoveCheckLevelCallback(MoveCheckLevelCallback moveCheckLevelCallback) {
        this.moveCheckLevelCallback = moveCheckLevelCallback;
    }

    /**
     * Converts the centre second into an absolute sample number, e.g. timeIndex 10, panel start
     * 120 s and 250 Hz give (10 + 120) * 250 = 32500; returns -1 before a start position has been
     * chosen.
     */
    public long getmTimeIndex2PackageNum() {
        if (timeIndex == -1)
            return -1;
        return (long) ((timeIndex + panel.getPanelStartTime()) * panel.getmEcgSamplingFrequency());
    }

    public int getRecordSize() {
        return panel.getRecordSize();
    }

    /**
     * Paints background, optional grid, each lead's waveform and then the optional calibration
     * pulse and lead title, in that order so later layers sit on top.
     */
    public void drawECG(Canvas canvas) {
        int i = 0;
        Paint paint = new Paint();
        canvas.drawColor(backcolor);// 画背景
        EcgRender render = panel.getmEcgRender();
        PixelQueue[] channels = panel.getChannels();
        // 导联数
        int ecgNum = panel.getEcgNum();
        // 每毫伏纵向像素数
        double grip = (double) panel.getPixelNumPerMV();
        // 单个通道之间间隔
        int channelSpace = (int) (channelSpaceMv * grip);

        if (this.mGridVisable)
            drawGridBackground(canvas, visibleRect.left, visibleRect.top);
        // 画心电波形
        paint.setColor(this.ecgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(AntiAlias);
        for (int ecgIndex = 0; ecgIndex < ecgNum; ecgIndex++) {

            // Lead n sits at channelSpace * (n + 1) plus the vertical scroll, so with 80 px
            // spacing and offsetY 0 the leads are at y 80, 160 and 240.
            int ycoor = channelSpace * ecgIndex + channelSpace + offsetY;
            render.drawECGPixelQueueSegment(canvas, channels[ecgIndex],
                    visibleRect.left, visibleRect.right, offsetLeft, ycoor, paint);
        }
        if (this.mStandRectVisable) {
            paint.setColor(this.colorStandLine);
            paint.setStyle(Paint.Style.STROKE);
            // Label text height is 3 mm converted to pixels through the screen's vertical dots per
            // millimetre.
            float smallTextSize = this.panel.getmScale().getmScreen().getYDPMM() * 3;

            for (i = 0; i < ecgNum; i++) {
                // 画标准方波
                int ycoor = channelSpace * i + channelSpace + offsetY;
                render.drawStand(canvas, paint, visibleRect.left, ycoor, panel.getPixelNumPerMV());
                // 画导联标题
                render.drawChannelTitle(canvas, this.paint, visibleRect.left, ycoor, mLeadString[i],
                        panel.getPixelNumPerMV(), smallTextSize, tagColor);
            }

        }

    }

    /**
     * 画背景网格 !这里必须要线程同步否则会出问题！
     */

    void drawGridBackground(Canvas canvas, int offsetLeft, int offsetY) {
        // Shares bitmapLock with buildBitmap and surfaceDestroyed so the cache is never drawn
        // while it is being recycled or replaced.
        synchronized (bitmapLock) {
            if (cacheBitmap != null) {
                // 颜色改变时重新绘制缓存的背景
                if (cacheBackgourdColor != backcolor || cacheGridColorSmall != gridLine1color || cacheGridColorBig != gridLine2color) {
                    Canvas canvasTemp = new Canvas(cacheBitmap);
                    float wpixelsPerMM = panel.getmHorizontalPixelNumsPerMillimetre();
                    float hpixelsPerMM = panel.getmVerticalPixelNumsPerMillimetre();
                    canvasTemp.drawColor(backcolor);
                    Paint paint = new Paint();
                    int width = visibleRect.width();
                    int height = visibleRect.height();
                    EcgGridFactory.drawGrid(canvasTemp, width, height, 0, height, wpixelsPerMM, hpixelsPerMM, paint, this.gridLine1color, this.gridLine2color);
                    cacheBackgourdColor = this.backcolor;
                    cacheGridColorSmall = this.gridLine1color;
                    cacheGridColorBig = this.gridLine2color;
                }
                canvas.drawBitmap(cacheBitmap, offsetLeft, offsetY, null);
            } else {
                // Without a cache the grid is painted straight onto the frame over the whole view
                // height.
                canvas.drawColor(this.backcolor);
                Paint paint = new Paint();
                paint.setColor(0xFF808080);
                float wpixelsPerMM = panel.getmHorizontalPixelNumsPerMillimetre();
                float hpixelsPerMM = panel.getmVerticalPixelNumsPerMillimetre();

                int width = getWidth();
                int height = getHeight();
                EcgGridFactory.drawGrid(canvas, width, height, offsetY, offsetY + getHeight(), wpixelsPerMM, hpixelsPerMM, paint, this.gridLine1color, this.gridLine2color);
            }
        }
    }


    // ===================================================

    Object bitmapLock = new Object();

    /**
     * Builds the grid cache for the given size; ignores zero or negative sizes and keeps an
     * existing bitmap that is already at least as large in both directions.
     */
    private void buildBitmap(int width, int height) {
        if (width > 0 && height > 0)
            synchronized (bitmapLock) {
                if (cacheBitmap != null) {
                    // 重复调用不创建新的位图
                    if (cacheBitmap.getHeight() >= height
                            && cacheBitmap.getWidth() >= width)
                        return;
                    // 回收原来位图内存
                    cacheBitmap.recycle();
                    cacheBitmap = null;
                }
                // 生成位图
                float wpixelsPerMM = panel.getmHorizontalPixelNumsPerMillimetre();
                float hpixelsPerMM = panel.getmVerticalPixelNumsPerMillimetre();
                // Records the colours baked into the new bitmap so drawGridBackground can detect
                // later colour changes.
                cacheBitmap = EcgGridFactory.buildBitmap(width, height, wpixelsPerMM, hpixelsPerMM, backcolor, this.gridLine1color, this.gridLine2color);
                cacheBackgourdColor = backcolor;
                cacheGridColorSmall = this.gridLine1color;
                cacheGridColorBig = this.gridLine2color;
            }
    }

    /**
     * Colours last painted into cacheBitmap, compared against the current settings on every grid
     * draw.
     */
    private int cacheBackgourdColor = 0;
    private int cacheGridColorSmall = 0;
    private int cacheGridColorBig = 0;

    // ===================================================

    public EcgImportRecordBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setShowFPS(false);
        gestureDetector = new GestureDetector(gestureListener);
        setName(this.getClass().getSimpleName());

       // Fling handling: ScrollSpeedX converts a fling velocity into per-frame X moves, which only
       // add to pendingScrollX for drawFrame to apply.
       scrollSpeed = new ScrollSpeedX(new ScrollSpeedX.SetSpeed() {
            @Override
            public void newDirction(int dirction) {

            }

            @Override
            public float getPixelsPerSeconds() {
                // Lets the scroller scale its movement by the panel's current horizontal pixels
                // per second.
                return panel.getmScale().getPixelNumPerSec();
            }

            @Override
            public void moveX(float deltX) {

                pendingScrollX += deltX;
            }

            @Override
            public void scrollStart() {

            }

            @Override
            public void scrollStop() {

            }
        });
    }


    /**
     * Builds the panel for the chosen segment and sets up lead titles, zoom handling and mark
     * navigation; the browser listener should already be set so the neighbour updates at the end
     * reach it.
     */
    public void initEcgBrowser(RecordFiles recordFiles, int selectIndex, SentHeartRate callback) throws IOException, UnknowFileException, UnsupportedVersionException
    {
        this.fileIndex = selectIndex;
        this.recordFiles = recordFiles;
        panel = new EcgImportRecordPanel(this.recordFiles,selectIndex, callback);
        panel.setMinitInfoStringListener(this);
        panel.setMoveCheckLevelCallback(moveCheckLevelCallback);
        // Lead titles come from the recording's ECG type, replacing the default three titles.
        this.mLeadString = EcgConstant.ECG_TYPE.getEcgTypeLeadTitle(this.panel.getEcgType());
        // 触屏缩放类
        zoomTouch.setTouchEvent(this.zoomListener);
        float samplingFrequency = panel.getmEcgSamplingFrequency();// 采样频率
        // 设置标记部分信息
        previousAndNext = new PreviousAndNext();
        previousAndNext.setMax(panel.markSize(),
                panel.getRecordStartTime(), samplingFrequency);
        this.updatePreviousNext(selectIndex);
    }

    /**
     * Tells the listener about the neighbouring segments; a missing neighbour is sent as a
     * placeholder with index -1 and time 0 so the listener can clear that control.
     */
    void updatePreviousNext(int fileIndex) {
        Log.d(this.getClass().getSimpleName(),"getNextPrev --  index="+fileIndex);
        SelectImportFile prev = panel.getIndex(fileIndex - 1);
        if (prev == null) {
            // 清除上一个
            prev = new SelectImportFile();
            prev.index = -1;
            prev.time = 0;
        }
        if (browserListener != null)
            browserListener.onChangeUpdatePrevious(prev);

        SelectImportFile next = panel.getIndex(fileIndex + 1);
        if (next == null) {
            // 清除下一个
            next = new SelectImportFile();
            next.index = -1;
            next.time = 0;
        }
        if (browserListener != null)
            browserListener.onChangeUpdateNext(next);

    }

    /**
     * Switches to another segment; the reload and time reset run only when the index changes,
     * while the offset and mark lists are recomputed every call.
     */
    public void setFile(int index) throws UnknowFileException, UnsupportedVersionException {
        synchronized (lock) {
            if (fileIndex != index) {
                this.fileIndex = index;
                this.panel.setTime(index);
                //选择的时间位置
                timeIndex = 0;
                //让超出的范围置为可显示的范围
                this.timeIndex = this.timeIndex < 0 ? 0 : this.timeIndex;
                this.timeIndex = this.timeIndex > 60 ? 60 : this.timeIndex;

                timeString = this.panel.getTimeString(this.timeIndex);

                this.setExtDataPackage(this.timeIndex);
                this.panel.getIndexHr(this.timeIndex);
                this.updatePreviousNext(this.fileIndex);

            }
            // 重新确定偏移
            float pixelsPerSec = this.panel.getmScale().getPixelNumPerSec();
            this.offsetLeft = -((int) (timeIndex * pixelsPerSec) - visibleRect
                    .width() / 2);
            panel.getEventInScreen(this.offsetLeft, visibleRect.left,
                    visibleRect.right, this.markEvents);
            panel.checkPreviousAndNext(this.offsetLeft, visibleRect.left, visibleRect.right,
                    previousAndNext);
        }
    }

    public int getmCurrentFileIndex() {
        return fileIndex;
    }

    boolean initialized = false;

    /**
     * Runs once after the first layout, since it needs the visible width; later calls return at
     * once.
     */
    void initStartPosition() {
        if (initialized)
            return;
        initialized = true;
        // 初始化时选择的文件

        int selectedFileIndex = fileIndex;
        if (fileIndex == -1) {
            // For index -1 the start is the data length minus half a screen of seconds minus one,
            // e.g. 60 - 400 / 25 - 1 = 43.
            selectedFileIndex = (int) (this.panel.getmFileLen()
                    - this.visibleRect.width() / 2 / panel.getmScale()
                    .getPixelNumPerSec() - 1.0F);
        }
        float pixelsPerSec = this.panel.getmScale().getPixelNumPerSec();
        // 选择的时间位置
        timeIndex = (int) (selectedFileIndex - this.panel.getPanelStartTime());

        // 让超出的范围置为可显示的范围
        timeIndex = timeIndex < 0 ? 0 : timeIndex;
        timeIndex = timeIndex > 60 ? 60 : timeIndex;
        // 设置初始位移参数
        offsetLeft = -((int) (timeIndex * pixelsPerSec) - visibleRect.width() / 2);

        timeString = this.panel.getTimeString(timeIndex);
        int ecg_time = timeIndex;
        this.setExtDataPackage(ecg_time);
        this.panel.getIndexHr(timeIndex);
    }

    public String getMarkTime(long count) {
        return panel.getMarkTime(count);
    }

    public long getFileDataNum() {
        return panel.getmFileLen();
    }

    /**
     * Renders one frame into a fresh ARGB bitmap the size of the view; a frozen view yields a
     * bitmap with nothing drawn on it.
     */
    public Bitmap getCache() {
        Bitmap map = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(map);
        drawFrame(canvas);
        return map;
    }

    // =============================================================
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignores touches while the panel flushes data; in measuring mode all events go to the
     * measurer, otherwise zoom is checked before scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.panel.flushData) {
            return false;
        }
        if (measureRecord.isMeasure()) {
            measureRecord.touch(event);
            return true;
        } else {
            // 先判断是否要缩放，再决定是否滑动
            zoomTouch.handleTouch(event);
            // A zoom callback on this same event sets touchSuppressed, so a pinch is not also read
            // as a scroll; resumeGestures then clears it for the next event.
            if (!touchSuppressed)
                gestureDetector.onTouchEvent(event);
            this.resumeGestures();
        }

        return true;
    }


    /**
     * Handles a tap on the previous/next strip: 1 means previous mark and 2 next mark; the work
     * runs on its own thread and jumpMsg blocks a new jump until the current one finishes.
     */
    public void touchPreviousAndNext(MotionEvent event) {
        if (previousAndNext == null)
            return;
        int type = previousAndNext.onTouchPreviousAndNext(event);
        switch (type) {
            case 1:
                // 读取上一个标记的事件
                if (!this.jumpMsg.isFinished()) {
                    return;
                }
                jumpMsg.start("跳转到上一个标记");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        previousAndNext.getPrevious().getEcgCount();
                        jumpMsg.finish();
                    }

                }, "read previous mark ").start();

                break;
            case 2:
                if (!this.jumpMsg.isFinished()) {
                    return;
                }
                jumpMsg.start("跳转到下一个标记");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        previousAndNext.getNext().getEcgCount();
                        jumpMsg.finish();
                    }

                }, "read next mark ").start();

                break;
            default:
                break;
        }
    }

    // ==================================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        super.surfaceChanged(holder, format, width, height);
        // Rebuilds display data whenever the surface size or format changes.
        getDisplayData();
    }

    public void getDisplayData() {
    }

    // ==========================================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getDisplayData();

        int width2 = resolveSize(prefWidth, maxWidth2, widthMeasureSpec);
        int height2 = resolveSize(prefHeight, maxHeight2, heightMeasureSpec);
        setMeasuredDimension(width2, height2);

    }

    /**
     * Follows the parent's measure spec: e.g. AT_MOST 600 with a preferred 800 gives 600,
     * UNSPECIFIED gives 800, EXACTLY gives the spec size whatever the preference.
     */
    @Override
    protected int resolveSize(int specSize, int maxSize, int measureSpec) {
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize2 = View.MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                // Parent says we can be as big as we want. Just don't be larger
                // than max size imposed on ourselves.
                result = Math.min(specSize, maxSize);
                break;
            case View.MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(Math.min(specSize, specSize2), maxSize);
                break;
            case View.MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize2;
                break;
            default:
                result = specSize;
                break;
        }
        return result;
    }

    // ==========================================================================================

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // get view's coordination
        if (changed) {
            left = 0;
            right = this.getWidth();
            top = 0;
            bottom = this.getHeight();
        }

        // Bounds are reset on every layout pass, not only when changed is true, so they always
        // match the current size.
        left = 0;
        right = this.getWidth();
        top = 0;
        bottom = this.getHeight();

        getDisplayData();

        // Must precede first drawing: it builds the grid cache, chooses the start position and
        // syncs the time.
        updateLayout();

        layoutRect = new Rect(left, top, right, bottom);
    }

    Rect visibleRect = new Rect();
    /**
     * Strip along the bottom holding the previous/next mark controls.
     */
    Rect previousNextRect = new Rect();
    int scrollMargin = 20;
    /**
     * Tracks whether a mark jump is running so taps cannot start overlapping jump threads.
     */
    UpdateMsg jumpMsg = new UpdateMsg();

    /**
     * Draws the frame first and only then applies scroll accumulated since the last frame, so each
     * move shows up on the following frame.
     */
    @Override
    public void drawFrame(Canvas canvas) {
        // The frame is drawn under the lock, so setFile cannot reload the panel mid-draw; a frozen
        // view draws nothing at all.
        synchronized (lock) {
            // The return leaves drawFrame entirely, so pending scroll keeps accumulating and is
            // applied only once the view is unfrozen.
            if (frozen)
                return;
            drawECG(canvas);
            float smallTextSize = this.panel.getmScale().getmScreen().getYDPMM() * 3;

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(smallTextSize);
            paint.setColor(Color.BLACK);

            // 画时间字符串
            panel.drawTimeString(canvas, visibleRect, offsetLeft, smallTextSize);

            // 显示标记列表
            drawMarkArrows(canvas);
            measureRecord.draw(canvas);
        }
        // 处理累积的滚动位移
        synchronized (lock) {
            this.scrollSpeed.updateScrollXspeed();
            if (pendingScrollX != 0) {
                if (canMoveX(pendingScrollX)) {
                    // A positive drag distance lowers offsetLeft and shifts the waveform left,
                    // showing later samples.
                    offsetLeft = (offsetLeft -= pendingScrollX);
                    syncTimeIndex();
                } else if (canMoveBeyondEdge(pendingScrollX)) {
                    // 靠近边缘，不移动但是更新时间
                    syncTimeIndex();
                }
                // 重新确定标记范围
                panel.checkPreviousAndNext(offsetLeft, visibleRect.left, visibleRect.right,
                        previousAndNext);
                // 重新获取屏幕内的标记
                panel.getEventInScreen(offsetLeft, visibleRect.left,
                        visibleRect.right, this.markEvents);
                // Pending X is cleared whether or not the move was allowed, so a blocked move is
                // dropped rather than retried.
                pendingScrollX = 0;
            }
            if (pendingScrollY != 0) {
                // 导联不能全部移出屏幕
                if (!canMoveY(pendingScrollY)) {
                    // The Y move is applied only when canMoveY reports that it would not push the
                    // leads off screen.
                    offsetY = (offsetY -= pendingScrollY);
                    syncTimeIndex();
                }
                pendingScrollY = 0;
            }
        }
        // 缩放后更新时间
        applyPendingRedraw();

    }

    /**
     * 能否在X轴方向移动
     */
    boolean canMoveX(int deltX) {
        return this.panel.checkMoveX(this.offsetLeft, deltX, this.visibleRect.width());
    }

    /**
     * 能否在超出屏幕X轴方向移动
     */
    boolean canMoveBeyondEdge(int deltX) {
        // Returns false, so a blocked horizontal move leaves both offset and time unchanged.
        return false;
    }

    /**
     * 能否在Y轴方向移动
     */
    boolean canMoveY(int deltY) {
        int channelNum = this.panel.getEcgNum();
        double grip = (double) panel.getPixelNumPerMV();
        int channelSpace = (int) (channelSpaceMv * grip);
        int screenHeigth = visibleRect.bottom;
        int screenTop = visibleRect.top;
        int srartY = offsetY;

        if (deltY < 0) {

            // 第一个导联的像素坐标
            int v = srartY - deltY + channelSpace;
            // E.g. offsetY 0, spacing 80 and deltY -500 put the first lead at 580, off a 480 px
            // high view.
            return v > screenHeigth;

        } else if (deltY > 0) {
            // 最后一个导联的像素坐标
            int v = channelNum * channelSpace + srartY - deltY;
            return v < screenTop;
        }
        return false;
    }

    // ==================================
    /**
     * 通知外部当前位置的扩展数据
     */
    public void setExtDataPackage(int timeIndex2) {
        // The second sent to the listener is the panel start plus the field timeIndex, while
        // temperature and motion state are read at the argument's index.
        int timeIndex = (int) (this.panel.getPanelStartTime() + this.timeIndex);
        short temp = panel.getIndexTemp(timeIndex2);
        boolean accState = panel.getIndexAccState(timeIndex2);
        if (browserListener != null)
            browserListener.onChangeDataIndex(temp, accState, timeIndex, timeString);
    }

    void drawMarkArrows(Canvas canvas) {
        LinkedList<MarkEvent> eventList = null;
        synchronized (markEvents) {
            // Iterates a clone so the panel can refill markEvents while the arrows are drawn.
            eventList = (LinkedList<MarkEvent>) markEvents.clone();
        }
        if (eventList == null)
            return;
        if (eventList.isEmpty())
            return;
        float y2 = visibleRect.bottom - 10;
        float y1 = visibleRect.bottom;
        Scale scale = this.panel.getmScale();
        float frequency = this.panel.getmEcgSamplingFrequency();
        paint.reset();
        for (MarkEvent markEvent : eventList) {
            long eventPointNum = markEvent.getEcgCount();
            // 找到标记点的位置
            int x = (int) ((eventPointNum - this.panel.getPanelStartTime()
                    * frequency) / scale.getOnePixelPackageNum())
                    + offsetLeft;
            int color = 0xffff0000;
            // Each arrow is 10 px wide and sits in the last 10 px of the visible area.
            Arrow.drawUpArrow(canvas, x + visibleRect.left - 5, y2, x
                    + visibleRect.left + 5, y1, color, paint);
        }
    }

    /**
     * Seconds between two scroll positions, e.g. start 400 and current 150 at 25 px/s give 10.
     */
    public float getTimeIndex(int scrollx, int startScrollx) {

        return ((-scrollx) + startScrollx)
                / this.panel.getmScale().getPixelNumPerSec();
    }

    /**
     * Re-derives the centre second from the offset and, only when it changed, refreshes the time
     * text, the listener's extra data, heart rate and on-screen marks.
     */
    void syncTimeIndex() {
        // Applies any offset pending from a zoom first, so the time is read from the offset for
        // the new scale.
        applyPendingOffset();
        int time = (int) this.panel.getTimeIndex(offsetLeft,
                visibleRect.centerX());
        if (time == timeIndex)
            return;
        timeIndex = time;

        timeString = this.panel.getTimeString(timeIndex);

        this.setExtDataPackage(timeIndex);
        this.panel.getIndexHr(timeIndex);

        // 重新获取屏幕内的标记
        this.panel.getEventInScreen(this.offsetLeft, visibleRect.left,
                visibleRect.right, this.markEvents);
    }

    /**
     * Lays out the drawing areas; the mark strip is 10 mm high when marks exist and 0 otherwise.
     */
    void updateLayout() {
        Screen screen = Screen.getShareScreen();
        int width = (int) screen.getmScreenWidth();

        int markWidth = this.existMarkEvents() ? (int) (Screen
                .getShareScreen().getYDPMM() * 10) : 0;
        visibleRect.set(0, 0, getWidth(), getHeight());
        // 下方保留上一个/下一个标记的区域
        previousNextRect
                .set(left, bottom - markWidth, right, bottom);
        if (previousAndNext != null) {
            previousAndNext.setRect(this.previousNextRect);
        }
        buildBitmap(visibleRect.width(), visibleRect.height());
        // 初始化起始位置
        this.initStartPosition();
        // 偏移对应的时间
        syncTimeIndex();
    }

    /**
     * Starts at 1, so the first frame runs the X branch once and fills the mark lists and
     * previous/next state.
     */
    int pendingScrollX = 1;
    int pendingScrollY = 1;
    boolean touchHandled = false;

    /**
     * Scroll and fling only store amounts under the lock; drawFrame applies them.
     */
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            touchPreviousAndNext(event);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Multi-finger moves belong to the zoom handler and are not turned into scrolling.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return true;
            }
            synchronized (lock) {
                pendingScrollX += distanceX;
                pendingScrollY += distanceY;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            synchronized (lock) {
                scrollSpeed.checkScrollXspeed(velocityX);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };
    boolean flushPending = false;

    /**
     * Runs after a horizontal zoom so the time and marks match the new scale; syncTimeIndex also
     * applies the pending offset.
     */
    void applyPendingRedraw() {
        if (!pendingYRefresh)
            return;
        syncTimeIndex();
        pendingYRefresh = false;
    }

    boolean touchSuppressed = false;
    ScrollSpeedX scrollSpeed ;

    void suspendGestures() {

        touchSuppressed = true;
    }

    void resumeGestures() {
        touchSuppressed = false;
    }

    /**
     * Recentres the current second after a horizontal zoom, keeping the same time under the screen
     * centre at the new pixels per second.
     */
    void applyPendingOffset() {
        if (!pendingXRefresh)
            return;
        float pixelsPerSec = this.panel.getmScale().getPixelNumPerSec();
        offsetLeft = -((int) (timeIndex * pixelsPerSec) - visibleRect.width() / 2);
        pendingXRefresh = false;
    }

    boolean pendingXRefresh = false;
    boolean pendingYRefresh = false;
    int offsetLeft = 0;
    int offsetY = 0;
    /**
     * -1 until initStartPosition runs; getmTimeIndex2PackageNum uses it to report no position.
     */
    int timeIndex = -1;
    boolean frozen = false;

    /**
     * Places the leads around the vertical centre: 3 leads, 80 px spacing and centre 240 give
     * offsetY -(120 - 240 + 80) = 40.
     */
    void centerChannels() {
        int channelNum = this.panel.getEcgNum();
        double grip = (double) panel.getPixelNumPerMV();
        int channelSpace = (int) (channelSpaceMv * grip);
        int screenCenter = visibleRect.centerY();
        offsetY = -(channelNum * channelSpace / 2 - screenCenter + channelSpace);
    }

    /**
     * Zoom callbacks change the panel scale; horizontal zoom defers recentring to the next frame,
     * while vertical zoom recentres the leads at once.
     */
    TouchZoomEvent zoomListener = new TouchZoomEvent() {

        @Override
        public void zoomOutXY() {
            zoomOutX();
            zoomOutY();
        }

        @Override
        public void zoomInXY() {
            suspendGestures();
            zoomInX();
            zoomInY();
        }

        @Override
        public void zoomInX() {
            // Suspends scroll handling for the rest of the current touch event so the pinch does
            // not also scroll.
            suspendGestures();
            panel.zoomInX();
            pendingXRefresh = true;
            pendingYRefresh = true;

        }

        @Override
        public void zoomInY() {
            suspendGestures();
            panel.zoomInY();
            centerChannels();
        }

        @Override
        public void zoomOutX() {
            suspendGestures();// 暂时停止手势响应
            panel.zoomOutX();
            pendingXRefresh = true;
            pendingYRefresh = true;
        }

        @Override
        public void zoomOutY() {
            suspendGestures();
            panel.zoomOutY();
            centerChannels();
        }

    };

    @Override
    public void surfaceCreated() {
    }

    /**
     * Frees the grid cache; until buildBitmap runs again the grid is painted directly each frame.
     */
    @Override
    public void surfaceDestroyed() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    @Override
    public void changeSize() {

    }

    @Override
    public void changeLayout() {

    }

    /**
     * Forwards gain and speed changes from the panel to the listener.
     */
    @Override
    public void infoChanged(int scale, int timeScale) {
        if (this.browserListener != null)
            this.browserListener.onChangeGainAndSpeed(scale, timeScale);
    }

    // ==================================
    // 测量部分
    MeasureRecord measureRecord = new MeasureRecord();

    /**
     * Returns the sample at a pixel column counted from the visible left edge of a lead, or 5000
     * when the channel is missing or the column falls outside the drawn part of the queue.
     */
    @Override
    public short getMeasureValue(int channel, int offsetX) {
        PixelQueue[] channels = panel.getChannels();
        if (channels == null || channels[channel] == null) {
            return 5000;
        }
        int queueLen = channels[channel].getLength();
        // Maps screen edges into queue positions: left 0 and offsetLeft 150 give -150, raised to
        // 0, and right 800 gives 650, capped at the queue's last index.
        int leftIndex = this.visibleRect.left - offsetLeft;
        int rightIndex = this.visibleRect.right - offsetLeft;
        leftIndex = leftIndex < 0 ? 0 : leftIndex;
        rightIndex = rightIndex < queueLen ? rightIndex : queueLen - 1;
        int queueIndex = leftIndex + offsetX;
        if (queueIndex >= leftIndex && queueIndex <= rightIndex)
            return channels[channel].getValue(queueIndex);
        else
            return 5000;
    }

    @Override
    public int getMeasureChannelsNum() {
        return this.panel.getEcgNum();
    }

    @Override
    public int getmOffsetLeft() {
        return offsetLeft;
    }


    @Override
    public int getMeasureSingleChannelWidth() {
        return visibleRect.width();
    }

    @Override
    public int getmOffsetY() {
        return offsetY;
    }

    /**
     * Meticulous mode reads samples back through this view's measurement methods; rhythm mode
     * receives only the scale and visible area.
     */
    public void initMeasure(boolean isMeticulous) {
        this.scrollSpeed.initScrolXspeed();
        if (isMeticulous) {
            measureRecord.initMeasureMeticulous(this.panel.scale, this.visibleRect, this);
        } else {
            measureRecord.initMeasureRhythm(this.panel.scale, this.visibleRect);
        }
    }

    public void closeMeasure() {
        measureRecord.closeMeasure();
    }

    /**
     * 读取第几段文件信息
     */
    public SelectImportFile getFileInfo(int index) {
        return panel.getIndex(index);
    }

    public int getFileSeconds() {
        return this.panel.getFileSeconds();
    }

    /**
     * Creates a new formatter per call, using the device's default time zone and locale.
     */
    public static String formatTime(long time, String format) {
        SimpleDateFormat formatTime = new SimpleDateFormat(format);
        Date date = new Date(time);
        return formatTime.format(date);
    }

    /**
     * Gives the segment's start and end times with its length in seconds, e.g. a 60 s segment ends
     * 60000 ms after it starts and is followed by "(60)"; with no start time only the length is
     * shown.
     */
    public String getFileTimeInfo() {
        // 文件
        int index = this.getmCurrentFileIndex();
        //长度
        int length = this.getFileSeconds();
        SelectImportFile file = this.getFileInfo(index);
        StringBuffer buffer = new StringBuffer();
        if (file.time > 0) {
            long start = file.time;
            String startTime = formatTime(start, "yyyy-MM-dd HH:mm:ss");
            String endTime = formatTime(start + length * 1000, "yyyy-MM-dd HH:mm:ss");
            buffer.append(startTime);
            buffer.append("--");
            buffer.append(endTime);
        }
        buffer.append("(" + length + ")");
        return buffer.toString();
    }

    /**
     * Shows the position one-based: index 0 of 5 segments becomes 当前1段/共5段.
     */
    public String getPosition() {
        // 文件个数
        int size = this.getRecordSize();
        // 文件
        int index = this.getmCurrentFileIndex();
        return "当前" + (index + 1) + "段/共" + size + "段";
    }


    // ========================================================================
    // 设置属性部分
    private int ecgColor = Color.BLACK;//波形默认颜色
    private int tagColor = Color.GRAY;//标题默认值
    /**
     * Small grid line colour; gridLine2color is the large grid line colour, matching
     * cacheGridColorSmall and cacheGridColorBig.
     */
    private int gridLine1color = 0xFFF9D3CA;
    private int gridLine2color = 0xFFF7A8AB;
    private boolean mStandRectVisable = true;// 标准波形的可见
    private int colorStandLine = Color.RED;
    private boolean mGridVisable = true;// 网格可见
    // 单个导联之间间隔（毫伏）
    private float channelSpaceMv = 2;

    @Override
    public void setEcgColor(int ecgColor) {
        this.ecgColor = ecgColor;
    }

    @Override
    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
    }

    @Override
    public void setGridColor(int Line1color, int Line2color) {
        // Takes effect on the next frame, when drawGridBackground sees the new colours and
        // repaints the cached grid.
        this.gridLine1color = Line1color;
        this.gridLine2color = Line2color;
    }

    @Override
    public void setStandRectVisible(boolean visible) {
        this.mStandRectVisable = visible;
    }

    @Override
    public void setStandLineColor(int linecolor) {
        this.colorStandLine = linecolor;
    }

    @Override
    public void setGridVisible(boolean visible) {
        this.mGridVisable = visible;
    }


    private boolean AntiAlias = false;

    @Override
    public void setAntiAlias(boolean antiAlias) {
        AntiAlias = antiAlias;
    }


    private int backcolor = Color.WHITE;

    @Override
    public void setBackgroundColor(int color) {
        // Also read when the grid cache is built or repainted, so a new colour reaches both the
        // plain background and the cached grid.
        this.backcolor = color;
    }


    @Override
    public void setChannalSpaceHeigth(float channalSpaceHeigth) {
        // In millivolts; drawECG, canMoveY and centerChannels multiply it by pixels per millivolt
        // to get the lead spacing.
        this.channelSpaceMv = channalSpaceHeigth;
    }
}
