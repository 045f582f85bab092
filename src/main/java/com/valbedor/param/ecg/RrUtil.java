/*
 * Turns a list of RR intervals into a heart rate in beats per minute.
 */
package com.valbedor.param.ecg;

import android.util.Log;

import java.util.LinkedList;

public class RrUtil {

	public static int countHr(LinkedList<Short> rr) {

		if (rr == null) {
			return 0;
		}

		// The list is changed in place: two values are dropped and then at most the last ten are
		// kept.
		rr.poll();
		rr.poll();//删除前两个值，之后只保留最后10个值

		if (rr.isEmpty()) {
			return 0;
		}
		int removeNum = rr.size()-10;
		removeNum = removeNum > 0 ? removeNum : 0;
		for (int i=0; i<removeNum; i++) {
			rr.poll();
		}
		int hr = calculateHr(rr);
		return hr;
	}

	public static int calculateHr(LinkedList<Short> rr) {

		int size = rr.size();
		float sum = 0;
		for (Short i : rr) {
			sum += i;
		}
		if (sum <= 0) {
			Log.i("TestCallEcgActivity","calculateHr---size=" + size + ",sum=" + sum);
			return 0;
		}
		// Values are treated as milliseconds: an average interval of 800 gives 1000/800*60 = 75.
		// An empty list sums to 0 and returns 0 above.
		int hr = (int) (1000f / (sum/size) * 60f);
		return hr;
	}
}
