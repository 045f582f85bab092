/*
 * Holds reference ranges for four HRV metrics and formats a value as "value[range]," followed by a
 * label. The normal label is added only when the value lies inside the inclusive range. Only sdnn
 * also labels low values. The range text is written out in the strings rather than built from the
 * constants, so changing a constant does not change what is printed.
 */
package com.calnenex.hrv;

public class HrvNormalValue {
    public static final int NVsdnnMin =102;
    public static final int NVsdnnMax =180;
    /**
     * Below this sdnn counts as moderately low; below NVsdnnObviouslyLow it counts as markedly
     * low.
     */
    public static final int NVsdnnMidLow =100;
    public static final int NVsdnnObviouslyLow =50;

    public static final int NVsdannMin =92;
    public static final int NVsdannMax =162;

    public static final int NVsdannIndexMin =22;
    public static final int NVsdannIndexMax =52;

    public static final int NVrmssdMin =15;
    public static final int NVrmssdMax =39;

    /**
     * Checks run in order: 102 to 180 is normal, under 50 is markedly low, and 50 to 99 is
     * moderately low. 100, 101 and anything over 180 get no label. Example: 75 gives
     * "75[102~180],中度降低".
     */
    public static String sdnn(int value)
    {

        StringBuilder sb =new StringBuilder();
        sb.append(value+"[102~180],");
        if (value<=NVsdnnMax&&value>=NVsdnnMin)
        {
            sb.append("正常");
        }
        else if (value<NVsdnnObviouslyLow)
        {
            sb.append("明显降低");
        }
        else if (value<NVsdnnMidLow )
        {
            sb.append("中度降低");
        }
        return sb.toString();
    }
    /**
     * Out-of-range values, high or low, get the range text and no label; sdannIndex and rmssd
     * follow the same pattern.
     */
    public static String sdann(int value)
    {
        StringBuilder sb =new StringBuilder();
        sb.append(value+"[92~162],");
        if (value<=NVsdannMax&&value>=NVsdannMin)
        {
            sb.append("正常");
        }
        return sb.toString();
    }
    public static String sdannIndex(int value)
    {
        StringBuilder sb =new StringBuilder();
        sb.append(value+"[22~52],");
        if (value<=NVsdannIndexMax&&value>=NVsdannIndexMin)
        {
            sb.append("正常");
        }
        return sb.toString();
    }
    public static String rmssd(int value)
    {
        StringBuilder sb =new StringBuilder();
        sb.append(value+"[15~39],");
        if (value<=NVrmssdMax&&value>=NVrmssdMin)
        {
            sb.append("正常");
        }
        return sb.toString();
    }
}
