/*
 * Holds the metrics computed for one analysed segment together with where it came from: inclusive
 * indices into the NN list, boundary times, beat count and compute time. equals compares the
 * indices, beat count and nn50 exactly, and most doubles plus the psd and frequency arrays to
 * 0.001. The time fields, power, TP, the normalised LF/HF values, LF_HF and the ms fields are
 * ignored. Both psd arrays and both frequency arrays must be non-null for two results to be equal.
 */
package com.calnenex.hrv;

public class HrvResult {
    public double startTimeSec = 0;// 起始时间
    public double endTimeSec = 0;// 结束时间
    public double runTimeSec = 0;// 計時器執行時間
    /**
     * Inclusive positions in the report's NN list; whole-record results use 0 to size-1.
     */
    public int startIndex = 0;
    public int endIndex = 0;
    /**
     * Set from the length of the interval array given to the interface, not from the time span.
     */
    public int rrNum = 0;// 心跳次数

    public int nn50 = 0;
    public double pnn50 = 0;
    public double rmssd = 0;
    public double sdnn = 0;
    public double sdsd = 0;
    public double mean = 0;
    public double sdann = 0;
    public double sdannI = 0;
    public double[] psd = null;
    public double[] power = null;
    public double[] frequency = null;
    public double ulf = 0;
    public double vlf = 0;
    public double lf = 0;
    public double hf = 0;
    public double TP = 0;

    // 标准化ＬＦ/ＨＦ
   public double nomalLF=0;
   public double  nomalHF=0;
   //总ＬＦＨＦ
   public double LF_HF=0;

   public double msSN=0;
   public double msVN=0;
   public double msHCS=0;

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof HrvResult) {
        	HrvResult o =  (HrvResult) obj;
            // Comparison stops at the first mismatch; index and count checks come first because
            // they are exact.
            return   o.startIndex == startIndex&& o.endIndex == endIndex&&
			o.rrNum == rrNum &&
					o.nn50 == nn50 &&
					equalsIntDouble(o.pnn50, pnn50) &&
					equalsIntDouble(o.rmssd, rmssd) &&
					equalsIntDouble(o.sdnn, sdnn) &&
					equalsIntDouble(o.sdsd, sdsd) &&
					equalsIntDouble(o.mean, mean) &&
					equalsIntDouble(o.sdann, sdann) &&
					equalsIntDouble(o.sdannI, sdannI) &&
					equalsIntDouble(o.ulf, ulf) &&
					equalsIntDouble(o.vlf, vlf) &&
					equalsIntDouble(o.lf, lf) &&
					equalsIntDouble(o.hf, hf) &&
					equalsIntArray(o.psd, psd) &&
					equalsIntArray(o.frequency, frequency);
        } else {
            return false;
        }
    }

    /**
     * Null on either side returns false, so two results that both lack psd are never equal.
     */
    private static boolean equalsIntArray(double[] data1, double[] data2) {
        if (data1 == null || data2 == null)
            return false;
        if (data1.length != data2.length) {
            return false;

        }
        int size = data1.length;
        for (int i = 0; i < size; i++) {
            double d1 = data1[i];
            double d2 = data2[i];
            if (!equalsIntDouble(d1, d2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * *1000强转（long）导致精度损失 误差保留到0.001
     *
     * @param d1
     * @param d2
     * @return
     */
    private static boolean equalsIntDouble(double d1, double d2) {
        // Each value is scaled by 1000 and truncated toward zero. 1.2341 and 1.2349 both become
        // 1234 and match, while 1.2349 and 1.2351 become 1234 and 1235 and do not. -0.0005 and
        // 0.0005 both truncate to 0 and match.
        if ((long) (d1 * 1000) == (long) (d2 * 1000))
            return true;
        else
            return false;
    }
}
