/*
 * Filters each channel of a multi-channel batch, and builds the rows to insert between two sample
 * frames by moving part of the way from the earlier value. fill500 computes one fifth of the gap
 * per channel and hands it to interpolate with a fixed fraction for each generated row.
 */
package test.com;

import android.util.Log;

public class Fill500 {
	/**
	 * Runs call_runtime_filter on every channel of mData.
	 * @param mData input, one array per channel
	 * @param filterType - POWER_LINE_FILTER
	 * @return the filtered channels
	 */
	public static short[][] call_runtime_filter(short[][] mData,TestCallEcgActivity.POWER_LINE_FILTER filterType,
			boolean enable_lp25,boolean enable_lp35,boolean enable_lp40) {

		// Each channel goes through TestCallEcg.call_runtime_filter independently, so every output
		// row may be a different array from its input.
		short[][] ret=new short[mData.length][];
		for(int i=0;i<mData.length;i++){
			ret[i]=TestCallEcg.call_runtime_filter(mData[i], filterType, enable_lp25, enable_lp35, enable_lp40);
		}
		return ret;

	}


	public static short[][] fill500(short[] pre_old,short[] old,boolean threeLevel){
		if(pre_old==null||old==null){
			return null;
		}
		short[][] ret=null;
		if(threeLevel){
			ret=new short[3][pre_old.length];
		}else{
			ret=new short[2][pre_old.length];
		}
		for(int i=0;i<pre_old.length;i++){
			// Example with pre_old 100 and old 150: the fraction is 10. threeLevel gives 102, 106
			// and 150; otherwise 104 and 108. With pre_old 150 and old 100, the fraction is -10
			// and the three-level first row is 150 - 10*0.8 = 142.
			float point_frac = (old[i]-pre_old[i])/5f;
			if(threeLevel){
				ret[0][i] = interpolate(pre_old[i], point_frac, 8f/40f);
				ret[1][i] = interpolate(pre_old[i], point_frac, 24f/40f);
				ret[2][i] = old[i];
			}else{
				ret[0][i] = interpolate(pre_old[i], point_frac, 16f/40f);
				ret[1][i] = interpolate(pre_old[i], point_frac, 32f/40f);
			}
		}
		return ret;
	}

	public static void test_getValue() {

		for(short i = 0; i < 100; i++){
			Log.v("fill500", 
					"test_getValue   --- get:" + 
							interpolate(i , 5f, (float)i/100f)
					);
		}

	}

	/**
	 * A negative step uses the complementary percent. The float result is truncated toward zero
	 * when cast to short.
	 */
	static short interpolate(short first, float step, float percent){
		short val = 0;
		if(step == 0){
			return first;
		}else if(step > 0){
			return (short) (first + step * percent);
		}else if(step < 0){
			return (short) (first + step * (1f - percent));
		}
		
		return val;
	}

}
