/*
 * Models a paper sheet in millimetres and derives its pixel size, diagonal in inches and
 * pixels-per-inch for a given dpi, writing dots per millimetre and ppi into inherited DisplayRuler
 * fields. Orientation swaps the reported width and height, so setOrientation must come before
 * initByDpi for the pixel sizes to follow it. The enum of standard sizes builds one Paper per
 * constant at 300 dpi, each counted by a static instance counter.
 */
package com.valbedor.paper;

public class Paper extends DisplayRuler {

    public static final float MM_PER_INCH = 25.4f;

    public static final int ORIENTATION_V = 0;//竖向
    public static final int ORIENTATION_H = 1;//横向

    /**
     * Only the sized constructor increments this, and it gives that Paper the running count as
     * countId, so the first one gets 1.
     */
    private static int countObjectNum = 0;
    private int countId = 0;

    private int orientation;
    private int widthMM;
    private int heightMM;

    private float mPixelWidth;
    private float mPixelHeight;
    private float mInchSize;//对角线长度：英寸

    /**
     * Sizes stay zero and initByDpi is not run, so pixel sizes and ppi are left unset until set
     * and initByDpi are called.
     */
    public Paper() {
        super();
        widthMM = 0;
        heightMM = 0;
    }

    public Paper(int widthMM, int heightMM) {
        super();
        set(widthMM, heightMM);
        initByDpi(300);//默认为300dpi
        countObjectNum++;
        countId = countObjectNum;
    }

    public String toString(){
        return "{" + "Paper:" +
                "[" +
                "widthMM:" + widthMM + "," +
                "heightMM:" + heightMM + "," +
                "orientation:" + orientation+ "," +
                "mPPI:" + ppi + "," +
                "]" +
                "}";
    }

    /**
     * In horizontal orientation the stored height is reported as the width.
     */
    public int getWidthMM() {
        if (orientation == ORIENTATION_H)
            return heightMM;
        return widthMM;
    }

    public int getHeightMM() {
        if (orientation == ORIENTATION_H)
            return widthMM;
        return heightMM;
    }

    public void set(int widthMM, int heightMM) {
        this.widthMM = widthMM;
        this.heightMM = heightMM;
    }

    public void setOrientation(int o) {
        orientation = o;
    }

    public int getOrientation() {
        return orientation;
    }

    public void initByDpi(int x_dpi, int y_dpi) {

        // The factor is 1/25.4, turning dots per inch into dots per millimetre; 300 dpi gives
        // about 11.81.
        float y_dpmm = y_dpi * 0.03937008f;
        float x_dpmm = x_dpi * 0.03937008f;

        yDpmm = y_dpmm;
        xDpmm = x_dpmm;

        // A4 portrait at 300 dpi gives about 2480.3 by 3507.9 pixels.
        mPixelWidth = getWidthMM()*x_dpmm;
        mPixelHeight = getHeightMM()*y_dpmm;
        //对角线长度，单位：英寸
        mInchSize =  calculateDiagonalLineInch(mPixelWidth, mPixelHeight, x_dpi, y_dpi);
        // For that A4 sheet the diagonal is sqrt(8.268² + 11.693²) ≈ 14.32, rounded to 14.3
        // inches, and 4296.2 pixels / 14.3 ≈ 300.4, giving ppi 300. A zero size gives 0/0, which
        // is NaN, and Math.round turns it into 0.
        ppi = Math.round(((float) Math.sqrt(mPixelWidth * mPixelWidth + mPixelHeight * mPixelHeight)) / mInchSize);
    }

    public void initByDpi(int dpi) {
        initByDpi(dpi, dpi);
    }

    /**
     * Compares the stored dimensions and ignores orientation.
     */
    public boolean sameSize(Paper p) {
        if (p.heightMM == heightMM && p.widthMM == widthMM)
            return true;
        return false;
    }

    public enum PAPER_TYPE {
        //纸张型号
        A1(594, 840),
        A2(420, 594),
        A3(297, 420),
        A4(210, 297),
        A5(148, 210),
        A6(105, 148),
        B1(706, 1000),
        B2(500, 706),
        B3(353, 500),
        B4(250, 353),
        B5(176, 250),
        K1(787, 1092),
        K2(546, 787),
        K4(393, 546),
        K8(273, 393),

        /**
         * With zero size this constant ends up with ppi 0.
         */
        NO(0, 0);
        /**
         * Each constant holds one shared Paper, so a change made through getType is seen by every
         * user of that constant.
         */
        final Paper paper;

        PAPER_TYPE(int w, int h) {
            paper = new Paper(w, h);
        }

        public Paper getType() {
            return paper;
        }
    }

    public float getmInchSize(){
        return mInchSize;
    }
    public float getmPixelWidth(){
        return mPixelWidth;
    }
    public float getmPixelHeight(){
        return mPixelHeight;
    }
    /**
     *参数为公制（mm）
     */
    public static float getDpiMM(int px, float mm) {
        // Millimetres are divided by 25.4 to get inches; 2480 px over 210 mm gives about 300 dpi.
        return getDpi(px,mm/MM_PER_INCH);
    }
    /**
     *参数为英制（inch）
     */
    public static float getDpi(int px, float inch) {
        // An inch value of zero yields infinity or NaN rather than an exception.
        return (float) px / inch;
    }
    /**
     * 参数为英制（inch）
     * @Function: calculateDiagonalLineInch
     * @Description:
     * 计算纸张对角线的尺寸，单位：英寸。
     * @param: pixelWidth
     * 以像素为单位的宽度
     * @param: pixelHeight
     * 以像素为单位的高度
     * @param: xdpi
     * 水平方向每英寸的点数
     * @param: ydpi
     * 垂直方向每英寸的点数
     * @return: 返回对角线的尺寸，单位：英寸
     */
    private float calculateDiagonalLineInch(float pixelWidth, float pixelHeight, float xdpi, float ydpi) {
        // 计算英寸数
        float x = pixelWidth / xdpi;
        float y = pixelHeight / ydpi;
        double len = Math.sqrt(x * x + y * y);
        return getDot1(len);
    }
    /** 四舍五入 **/
    private float getDot1(double len) {
        // Rounds to one decimal place: 14.32 becomes 143.2, then 143, then 14.3.
        return Math.round(len * 10) / 10.0f;
    }
}
