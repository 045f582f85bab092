/*
 * Draws a live single-lead ECG trace on a surface view, with an optional millimetre grid, a
 * calibration mark, a lead title and speed/gain text. Samples arrive through ecgPackage into an
 * EcgPixelCache, which checkOnDrawing rebuilds whenever the channel count or the width derived
 * from the view and the Scale changes. Zoom gestures are only queued under eventBlock by
 * mTouchZoomEvent; checkOnDrawing later swaps the queue out and replays it through zoomTouch,
 * which changes the Scale and resets the cache. The lastEcgInput timestamp, refreshed by input,
 * touches and setting changes, decides how long the drawing loop may sleep in power-saving mode.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calnenex.osdk.ecgbrowser.data.GridCanvasBuffer;

import java.util.Iterator;
import java.util.LinkedList;

public class RealTimeEcgBrowser extends MySurfaceView implements EcgBrowserInterface {

    /**
     * When true, checkOnDrawing drops to one frame per second after 3 s without input or refresh
     * events.
     */
    private boolean savePower = true;

    public boolean isSavePower() {
        return savePower;
    }

    @Override
    public void setSavePower(boolean savePower) {
        this.savePower = savePower;
    }

    /**
     * Replaced as a whole by initEcgChannels under mEcgChannelsBlock; readers copy it to a local
     * before use.
     */
    private EcgPixelCache mEcgChannels;
    /**
     * Work queued for the drawing pass; each value maps to one zoomTouch call or to onEcgCleared
     * in updateEventList.
     */
    enum EVENT_ID {
        EVENT_ID_ZOOM_IN_X,
        EVENT_ID_ZOOM_IN_Y,
        EVENT_ID_ZOOM_IN_XY,
        EVENT_ID_ZOOM_OUT_X,
        EVENT_ID_ZOOM_OUT_Y,
        EVENT_ID_ZOOM_OUT_XY,
        EVENT_ID_ECG_CLEARED,
    }
    private Scale mScale;
    /**
     * Gesture recogniser; its callback is mTouchZoomEvent, so gestures only enqueue events and
     * never change the Scale directly.
     */
    private ZoomTouch mZoomTouch = new ZoomTouch();

    protected DisplayRuler displayRuler = new DisplayRuler();
    private EcgRender ecgRender = new EcgRender();

    private int backcolor = 0xFFFFFFFF;    //背景颜色
    private int ecgColor = 0xFF000000;     //ecg波形颜色

    public int getStandLineColor() {
        return standLineColor;
    }

    @Override
    public void setStandLineColor(int standLineColor) {
        this.standLineColor = standLineColor;
    }

    private int standLineColor = 0xFFFF0000;        //定标线颜色


    private int leadTagColor = 0xFF888888;             //导联标记颜色
    private float leadTagFontSize = 2;             //导联标记大小
    private float speedGainFontSize = 2;             //走纸增益显示 大小
    private int speedGainColor = 0xFF888888;             //走纸增益显示 颜色
    private int gridLine1color = 0xFFF3D9D3;        //小格颜色
    private int gridLine2color = 0xFFF76A63;        //大格颜色
    private String mSpeedString;        //走纸速度显示字符串
    private String mGainString;            //增益显示字符串
    public int getLeadTagColor() {
        return leadTagColor;
    }
    public float getSpeedGainFontSize() {
        return speedGainFontSize;
    }

    @Override
    public void setSpeedGainFontSize(float speedGainFontSize) {
        this.speedGainFontSize = speedGainFontSize;
    }

    /**
     * Only index 0 is read, because drawECG draws just the first lead.
     */
    private String[] mLeadString = { "ECG" };  //导联标记
    private int ecgNum = 1;            //ecg通道数
    /**
     * Vertical shift in pixels added to every lead baseline; changed by scrolling and recomputed
     * by frushOffsetY.
     */
    protected int offsetY = 0;
    private boolean mGridVisible = true;
    private boolean mStandRectVisible = true;
    private boolean speedGainVisible = true;

    public boolean isGridVisible() {
        return mGridVisible;
    }

    @Override
    public void setGridVisible(boolean mGridVisible) {
        this.mGridVisible = mGridVisible;
    }

    public boolean isStandRectVisible() {
        return mStandRectVisible;
    }

    @Override
    public void setStandRectVisible(boolean mStandRectVisible) {
        this.mStandRectVisible = mStandRectVisible;
    }

    public boolean isSpeedGainVisible() {
        return speedGainVisible;
    }

    @Override
    public void setSpeedGainVisible(boolean speedGainVisible) {
        this.speedGainVisible = speedGainVisible;
    }

    private boolean isScanWave = false;
    private boolean mShowFPS = false;
    private boolean openTouch = true;

    public RealTimeEcgBrowser(Context context) {
        this(context, null);
    }

    public RealTimeEcgBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealTimeEcgBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The DPI must reach displayRuler before the Scale is built, because the Scale takes its
        // dots-per-millimetre from the ruler.
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm=new DisplayMetrics();
        display.getMetrics(dm);
        displayRuler.setmDPI(dm.ydpi);
        mScale = new Scale(200 , displayRuler.getYDPMM());
        // Needs mScale to exist; it also fills the speed and gain strings shown by drawInfo.
        setSpeedAndGain(25, 10);
        addFlushEvent();
        // Derives the first channel height from the new Scale and centres the trace vertically.
        frushOffsetY();
        mZoomTouch.setTouchEvent(mTouchZoomEvent);
        if(mGestureDetector == null)
        {
            mGestureDetector = new GestureDetector(mOnGestureListener);
            mGestureDetector.setOnDoubleTapListener(mOnDoubleTapListener);
        }
        lastEcgInput = System.currentTimeMillis();
    }

    private int mOffsetLeft = 0;
    private Object mEcgChannelsBlock = new Object();
    private int mChannelWidth = 800;
    /**
     * 通道高度
     * */
    private int mChannelHeight = 120;
    /**
     * 网格面板
     * */
    GridCanvasBuffer gridCanvasBuffer = new GridCanvasBuffer();

    private EcgBrowserInteractive msgCallback = null;

    @Override
    public void setEcgBrowserInteractive(EcgBrowserInteractive cb)
    {
        msgCallback = cb;
        // Reports the current gain and speed to the new callback at once.
        infoChanged();
    }
    @Override
    public void setBackgroundColor(int color) {
        backcolor = color;
    }
    @Override
    public void showFps(boolean show) {
        mShowFPS = show;
    }

    @Override
    public void setScreenDPI(float dpi)
    {
        displayRuler.setmDPI(dpi);
        // The Scale keeps its own dots-per-millimetre copy, so it must be refreshed after the
        // ruler changes.
        mScale.setmDPMM(displayRuler.getYDPMM());
        addFlushEvent();
    }

    @Override
    public void setScreenDPI(float diagonal_Inches, int width_pixels, int height_pixels){
        // Derives DPI from the diagonal; for 1920 x 1080 pixels on a 5 inch screen, sqrt(4852800)
        // is about 2202.9, giving about 440.6 DPI.
        setScreenDPI(getDisplayDPI(diagonal_Inches, width_pixels ,height_pixels));
    }

    @Override
    public void setSpeedAndGain(float speed, float gain) {
        mScale.setGainAndSpeed(gain, speed);
        initInfoString();
        infoChanged();

        addFlushEvent();
    }
    @Override
    public void setOpenTouch(boolean value)
    {
        openTouch = value;
    }
    @Override
    public void setSample(int value)
    {
        mScale.setSample(value);
        addFlushEvent();
    }
    @Override
    public void setEcgColor(int color) {
        ecgColor = color;
    }
    @Override
    public void setTagColor(int color) {
        leadTagColor = color;
    }
    @Override
    public void setGridColor(int color1, int color2) {
        gridLine1color = color1;
        gridLine2color = color2;
    }
    @Override
    //传入数组数据
    public void ecgPackage(int[] val)
    {
        // Copies the field once so the null check and the add use the same cache even if
        // initEcgChannels swaps it meanwhile; samples are dropped until the first cache exists.
        EcgPixelCache ecg = mEcgChannels;
        if(ecg == null)
            return;
        ecg.add(val);
        // Fresh input keeps the drawing loop at full frame rate in power-saving mode.
        lastEcgInput = System.currentTimeMillis();
    }
    @Override
    public void clearEcg()
    {
        synchronized (mEcgChannelsBlock){
            if(mEcgChannels != null)
                mEcgChannels.init();
        }
        // Channel height is recalculated after the reset, which recentres the trace if the height
        // changed.
        frushOffsetY();
        lastEcgInput = System.currentTimeMillis();
    }

    @Override
    public void drawFrame(Canvas canvas)
    {
        // The trace is drawn before the text so the speed and gain labels stay on top.
        drawECG(canvas);
        if(speedGainVisible) {
            drawInfo(canvas);
        }
    }

    private void drawInfo(Canvas canvas)
    {
        paint.setColor(speedGainColor);
        paint.setStyle(Paint.Style.FILL);
        float size = displayRuler.mm2XPixelNums(getSpeedGainFontSize());
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        String str = mSpeedString + "";
        // The baseline is placed at y = size so the text sits inside the top edge; speed goes top
        // left, gain top right.
        canvas.drawText(str, 0, size, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        str = mGainString + "";
        canvas.drawText(str, getWidth(), size, paint);
    }
    @Override
    public void changeSize() {
        addFlushEvent();
    }
    @Override
    public void changeLayout()
    {
        addFlushEvent();
    }
    @Override
    public void surfaceCreated() {
        addFlushEvent();
    }
    @Override
    public void surfaceDestroyed() {
    }
    @Override
    public void checkOnDrawing() {
        // Order matters: the cache is rebuilt first, so an ECG_CLEARED event queued by a rebuild
        // is handled by updateEvent in the same pass.
        initEcgChannels();
        frushOffsetY();
        updateEvent();
        long cur = System.currentTimeMillis();
        long maxsleep ;
        if(savePower){
            // With a 25 fps setting, the sleep is 40 ms while input arrived within 3000 ms, and
            // 1000 ms once the view has been idle longer.
            maxsleep = (cur - lastEcgInput)>=3000 ? 1000 :1000/getmFramePerSec();
        }
        else {
            maxsleep = 1000/getmFramePerSec();
        }
        setmSetMaxSleepMS(maxsleep);
    }
    private long lastEcgInput = 0;
    private void updateEvent(){
        LinkedList<EVENT_ID> ls = null;
        // The queue is swapped under the lock and replayed outside it, so touch handling can keep
        // adding events while zooms run.
        synchronized (eventBlock){
            if(!list.isEmpty()){
                ls = list;
                list = new LinkedList<EVENT_ID>();
            }
        }
        if(ls != null && !ls.isEmpty()){
            updateEventList(ls);
        }
    }
    private void updateEventList(LinkedList<EVENT_ID> ls){
        Iterator<EVENT_ID> it = ls.iterator();
        while(it.hasNext()) {
            EVENT_ID id = it.next();
            switch (id) {
                case EVENT_ID_ZOOM_IN_X:
                    zoomTouch.zoomInX();
                    break;
                case EVENT_ID_ZOOM_IN_XY:
                    zoomTouch.zoomInXY();
                    break;
                case EVENT_ID_ZOOM_IN_Y:
                    zoomTouch.zoomInY();
                    break;
                case EVENT_ID_ZOOM_OUT_X:
                    zoomTouch.zoomOutX();
                    break;
                case EVENT_ID_ZOOM_OUT_XY:
                    zoomTouch.zoomOutXY();
                    break;
                case EVENT_ID_ZOOM_OUT_Y:
                    zoomTouch.zoomOutY();
                    break;
                case EVENT_ID_ECG_CLEARED:
                    onEcgCleared();
                    break;
            }
        }
    }
    /**
     * Resets the idle timer, which keeps full frame rate for another 3 s in power-saving mode.
     */
    private void addFlushEvent()
    {
        lastEcgInput = System.currentTimeMillis();
    }

    private void initEcgChannels(int ChannelsNum, int ChannelWidth) {
        synchronized (mEcgChannelsBlock){
            // An unchanged channel count and width keep the existing cache and its buffered
            // samples.
            if(mEcgChannels != null
                    && mEcgChannels.getChannelsNum() == ChannelsNum
                    && mEcgChannels.getSingleChannelWidth() == ChannelWidth)  ///通道数和通道宽度都没有改变
            {
                return;
            }
            // Zero or negative width means the view has no size yet, so no cache is built.
            if(ChannelWidth <= 0) // size not init
            {
                return;
            }
            mEcgChannels = new EcgPixelCache(ChannelsNum, ChannelWidth);
            // A new cache must take the current scan mode again.
            ChangeScanMode(isScanWave); /////// 重新应用扫描模式
            addEvent(EVENT_ID.EVENT_ID_ECG_CLEARED); ///// 通知通道已重建
        }
    }

    private void initEcgChannels() {
        if(checkChannelWidthChanged())
        {
            // The width is truncated to int before it is stored and compared.
            mChannelWidth = (int) getNewChannelWidth();
        }
        initEcgChannels(ecgNum, mChannelWidth);
    }

    private boolean checkChannelWidthChanged(){
        int oldChannelWidth = mChannelWidth;
        int newChannelWidth = (int) getNewChannelWidth();
        return  oldChannelWidth != newChannelWidth;
    }

    protected float getNewChannelWidth() {
        // Usable width in pixels, minus the left offset, scaled by the Scale's per-pixel package
        // count.
        return (getRect().width() - mOffsetLeft) * mScale.getOnePixelPackageNum();
    }

    protected Scale getScale()
    {
        return mScale;
    }

    private void ChangeScanMode(boolean scan)
    {
        // The flag is stored even with no cache, so initEcgChannels applies it when one is built.
        isScanWave = scan;
        synchronized (mEcgChannelsBlock) {
            if(mEcgChannels != null)
                mEcgChannels.changeMode(scan);
        }
    }

    public Rect getRect()
    {
        return new Rect(0, 0 , getWidth(), getHeight());
    }

    public float getDisplayDPI()
    {
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm=new DisplayMetrics();
        display.getMetrics(dm);
        return dm.ydpi;
    }

    public float getDisplayDPI(float diagonal_Inches, int width_pixels, int height_pixels){
        // The squared sum is computed in int before the square root.
        int px_squre = width_pixels * width_pixels + height_pixels * height_pixels;
        return (float)Math.sqrt(px_squre) / diagonal_Inches;
    }

    private void drawECG(Canvas canvas)
    {
        Rect rect = getRect();
        canvas.drawColor(backcolor);

        EcgRender ecgRender = this.ecgRender;
        // The renderer takes its vertical ratio and sample spacing from the Scale every frame, so
        // zoom changes appear on the next frame.
        ecgRender.setM((float) mScale.getmRatio());
        ecgRender.setXspace(mScale.getOnePackageNumPixel());

        EcgPixelCache ecg = mEcgChannels;

        PixelQueue[] qu = ecg.getChannels();

        int left = rect.left;
        // The first baseline sits one channel height below the top; with rect.top 0 and a height
        // of 100, that is y = 100 before offsetY.
        int top = rect.top + mChannelHeight;
        int ecg_top = top + rect.top + 10;
        // With rect.top 0, ecg_bottom - ecg_top equals the view height minus 10, the limit used by
        // the visibility filters below.
        int ecg_bottom = top + rect.bottom;

        // 画网格
        if(mGridVisible)
        {
            // 网格面板
            gridCanvasBuffer.setColors(gridLine1color, gridLine2color);
            // 毫米设置
            gridCanvasBuffer.setDpmm(displayRuler.getXDPMM(), displayRuler.getYDPMM());
            gridCanvasBuffer.setRect(rect.width(), rect.height(), rect.top, rect.bottom);
            gridCanvasBuffer.draw(canvas);;
        }
        // 画波形
        paint.setColor(ecgColor);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 1; i++)			     // 默认只画第一条导联波形
        {
            int h1 = top + i * mChannelHeight;
            // Skips a lead whose baseline plus one mV of pixels is still above the view.
            if(h1 + offsetY + mScale.getPixelNumPerMV() < 0)  // 过滤超出上面的导联波形
                continue;
            if(h1 + offsetY - mScale.getPixelNumPerMV() > (ecg_bottom-ecg_top))  // 过滤超出下面的导联波形
                continue;
            ecgRender.drawECGPixelQueue(canvas, qu[i], left, h1 + offsetY, paint);
        }

        ecg.isForward();

        paint.setColor(getStandLineColor());
        paint.setStyle(Paint.Style.STROKE);


        // The calibration mark starts 0.5 mm from the left, and the lead title another 0.5 mm to
        // the right.
        int sx = (int)( left + displayRuler.mm2XPixelNums(0.5f));
        int dx = (int)( sx + displayRuler.mm2XPixelNums(0.5f));
        float fontsize = displayRuler.mm2XPixelNums(leadTagFontSize);

        for (int i = 0; i < 1; i++)					// 默认只画第一条导联标记
        {
            int h1 = top + i * mChannelHeight;
            if(h1 + offsetY + mScale.getPixelNumPerMV() < 0)  // 过滤超出上面的导联标记
                continue;
            if(h1 + offsetY - mScale.getPixelNumPerMV() > (ecg_bottom-ecg_top))  // 过滤超出下面的导联标记
                continue;
            // The lead title is drawn only together with the calibration mark.
            if(mStandRectVisible) {
                ecgRender.drawStand(canvas, paint,
                        sx,
                        h1 + offsetY,
                        mScale.getPixelNumPerMV());

                ecgRender.drawChannelTitle(canvas,
                        paint,
                        dx, h1 + offsetY, mLeadString[i],
                        mScale.getPixelNumPerMV(),
                        getLeadTagColor(),
                        fontsize
                );
            }
        }
    }

    @Override
    public void drawFPS(Canvas canvas)
    {
        if(!mShowFPS)
            return ;
        super.drawFPS(canvas);
        offset = (int) displayRuler.mm2XPixelNums(2);
        // The paint is shared with the other drawing code, so it is reset before the FPS text
        // style is set.
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(offset);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        paint.setColor(0xFF888888);
        String str = "fps:"+getFPS();
        int left = getWidth()/2,top=offset;
        canvas.drawText(str, left, top, paint);
    }

    private final OnTouchListener mTochListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {
            int x = (int) ev.getX(); /* 获取触摸事件发生的位置 */
            int y = (int) ev.getY();

            // Touches outside the view bounds are not consumed.
            if(!getRect().contains(x, y))
            {
                return false;
            }
            addFlushEvent();//touch event

            // The zoom recogniser gets the event first; scrolls reach the gesture detector only
            // when it does not handle the event.
            if(!mZoomTouch.handleTouch(ev))  ///// 未被缩放处理时交给手势检测
                mGestureDetector.onTouchEvent(ev);
            return true;
        }
    };

    private GestureDetector mGestureDetector;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With touch disabled, the event is reported as unhandled and the base class never sees
        // it.
        if(!openTouch)
            return false;
        super.onTouchEvent(ev);

        return mTochListener.onTouch(this, ev);
    }

    private final GestureDetector.OnDoubleTapListener mOnDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    /**
     * GestureDetector gives distanceY as previous minus current position, so a negative value
     * moves the trace down; with one lead, top and bottom are the same baseline.
     */
    protected boolean canScrollVertically(float distanceY) {
        Rect rect = getRect();

        int numofvisual = ecgNum;
        int top = (int) (offsetY - distanceY + mChannelHeight + rect.top);
        int bottom = (int) ((numofvisual-1)*mChannelHeight + offsetY - distanceY + mChannelHeight + rect.top);
        if(distanceY < 0)
        {
            // Refuses a downward scroll that would push the baseline below the view.
            if(top > rect.bottom)  /// 第二条导联的上端大于最底端
                return false;
        }
        else if(distanceY > 0)
        {
            // Refuses an upward scroll that would lift the last baseline above the view.
            if(bottom < rect.top)  /// 第一条导联的下端小于最顶端
                return false;
        }
        return true;
    }
    protected void onHorizontalScroll(float distanceX)
    {

    }

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY)
        {
            if(canScrollVertically(distanceY))
            {
                // Subtracting the distance makes the trace follow the finger.
                offsetY -=distanceY;
            }
            onHorizontalScroll(distanceX);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

    };

    private void offsetYposition(){
        Rect rect = getRect();
        int h1 = mChannelHeight;
        // With one lead, bottom is one channel height below rect.top.
        int bottom = (ecgNum - 1)*h1 + mChannelHeight + rect.top;
        int button_blank = rect.bottom - h1 - bottom;
        // For a 400 pixel view with 100 pixel channels, the blank is 400 - 100 - 100 = 200, so
        // offsetY grows by 100 and the baseline lands at 200, the middle.
        if(button_blank > 0){
            offsetY += button_blank/2;
        }
    }

    private LinkedList<EVENT_ID> list = new LinkedList<EVENT_ID>();
    private Object eventBlock = new Object();

    private void addEvent(EVENT_ID id) {
        synchronized (eventBlock) {
            list.add(id);
        }
    }

    private void infoChanged(){
        if(msgCallback != null){
            // Values are sent multiplied by ten and truncated, so a gain of 10 is sent as 100 and
            // a speed of 12.5 as 125.
            int g = (int) (mScale.getmGain()*10);
            int s = (int) (mScale.getmSpeed()*10);
            msgCallback.onChangeGainAndSpeed(g, s);
        }
    }

    /**
     * Runs only from updateEventList on the drawing pass, so Scale and cache changes happen there
     * and not on the touch path.
     */
    private final TouchZoomEvent zoomTouch = new TouchZoomEvent() { ///// 在绘制检查时执行缩放
        public void zoomOutXY() {
            zoomOutX();
            zoomOutY();
        }
        public void zoomInXY() {
            zoomInX();
            zoomInY();
        }
        public void zoomInX() {
            mScale.changeSpeedDown();
            infoChanged();
            initInfoString();
            // A new horizontal scale makes buffered pixels invalid, so the cache is emptied.
            synchronized(mEcgChannelsBlock){
                mEcgChannels.init();
            }
            refreshAfterZoom();
        }
        public void zoomInY() {
            mScale.changeGainDown();
            // Gain changes the pixels per mV, so the channel height and vertical centring are
            // recalculated.
            frushOffsetY();
            initInfoString();
            infoChanged();
        }
        public void zoomOutX() {
            mScale.changeSpeedUp();
            initInfoString();
            infoChanged();
            synchronized(mEcgChannelsBlock){
                mEcgChannels.init();
            }
            refreshAfterZoom();
        }
        public void zoomOutY() {
            mScale.changeGainUp();
            frushOffsetY();
            initInfoString();
            infoChanged();
        }
    };

    /**
     * Handed to mZoomTouch in the constructor; each gesture becomes one queued event for the next
     * updateEvent.
     */
    private final TouchZoomEvent mTouchZoomEvent = new TouchZoomEvent() { ////// 只把缩放事件放入队列
        public void zoomOutXY() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_OUT_XY);
        }
        public void zoomInXY() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_IN_XY);
        }
        public void zoomInX() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_IN_X);
        }
        public void zoomInY() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_IN_Y);
        }
        public void zoomOutX() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_OUT_X);
        }
        public void zoomOutY() {
            addEvent(EVENT_ID.EVENT_ID_ZOOM_OUT_Y);
        }
    };

    private void frushOffsetY() {
        ///// 通道高度取 2mV 对应的像素
        int hei = (int) (mScale.getPixelNumPerMV() * 2);
        int bottomheight = getHeight() / 2;  ///ecg最大高度
        if(bottomheight < hei){
            hei = bottomheight;
        }
        int oh = mChannelHeight;
        // An unchanged height keeps the user's scroll position.
        if(hei == oh)
            return;
        mChannelHeight = hei;

        // A new height resets the scroll and recentres the trace in the free space.
        offsetY = 0;
        offsetYposition();
    }

    private void initInfoString()
    {
        // Appends units to the raw Scale values, so a speed of 25 shows as "25.0 mm/s" when the
        // getter returns a float.
        mSpeedString = mScale.getmSpeed() + " mm/s";
        mGainString = mScale.getmGain() + " mm/mV";
    }

    /**
     * Called from updateEventList on the drawing pass after the cache was rebuilt; empty here so
     * subclasses can react.
     */
    protected void onEcgCleared()
    {

    }

    /**
     * Called after a horizontal zoom has emptied the cache; empty here so subclasses can react.
     */
    protected void refreshAfterZoom()
    {

    }

}
