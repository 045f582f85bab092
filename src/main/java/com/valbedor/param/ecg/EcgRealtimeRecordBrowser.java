/*
 * A scrollable, zoomable view of a multi-channel ECG recording, backed by an
 * EcgRealtimeRecordPanel that supplies the channel pixel data, scale, ruler text, marks and R-wave
 * labels. Scroll and fling gestures, and the public scroll calls, add pending pixel motion to
 * moveX and moveY under moveBlock. drawFrame paints the grid, curves, calibration pulses, ruler,
 * mark arrows, R labels and measure overlay, then uses up that motion, either by shifting
 * mOffsetLeft and mOffsetY or by asking the panel to reload a neighbouring data segment.
 * initEcgBrowser has to run before the first layout pass, because onLayout builds the rectangles,
 * grid bitmap and starting time index from the panel. Taps on the bottom mark strip jump to the
 * previous or next mark on a worker thread, which goes through setOffsetSeconds.
 */
package com.valbedor.param.ecg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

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
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 功能：放置心电画布
 * 介绍：负责显示窗口信息及刷新数据的控件
 */
public class EcgRealtimeRecordBrowser extends MySurfaceView2 implements MeasureMeticulousAble, EcgBrowserInterface, InitInfoStringListener
{
    /**
     * Source of every drawn value; it is created in initEcgBrowser and stays null until then.
     */
    public EcgRealtimeRecordPanel mEcgPanel;
    // 定义该view的宽度和长度，主要针对warp_content布局属性是的
    private int mMaxWidth = Integer.MAX_VALUE;
    /**
     * With no limit here, resolveSize only caps by the parent's spec.
     */
    private int mMaxHeight = Integer.MAX_VALUE;
    /**
     * Preferred size reported in onMeasure unless the parent demands an exact size.
     */
    private int mWidthSize = 800;
    private int mHeightSize = 50;

    /**
     * Cached grid image the size of ecgRect; rebuilt by buildBitmap, repainted when colours change
     * and recycled in surfaceDestroyed.
     */
    private Bitmap gridBitmap;
    /**
     * Lock shared by the gesture callbacks, the scroll calls, setOffsetSeconds and drawFrame, so
     * the offsets and pending motion never change in the middle of a frame.
     */
    private Object moveBlock = new Object();
    /**
     * Pinch detector; initEcgBrowser connects it to zoomTouchEvent.
     */
    private ZoomTouch zoomtouch = new ZoomTouch();

    /**
     * Ruler text for the centre second; it is passed to the listener in setExtDataPackage.
     */
    private String mRulerTimeSting = "";

    //是否需要逆传输
    private boolean isOpenReverse = false;

    /**
     * Previous/next mark control; created in initEcgBrowser with the mark count, then given
     * msgRect as its hit area on layout.
     */
    private PreviousAndNext markMsg = null;
    //计算窗口范围内的标记点
    private LinkedList<MarkEvent> eventsInScreen = new LinkedList<MarkEvent>();
    /**
     * Refilled on every frame by drawRwaveType from the panel.
     */
    private LinkedList<EcgAnalysisSimpleResult> rTypeInScreen = new LinkedList<EcgAnalysisSimpleResult>();

    //事件列表初始化
    private boolean isInitEventList = false;

    private Context mContext;
    /**
     * Font height in millimetres; drawECG converts it to pixels with the screen's vertical dots
     * per mm.
     */
    private float mFontSizeMm = 2f;

    /**
     * Optional listener; each use checks it for null first.
     */
    private EcgBrowserInteractive msgCallback = null;

    /**
     * Lead title for each channel, indexed by channel number in drawECG, so it needs at least
     * getEcgNum entries; initEcgBrowser replaces it with the titles for the record's ECG type.
     */
    public String[] mLeadString = new String[]{"I", "II", "III"};

    /**
     * Full view bounds, set on every layout.
     */
    private Rect mPanelRect = new Rect();

    private RecordFiles mRecord = null;

    /**
     * Horizontal shift between channel pixel indices and screen x: screen x = ecgRect.left + pixel
     * index + mOffsetLeft, so a more negative value shows later data.
     */
    private int mOffsetLeft = 0;
    /**
     * Vertical shift added to every channel baseline.
     */
    private int mOffsetY = 0;

    /**
     * Seconds relative to the panel start; setOffsetSeconds and initData clamp it to 0..60, and -1
     * means no position has been set yet.
     */
    private int mTimeIndex = -1;//当前窗口中心对应的时间索引

    /**
     * The three cache fields hold the colours the grid bitmap was last painted with;
     * drawGridBitmap compares them with the current colours.
     */
    private int cacheBackgourdColor = 0;  //背景色
    private int cacheGridColorSmall = 0;  //小网格线颜色
    private int cacheGridColorBig = 0;  //大网格线颜色

    /**
     * Serialises creating and recycling the grid bitmap in buildBitmap.
     */
    private Object bitmapBlock = new Object();


    /**
     * Gets touch events only while no pinch zoom is running.
     */
    private GestureDetector mGestureDetector;

    /**
     * Whole second last applied; the value -1 tells initData to start near the end of the file.
     */
    private long mCurrentTime = 0;
    private boolean moveData = false;
    /**
     * Makes initData run once only.
     */
    private boolean initData = false;
    /**
     * Touch input is ignored until setTouchEventOpen is called.
     */
    private boolean openTouchEvent = false;

    //定位到上一个标记时的任务
    Runnable previousMarkTask = new Runnable() {
        @Override
        public void run() {
            long count = markMsg.getPrevious().getEcgCount();
            try {
                setOffsetPackageNum(count);
            } catch (UnknowFileException e) {
                e.printStackTrace();
            } catch (UnsupportedVersionException e) {
                e.printStackTrace();
            }
            msg.finish();
        }
    };

    public String getMarkTime(long pointIndex) {
        return mEcgPanel.getMarkTime(pointIndex);
    }

    /**
     * 手势监听器
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // markMsg hit-tests the tap against its previous and next controls.
            EcgRealtimeRecordBrowser.this.touchPreviousAndNext(e);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Multi-finger moves are left to the pinch zoom, so they don't also pan.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return true;
            // The compound assignment narrows the float sum back to int, so sub-pixel parts are
            // dropped; drawFrame uses up the total on the next frame.
            synchronized (moveBlock) {
                moveX += distanceX;
                moveY += distanceY;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            synchronized (moveBlock) {
                // mScrollSpeedX then keeps adding to moveX through the SetSpeed callback
                // registered in the constructor, which gives the inertial scroll.
                mScrollSpeedX.checkScrollXspeed(velocityX);
            }
            return false;
        }

    };
    /**
     * Pending pixel motion. Because both start at 1, the first drawFrame goes through the movement
     * checks once, which fills the mark list and the window values.
     */
    private int moveX = 1;
    private int moveY = 1;
    private ScrollSpeedX mScrollSpeedX;
    private boolean initOffsetX = false;
    private boolean flushingData = false;
    /**
     * ecgRect covers the whole view; msgRect is a strip at its bottom, 10 mm tall when marks exist
     * and empty otherwise.
     */
    private Rect ecgRect = new Rect();
    private Rect msgRect = new Rect();
    private int titleSize = 20;
    /**
     * Busy state for a mark jump: while it is not finished, further previous/next taps are
     * ignored.
     */
    private UpdateMsg msg = new UpdateMsg();
    private boolean ecgAnalysis = true;


    //手指缩放触摸事件
    private TouchZoomEvent zoomTouchEvent = new TouchZoomEvent() {
        @Override
        public void zoomOutXY() {
            zoomOutX();
            zoomOutY();
        }

        @Override
        public void zoomInXY() {
            zoomingStart();
            zoomInX();
            zoomInY();
        }

        // X zoom changes pixels per second, so the flag makes the next initCurrentWindowValues
        // recompute the offset from mTimeIndex, and checkZoomX makes the next frame ask the panel
        // to reload data.
        @Override
        public void zoomInX() {
            zoomingStart();
            mEcgPanel.zoomInX();
            needReadjustedOffsetLeft = true;
            checkZoomX = true;

        }

        // Y zoom recentres the channel block straight away.
        @Override
        public void zoomInY() {
            zoomingStart();
            mEcgPanel.zoomInY();
            readjustedOffsetY();

        }

        @Override
        public void zoomOutX() {
            zoomingStart();
            mEcgPanel.zoomOutX();
            needReadjustedOffsetLeft = true;
            checkZoomX = true;

        }

        @Override
        public void zoomOutY() {
            zoomingStart();
            mEcgPanel.zoomOutY();
            readjustedOffsetY();
        }
    };

    /**
     * Set by the zoom callbacks while zoomtouch handles an event, so that event skips the gesture
     * detector; onTouchEvent clears it after every event.
     */
    private boolean zooming = false;
    private boolean needReadjustedOffsetLeft = false;
    private boolean checkZoomX = false;
    /**
     * Measurement overlay; while it is active it takes every touch event.
     */
    private MeasureRecord mMeasureRecord = new MeasureRecord();
    private int ecgColor = Color.BLACK;
    private int tagColor = Color.GRAY;
    private int gridLine1color = 0xFFF9D3CA;
    private int gridLine2color = 0xFFF7A8AB;
    private boolean mStandRectVisable = true;
    private int colorStandLine = Color.RED;
    private boolean mGridVisable = true;
    private boolean AntiAlias = false;
    private MoveCheckLevelCallback moveCheckLevelCallback;
    private int backcolor = Color.WHITE;
    /**
     * Gap between channel baselines in millivolts. For example, 10 px per mV times 2 gives 20 px,
     * so channel i sits at 20*i + 20 + mOffsetY.
     */
    private float channelSpaceMv = 2f;

    /**
     * Passed to the renderer on every drawECG call.
     */
    public void setOpenReverse(boolean isOpenReverse){
        this.isOpenReverse = isOpenReverse;
    }

    public boolean isOpenReverse(){
        return this.isOpenReverse;
    }

    /**
     * Also decides whether msgRect gets any height in initInsideLayoutRect.
     */
    public boolean existMarkEvents() {
        return mEcgPanel != null && mEcgPanel.existMarkEvent();
    }

    //提取事件列表
    public void initEventList() throws IOException, UnknowFileException, UnsupportedVersionException
    {
        // The flag is set only after readMarkEvent returns, so a read that throws can be retried.
        if(isInitEventList)
            return;

        mEcgPanel.readMarkEvent();
        isInitEventList = true;
    }

    /**
     * Returns null when there is no panel or no marks.
     */
    public LinkedList<MarkEvent>  copyMarkEvents(){
        if(existMarkEvents()){
            return mEcgPanel.copyMarkEvent();
        }

        return null;
    }


    /**
     * Builds only the input plumbing; the panel, and with it the scale that getPixelsPerSeconds
     * reads, comes later from initEcgBrowser.
     */
    public EcgRealtimeRecordBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setShowFPS(false);
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        this.setName(this.getClass().getSimpleName());
        this.mScrollSpeedX = new ScrollSpeedX(new ScrollSpeedX.SetSpeed() {

            @Override
            public void moveX(float speed) {
                moveX += speed;
            }

            @Override
            public float getPixelsPerSeconds() {
                return mEcgPanel.getmScale().getPixelNumPerSec();
            }

            @Override
            public void newDirction(int scrollDrection) {
                if (msgCallback != null)
                    msgCallback.onChangeScrollDirection(scrollDrection);
            }

            @Override
            public void scrollStart() {
                if (msgCallback != null)
                    msgCallback.scrollStart();
            }

            @Override
            public void scrollStop() {
                if (msgCallback != null)
                    msgCallback.scrollStop();
            }
        });
    }

    public void getDisplayData() {
    }

    public void setFontSizeMm(float fontSizeMm) {
        mFontSizeMm = fontSizeMm;
    }

    public void setEcgBrowserInteractive(EcgBrowserInteractive callback) {
        msgCallback = callback;
    }

    public void setMoveCheckLevelCallback(MoveCheckLevelCallback callback) {
        moveCheckLevelCallback = callback;
    }

    /**
     * Absolute sample index of the window centre: (centre second + panel start second) times
     * sampling frequency. For example, (30 + 120) * 250 = 37500; it is -1 before any position is
     * set.
     */
    public long getmTimeIndex2PackageNum() {
        if (mTimeIndex == -1)
            return -1;
        else
            return (long) ((mTimeIndex + mEcgPanel.getPanelStartTime()) * mEcgPanel.getmEcgSamplingFrequency());

    }

    public void drawECG(Canvas canvas)
    {
        Paint paint = new Paint();

        canvas.drawColor(backcolor);
        EcgRender render = mEcgPanel.getmEcgRender();
        render.setIsOpenReverse(isOpenReverse);
        PixelQueue[] channels = mEcgPanel.getChannels();
        int ecgNum = mEcgPanel.getEcgNum();

        // Pixel gap between channel baselines, from the current gain and channelSpaceMv.
        final int channelSpacePixels = (int) (mEcgPanel.getPixelNumPerMV() * this.channelSpaceMv);
        if (mGridVisable) {
            //　绘制导联格子
            drawGridBitmap(canvas, ecgRect.left, ecgRect.top);
        }

        // 绘制导联曲线
        paint.setColor(ecgColor);
        paint.setAntiAlias(this.AntiAlias);
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < ecgNum; i++) {
            int y1 = channelSpacePixels * i + channelSpacePixels + mOffsetY;
            render.drawECGPixelQueueSegment(canvas, channels[i], ecgRect.left, ecgRect.right, mOffsetLeft, y1,
                    paint);
        }

        // 画标准方波
        if (mStandRectVisable) {
            paint.setColor(colorStandLine);
            paint.setStyle(Paint.Style.STROKE);
            // Title font height in pixels; the calibration pulse and the title are inset 1 mm from
            // the left edge.
            float f2 = mFontSizeMm * mEcgPanel.getmScale().getmScreen().getYDPMM();
            int deltaX = (int) (1 * mEcgPanel.getmScale().getmScreen().getXDPMM());
            for (int i = 0; i < ecgNum; i++) {
                int y1 = channelSpacePixels * i + channelSpacePixels + mOffsetY;
                render.drawStand(canvas, paint, ecgRect.left + deltaX, y1, mEcgPanel.getPixelNumPerMV());
                render.drawChannelTitle(canvas, paint, ecgRect.left + deltaX, y1, mLeadString[i], mEcgPanel.getPixelNumPerMV(),
                        f2, this.tagColor);
            }
        }

    }

    /**
     * With a cached bitmap, the grid is repainted into it only when a colour differs from the one
     * it was last painted with. Without one, the grid is drawn straight onto the canvas on every
     * frame.
     */
    private void drawGridBitmap(Canvas canvas, int x1, int y1) {
        if (gridBitmap != null) {
            if (cacheBackgourdColor != backcolor || cacheGridColorSmall != gridLine1color
                    || cacheGridColorBig != gridLine2color) {
                // 背景或网格颜色改变了，要重新绘制网格
                Canvas bitmapCanvas = new Canvas(gridBitmap);
                final float HORIZON_GRID_SIZE_PIXELS = mEcgPanel.getmHorizontalPixelNumsPerMillimetre();
                final float VERTICAL_GRID_SIZE_PIXELS = mEcgPanel.getmVerticalPixelNumsPerMillimetre();
                bitmapCanvas.drawColor(backcolor);
                Paint paint = new Paint();
                EcgGridFactory.drawGrid(bitmapCanvas, ecgRect.width(), ecgRect.height(), 0, ecgRect.height(),
                        HORIZON_GRID_SIZE_PIXELS, VERTICAL_GRID_SIZE_PIXELS, paint, this.gridLine1color,
                        this.gridLine2color);
                cacheBackgourdColor = backcolor;
                cacheGridColorSmall = gridLine1color;
                cacheGridColorBig = gridLine2color;
            }
            canvas.drawBitmap(gridBitmap, x1, y1, null);
        } else {
            canvas.drawColor(backcolor);
            Paint paint = new Paint();
            final float HORIZON_GRID_SIZE_PIXELS = mEcgPanel.getmHorizontalPixelNumsPerMillimetre();
            final float VERTICAL_GRID_SIZE_PIXELS = mEcgPanel.getmVerticalPixelNumsPerMillimetre();
            EcgGridFactory.drawGrid(canvas, this.getWidth(), this.getHeight(), y1, y1 + this.getHeight(),
                    HORIZON_GRID_SIZE_PIXELS, VERTICAL_GRID_SIZE_PIXELS, paint, this.gridLine1color,
                    this.gridLine2color);
        }
    }

    /**
     * An existing bitmap is kept if it is at least as large in both dimensions. For example,
     * 800x400 is reused for 800x300 but replaced for 900x300. With no panel, the bitmap stays null
     * and drawGridBitmap falls back to drawing the grid directly.
     */
    private void buildBitmap(int width, int height) {
        if (width <= 0 || height <= 0)
            return;
        synchronized (bitmapBlock) {
            if (gridBitmap != null) {

                if (gridBitmap.getHeight() >= height && gridBitmap.getWidth() >= width) {
                    return;
                }
                gridBitmap.recycle();
                gridBitmap = null;
            }
            if (mEcgPanel != null) {
                this.gridBitmap =
                        EcgGridFactory.buildBitmap(width, height, mEcgPanel.getmHorizontalPixelNumsPerMillimetre(), mEcgPanel
                                .getmVerticalPixelNumsPerMillimetre(), this.backcolor, this.gridLine1color, this.gridLine2color);

                cacheBackgourdColor = backcolor;
                cacheGridColorSmall = gridLine1color;
                cacheGridColorBig = gridLine2color;
            }
        }

    }

    /**
     * Has to come before the first layout, since initInsideLayoutRect reaches mEcgPanel through
     * initData and initCurrentWindowValues.
     */
    public void initEcgBrowser(RecordFiles record, long currentTime,SentHeartRate heartRate) throws IOException, UnknowFileException, UnsupportedVersionException {

        this.mCurrentTime = currentTime;
        this.mRecord = record;

        this.mEcgPanel = new EcgRealtimeRecordPanel(mRecord, currentTime,heartRate);
        // Gain and speed changes from the panel come back through infoChanged.
        mEcgPanel.setMinitInfoStringListener(this);
        mEcgPanel.setMoveCheckLevelCallback(moveCheckLevelCallback);
        this.mLeadString = EcgConstant.ECG_TYPE.getEcgTypeLeadTitle(mEcgPanel.getEcgType());
        zoomtouch.setTouchEvent(zoomTouchEvent);

        //PreviousAndNext 绘制生成
        float samplingFrequency = mEcgPanel.getmEcgSamplingFrequency();
        markMsg = new PreviousAndNext();
        // The mark control gets the mark count, the record start time and the sampling frequency.
        markMsg.setMax(mEcgPanel.markSize(),mEcgPanel.getRecordStartTime(), samplingFrequency);
    }

    /**
     * seconds is measured on the same scale as the panel start time. The panel is moved, and the
     * listener told, only when the whole second changes, but the offset is always recomputed from
     * the exact fractional value.
     */
    public void setOffsetSeconds(float seconds) throws UnknowFileException, UnsupportedVersionException {
        synchronized (moveBlock) {
            if (mCurrentTime != (int) seconds) {
                mCurrentTime = (int) seconds;
                mEcgPanel.setTime((int) seconds);
                mTimeIndex = (int) (seconds - mEcgPanel.getPanelStartTime());
                mTimeIndex = mTimeIndex < 0 ? 0 : mTimeIndex;
                mTimeIndex = mTimeIndex > 60 ? 60 : mTimeIndex;
                mRulerTimeSting = mEcgPanel.getTimeString(mTimeIndex);
                this.setExtDataPackage(mTimeIndex);
                mEcgPanel.getIndexHr(mTimeIndex);
            }
            // Puts the given moment at the window centre. For example, panel start 100, seconds
            // 130.5, 50 px/s and width 800 give -(1525 - 400) = -1125, so pixel 1525 lands at x
            // 400.
            mOffsetLeft = -((int) ((seconds - mEcgPanel.getPanelStartTime()) * mEcgPanel.getmScale().getPixelNumPerSec()) - ecgRect.width()
                    / 2);
            //计算当前窗口范围内标记点列表
            mEcgPanel.getEventInScreen(mOffsetLeft, ecgRect.left, ecgRect.right, eventsInScreen);
            mEcgPanel.checkPreviousAndNext(mOffsetLeft, ecgRect.left, ecgRect.right, markMsg);

        }
    }

    /**
     * 获取当前屏幕最右端的秒数
     * @return
     */
    public float getScreenRightSeconds(){
        // Seconds from the offset to the right edge, (right - offset) / pixels per second, plus
        // the panel start.
        float timeIndex = getTimeIndex(mOffsetLeft,ecgRect.right);
        return timeIndex + mEcgPanel.getPanelStartTime();
    }

    public float getScreenRightPoint(){
        // Data pixel index at the right edge, converted to a sample count using samples per pixel.
        int rightPixel = ecgRect.left - mOffsetLeft + ecgRect.width();
        return rightPixel * mEcgPanel.getOnePixelPackageNum();
    }

    /**
     * Sample index divided by the sampling rate gives seconds, for example 37500 / 250 = 150 s;
     * setOffsetSeconds takes moveBlock, so worker threads can call this.
     */
    public void setOffsetPackageNum(long ecgPackageIndex) throws UnknowFileException, UnsupportedVersionException {
        final float fs = mEcgPanel.getmEcgSamplingFrequency();
        setOffsetSeconds(ecgPackageIndex / fs);
    }

    private void initData() {
        if (initData)
            return;
        initData = true;
        int index = (int) mCurrentTime;
        // A current time of -1 places the centre half a window before the file end. For example,
        // length 3600, width 800 and 50 px/s give 3600 - 8 - 1 = 3591.
        index = index != -1 ? index : (int) (mEcgPanel.getmFileLen() - ecgRect.width() / 2 / mEcgPanel.getmScale().getPixelNumPerSec() - 1);
        mTimeIndex = (int) (index - mEcgPanel.getPanelStartTime());
        mTimeIndex = mTimeIndex < 0 ? 0 : mTimeIndex;
        mTimeIndex = mTimeIndex > 60 ? 60 : mTimeIndex;
        // Centres the whole second mTimeIndex; the fractional part is ignored here.
        mOffsetLeft = -((int) (mTimeIndex * mEcgPanel.getmScale().getPixelNumPerSec()) - ecgRect.width() / 2);
        mRulerTimeSting = mEcgPanel.getTimeString(mTimeIndex);
        this.setExtDataPackage(mTimeIndex);
        mEcgPanel.getIndexHr(mTimeIndex);
    }


    public long getFileDataNum() {
        return mEcgPanel.getmFileLen();
    }

    /**
     * Renders one frame into a new view-sized bitmap. drawFrame also uses up pending motion, so
     * this call can move the view.
     */
    public Bitmap getCache() {
        Bitmap bm = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        drawFrame(c);
        return bm;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    public boolean isTouchEventOpen() {
        return openTouchEvent;
    }

    public void setTouchEventOpen() {
        openTouchEvent = true;
    }

    public void setTouchEventClosed() {
        openTouchEvent = false;
    }


    /**
     * Checks run in order: touch closed, then panel reloading (flushData), then measuring, which
     * takes everything, then pinch zoom, and finally the gesture detector, but only when no zoom
     * fired.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!openTouchEvent)
            return false;
        if (mEcgPanel.flushData)
            return false;
        if (mMeasureRecord.isMeasure()) {
            mMeasureRecord.touch(event);
            return true;
        }
        zoomtouch.handleTouch(event);
        if (!zooming)
            mGestureDetector.onTouchEvent(event);
        zoomingEnd();
        return true;

    }


    //上一个、下一个点击事件响应
    public void touchPreviousAndNext(MotionEvent e) {
        if (markMsg != null) {
            int res = markMsg.onTouchPreviousAndNext(e);
            switch (res) {
                case 1:
                    if (!msg.isFinished()) {
                        return;
                    }
                    msg.start("跳转到上一个标记");
                    new Thread(previousMarkTask, "read previous mark ").start();
                    break;
                case 2:
                    if (!msg.isFinished()) {
                        return;
                    }
                    msg.start("跳转到下一个标记");
                    new Thread(new Runnable() {
                        public void run() {
                            long count = markMsg.getNext().getEcgCount();
                            try {
                                setOffsetPackageNum(count);
                            } catch (UnknowFileException e) {
                                e.printStackTrace();
                            } catch (UnsupportedVersionException e) {
                                e.printStackTrace();
                            }
                            msg.finish();
                        }
                    }, "read next mark ").start();
                    break;
                default:
                    break;
            }
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        this.getDisplayData();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 尺寸改变了，将图片重新进行处理
        this.getDisplayData();
        setMeasuredDimension(resolveSize(mWidthSize, mMaxWidth, widthMeasureSpec),
                resolveSize(mHeightSize, mMaxHeight, heightMeasureSpec));
    }


    @Override
    protected int resolveSize(int size, int max, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                /* Parent imposes no limit. Don't be larger than the max size imposed on ourselves. */
                result = Math.min(size, max);
                break;

            case MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize
                result = Math.min(Math.min(size, specSize), max);
                break;

            case MeasureSpec.EXACTLY:
                /* No choice. Do what we are told. */
                result = specSize;
                break;
        }

        return result;
    }

    private int mLeft, mRight, mTop, mBottom;

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            mLeft = 0;
            mRight = getWidth();
            mTop = 0;
            mBottom = getHeight();
        }
        // The bounds are reset on every layout whether or not changed is set.
        mLeft = 0;
        mRight = getWidth();
        mTop = 0;
        mBottom = getHeight();


        getDisplayData();
        // 重新确定边界
        initInsideLayoutRect();
        mPanelRect.set(mLeft, mTop, mRight, mBottom);
    }

    public void scrollY(float moveY) {
        synchronized (moveBlock) {
            this.moveY += moveY;
        }
    }

    public void scrollEvent(int dx) {
        // External scroll input feeds both the speed tracker and the pending motion, just as a
        // finger drag would.
        synchronized (moveBlock) {
            mScrollSpeedX.checkScrollXspeed(dx);
            moveX += dx;
        }
    }

    /**
     * 绘制图像
     */
    public void drawFrame(Canvas canvas) {
        // The whole frame is drawn under the lock, so a mark jump on another thread can't move the
        // offsets halfway through.
        synchronized (moveBlock) {
            if (moveData)
                return;

            drawECG(canvas);
            float yDpmm = mEcgPanel.getmScale().getmScreen().getYDPMM();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            // 绘制标尺
            mEcgPanel.drawTimeString(canvas, ecgRect, mOffsetLeft, yDpmm, mFontSizeMm);
            // 绘制标记事件
            drawMarkEventPosition(canvas);
            drawRwaveType(canvas);
            mMeasureRecord.draw(canvas);
        }

        // Pending X motion first shifts the offset if the panel says the target stays within
        // loaded data. Otherwise the panel may reload a neighbouring segment and reset the offset;
        // if neither happens, inertial scrolling stops. The mark lists are then refreshed for the
        // new position.
        synchronized (moveBlock) {
            mScrollSpeedX.updateScrollXspeed();
            if (moveX != 0) {
                if (checkMoveXFrushOffsetX(moveX)) {
                    mOffsetLeft -= moveX;
                    initCurrentWindowValues();
                } else {
                    try {
                        if (checkMoveXFrushData(moveX)) {
                            initCurrentWindowValues();
                        } else{
                            mScrollSpeedX.stopScroll();
                        }
                    } catch (UnknowFileException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "未知文件格式！", Toast.LENGTH_LONG).show();
                    } catch (UnsupportedVersionException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "不支持的文件版本！", Toast.LENGTH_LONG).show();
                    }
                }
                mEcgPanel.checkPreviousAndNext(mOffsetLeft, ecgRect.left, ecgRect.right, markMsg);
                mEcgPanel.getEventInScreen(mOffsetLeft, ecgRect.left, ecgRect.right, eventsInScreen);
                moveX = 0;
            }
            if (moveY != 0) {
                // Vertical motion is applied only when checkMoveY says it won't push the channel
                // block out of view.
                if (!checkMoveY(moveY)) {
                    mOffsetY -= moveY;
                    initCurrentWindowValues();
                }
                moveY = 0;
            }
        }
        try {
            // Runs after motion, so a zoom made during this frame's touches gets its reload check
            // on the same frame.
            zoomXCheckData();
        } catch (UnknowFileException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "未知文件格式！", Toast.LENGTH_LONG).show();
        } catch (UnsupportedVersionException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "不支持的文件版本！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative moveX moves toward earlier data, a positive one toward later data. After a
     * reload, the middle pixel of the new buffer is put at the edge the scroll continues from. For
     * example, a 6000 px buffer and 800 px window give -3000 going left and -2200 going right.
     */
    private boolean checkMoveXFrushData(int moveX) throws UnknowFileException, UnsupportedVersionException {
        boolean result = false;
        if (moveX < 0) {
            if (mEcgPanel.checkMoveLeftFrushData(mOffsetLeft - this.moveX)) {
                result = true;
                mOffsetLeft = -(mEcgPanel.getChannelWidth() / 2);
            }
        } else if (moveX > 0) {
            if (mEcgPanel.checkMoveRightFrushData(mOffsetLeft - this.moveX, ecgRect.width())) {
                result = true;
                mOffsetLeft = -(mEcgPanel.getChannelWidth() / 2 - ecgRect.width());
            }
        }
        return result;
    }

    private boolean checkMoveXFrushOffsetX(int moveX) {
        return mEcgPanel.checkMoveX(mOffsetLeft, moveX, ecgRect.width());
    }

    /**
     * Returns true when the move would push the channels out. Dragging down is blocked once the
     * first baseline would pass the bottom; dragging up is blocked once the last baseline would go
     * above the top. For example, spacing 20, 3 channels, offset 0, top 0 and moveY 70 give 60 -
     * 70 < 0, so it is blocked.
     */
    private boolean checkMoveY(int moveY) {
        int channelNum = mEcgPanel.getEcgNum();
        final int channelSpacePixels = (int) (mEcgPanel.getPixelNumPerMV() * channelSpaceMv);

        int mOffsetY = this.mOffsetY;
        if (moveY < 0) {
            return mOffsetY - moveY + channelSpacePixels > ecgRect.bottom;
        } else if (moveY > 0) {
            return channelNum * channelSpacePixels + mOffsetY - moveY < ecgRect.top;
        } else {
            return false;
        }

    }

    public void setExtDataPackage(int intvalSecond) {
        // Uses the field mTimeIndex plus the panel start for the absolute second, while the panel
        // lookups use the argument; every shown caller passes mTimeIndex.
        int hour = (int) (mEcgPanel.getPanelStartTime() + mTimeIndex);
        short tmp = mEcgPanel.getIndexTemp(intvalSecond);
        boolean intArr220vState = mEcgPanel.getIndexAccState(intvalSecond);

        if (this.msgCallback != null)
            this.msgCallback.onChangeDataIndex(tmp, intArr220vState, hour, mRulerTimeSting);
    }

    /**
     * 绘制标记点事件位置
     */
    private void drawMarkEventPosition(Canvas canvas) {
        LinkedList<MarkEvent> list;
        synchronized (eventsInScreen) {
            // Works on a copy taken under the list's lock, so the list can be refilled while the
            // arrows are drawn.
            list = (LinkedList<MarkEvent>) eventsInScreen.clone();
        }
        if (list == null)
            return;
        if (list.isEmpty())
            return;

        Scale scale = mEcgPanel.getmScale();
        float ecgSamplingFreq = (float) mEcgPanel.getmEcgSamplingFrequency();
        paint.reset();
        float offsetPixels = 10.F;  // 标记点上箭头距波形底部的偏移量
        float top = ecgRect.bottom - offsetPixels;
        float bottom = ecgRect.bottom;

        final int arrowWidth = 5;
        for (Iterator<MarkEvent> iter = list.iterator(); iter.hasNext(); ) {
            MarkEvent event = iter.next();

            // Sample count relative to the panel start, divided by samples per pixel, plus the
            // offset. For example, (26000 - 100*250) / 5 = 200 px, and with offset -100 the arrow
            // lands at x 100.
            int xIndex = (int) ((event.getEcgCount() - mEcgPanel.getPanelStartTime() * ecgSamplingFreq) / scale.getOnePixelPackageNum()) + mOffsetLeft;
            Arrow.drawUpArrow(canvas, ecgRect.left + xIndex - arrowWidth, top, ecgRect.left + xIndex + arrowWidth, bottom, Color.RED, paint);
        }
    }

    public boolean isEcgAnalysis() {
        return ecgAnalysis;
    }

    public void setEcgAnalysis(boolean ecgAnalysis) {
        this.ecgAnalysis = ecgAnalysis;
    }

    /**
     * 绘制R波分类
     */
    private void drawRwaveType(Canvas canvas) {

        // Refilled before the flag check, with the flag passed on to the panel.
        mEcgPanel.getRtypeInScreen(mOffsetLeft, ecgRect.left, ecgRect.right, rTypeInScreen, ecgAnalysis);
        if (!ecgAnalysis)
            return;
        if (rTypeInScreen.isEmpty())
            return;

        Scale scale = mEcgPanel.getmScale();
        float ecgSamplingFreq = (float) mEcgPanel.getmEcgSamplingFrequency();
        paint.reset();

        //r波文字大小
        paint.setTextSize(scale.getmScreen().mm2XPixelNums(2));
        //r波文字位置
        int offsetY = (int) scale.getmScreen().mm2XPixelNums(5);
        paint.setTextAlign(Paint.Align.CENTER);

        for (Iterator<EcgAnalysisSimpleResult> iter = rTypeInScreen.iterator(); iter.hasNext(); ) {
            EcgAnalysisSimpleResult event = iter.next();
            int xIndex = (int) ((event.packageIndex - mEcgPanel.getPanelStartTime() * ecgSamplingFreq) / scale.getOnePixelPackageNum()) + mOffsetLeft;
            //坐标点
            float pointX = ecgRect.left + xIndex;

            // Drawing the label four times, 1 px apart in white, and then in black on top gives an
            // outline that stays readable over the grid.
            paint.setColor(Color.WHITE);
            canvas.drawText(event.rTypeStr, pointX + 1, ecgRect.top + offsetY, paint);
            canvas.drawText(event.rTypeStr, pointX - 1, ecgRect.top + offsetY, paint);
            canvas.drawText(event.rTypeStr, pointX, ecgRect.top + offsetY + 1, paint);
            canvas.drawText(event.rTypeStr, pointX, ecgRect.top + offsetY - 1, paint);

            paint.setColor(Color.BLACK);
            canvas.drawText(event.rTypeStr, pointX, ecgRect.top + offsetY, paint);
        }

    }

    public float getTimeIndex(int x1, int x2) {
        // Seconds spanned between two pixel positions, (x2 - x1) / pixels per second.
        return ((float) (-x1 + x2)) / mEcgPanel.getmScale().getPixelNumPerSec();
    }

    public Rect getRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    private void initInsideLayoutRect() {
        Screen.getShareScreen().getmScreenWidth();

        // When marks exist, a 10 mm strip at the bottom receives the previous/next taps.
        int markPointWH = 0;
        if(existMarkEvents()){
            // 标记区域显示，不用第二个View完成，在Ecg区域显示
            markPointWH = (int) (Screen.getShareScreen().getYDPMM() * 10);
        }

        //Ecg区
        int ecgw = getWidth();
        int ecgh = getHeight();
        ecgRect.set(0, 0, ecgw, ecgh);

        //标记事件读取区

        msgRect.set(mLeft, mBottom - markPointWH, mRight, mBottom);
        if (markMsg != null) {
            markMsg.setRect(msgRect);
        }


        // The bitmap and initData both need ecgRect, so these calls have to come after the
        // rectangles are set.
        buildBitmap(ecgRect.width(), ecgRect.height());
        initData();
        initCurrentWindowValues();

    }

    /**
     * Applies any pending zoom re-centring, then takes the centre second from the panel. When that
     * second is unchanged it returns early, so the listener and the mark list are updated only
     * when the second changes.
     */
    private void initCurrentWindowValues() {
        readjustedOffsetLeft();
        final int time = (int) mEcgPanel.getTimeIndex(mOffsetLeft, ecgRect.centerX());
        if (time == mTimeIndex)
            return;

        mTimeIndex = time;
        mRulerTimeSting = mEcgPanel.getTimeString(mTimeIndex);

        this.setExtDataPackage(mTimeIndex);
        mEcgPanel.getIndexHr(mTimeIndex);

        mEcgPanel.getEventInScreen(mOffsetLeft, ecgRect.left, ecgRect.right, eventsInScreen);

    }

    private void zoomXCheckData() throws UnknowFileException, UnsupportedVersionException {
        if (checkZoomX == false)
            return;
        // After an X zoom the window may reach past the loaded data, so the panel is asked whether
        // to reload on the right.
        mEcgPanel.checkMoveRightFrushData(mOffsetLeft, ecgRect.width());
        initCurrentWindowValues();
        checkZoomX = false;
    }

    private void zoomingStart() {
        zooming = true;
    }

    private void zoomingEnd() {
        zooming = false;
    }

    private void readjustedOffsetLeft() {
        if (needReadjustedOffsetLeft == false)
            return;
        // Re-centres the whole second mTimeIndex under the new scale. For example, index 30, 25
        // px/s and width 800 give -(750 - 400) = -350.
        mOffsetLeft = -((int) (mTimeIndex * mEcgPanel.getmScale().getPixelNumPerSec()) - ecgRect.width() / 2);
        needReadjustedOffsetLeft = false;
    }

    private void readjustedOffsetY() {
        int channelNum = mEcgPanel.getEcgNum();
        final int channelSpacePixels = (int) (mEcgPanel.getPixelNumPerMV() * channelSpaceMv);

        // 使波形整体居中于心电区域的垂直中心
        int centerY = ecgRect.centerY();

        int oldOffsetY = mOffsetY;

        // offset = centerY - n*s/2 - s, so the first baseline is at centerY - n*s/2. For example,
        // n 3, s 40 and centerY 200 give offset 100 and baselines 140, 180 and 220.
        mOffsetY = -(channelNum * channelSpacePixels / 2 - centerY + channelSpacePixels);

        int deltaY = mOffsetY - oldOffsetY;
        // The listener gets the change rather than the new value.
        if (msgCallback != null)
            msgCallback.onChangeBaseLineY(deltaY);
    }

    @Override
    public void surfaceCreated() {
    }

    @Override
    public void surfaceDestroyed() {
        // buildBitmap makes a new one on the next layout; until then drawGridBitmap draws the grid
        // directly.
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }

    }

    @Override
    public void changeLayout() {
    }

    @Override
    public void changeSize() {
    }

    @Override
    public void infoChanged(int gain, int speed) {
        // Reached through the panel listener registered in initEcgBrowser.
        if (msgCallback != null)
            msgCallback.onChangeGainAndSpeed(gain, speed);

    }

    public long getFileStartTimeInMillis() {
        return mEcgPanel.getRecordStartTime();
    }

    @Override
    public short getMeasureValue(int channal, int xIndex) {
        PixelQueue channels[] = mEcgPanel.getChannels();
        if (channels == null || channels[channal] == null)
            return (short) 5000;
        int channalWidth = channels[channal].getLength();
        int indexstart = (ecgRect.left - mOffsetLeft);
        int indexend = (ecgRect.right - mOffsetLeft);

        indexstart = indexstart < 0 ? 0 : indexstart;
        xIndex += indexstart;
        if (xIndex < indexstart || xIndex > (indexend < channalWidth ? indexend : channalWidth - 1))
            return (short) 5000;
        return channels[channal].getValue(xIndex);
    }

    @Override
    public int getMeasureChannelsNum() {
        return mEcgPanel.getEcgNum();
    }

    @Override
    public int getmOffsetLeft() {
        return mOffsetLeft;
    }

    @Override
    public int getMeasureSingleChannelWidth() {
        return (ecgRect.width());

    }

    @Override
    public int getmOffsetY() {
        return mOffsetY;
    }

    /**
     * In meticulous mode the overlay gets this view, so it can read samples through
     * getMeasureValue.
     */
    public void initMeasure(boolean isMeticulous) {
        mScrollSpeedX.initScrolXspeed();
        if (isMeticulous) {
            mMeasureRecord.initMeasureMeticulous(mEcgPanel.getmScale(), ecgRect, this);
        } else {
            mMeasureRecord.initMeasureRhythm(mEcgPanel.getmScale(), ecgRect);
        }
    }

    public void closeMeasure() {
        mMeasureRecord.closeMeasure();
    }

    public Rect getBound() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * 关闭view
     */
    public void clear() throws IOException {
        if (mEcgPanel != null)
            mEcgPanel.close();
    }

    public void startScrollLeft() {
        // Direction code 1 scrolls left and 2 scrolls right.
        mScrollSpeedX.startScroll(1);
    }

    public void stopScroll() {
        mScrollSpeedX.stopScroll();
    }

    public void startScrollRight() {
        mScrollSpeedX.startScroll(2);
    }

    @Override
    public void setEcgColor(int color) {
        // These setters only store the value; it is used on the next frame.
        this.ecgColor = color;

    }

    @Override
    public void setTagColor(int color) {
        this.tagColor = color;
    }

    @Override
    public void setGridColor(int color1, int color2) {
        // A new grid colour no longer matches the cached colours, so drawGridBitmap repaints the
        // bitmap on the next frame.
        this.gridLine1color = color1;
        this.gridLine2color = color2;
    }

    @Override
    public void setStandRectVisible(boolean visible) {
        this.mStandRectVisable = visible;
    }

    @Override
    public void setStandLineColor(int color) {
        this.colorStandLine = color;
    }

    @Override
    public void setGridVisible(boolean visible) {
        this.mGridVisable = visible;
    }

    @Override
    public void setAntiAlias(boolean isAntiAlias) {
        this.AntiAlias = isAntiAlias;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only changes the colour this view paints with.
        this.backcolor = color;
    }

    @Override
    public void setChannalSpaceHeigth(float mv) {
        // Used by drawECG, checkMoveY and readjustedOffsetY; mOffsetY is not recentred until the
        // next Y zoom.
        this.channelSpaceMv = mv;
    }
}
