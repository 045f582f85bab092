/*
 * Builds a short-term HRV report that holds only one whole-recording summary. Input goes through
 * the same steps as the long-term report: RR values become timed records, and abnormal beats plus
 * the beat after each are removed. The NN values are then sent once to the HrvLibInterface. The
 * cut span is accepted but no segments are computed, and equals compares only the summary.
 */
package com.calnenex.hrv;

import android.util.Log;

import java.util.ArrayList;

public class HrvShortTermReport {
	/**
	 * Replaced only on a non-null answer from the interface, so a cleared interface or a null
	 * answer keeps the old summary.
	 */
	public HrvSummary summary =null;
	public String name = null;
	public double totalTimeS = 0;//全程总时间
	public double runTimeS = 0;// 計時器執行時間
	private ArrayList<RrData> rrTimelist = null;
	private ArrayList<RrData> nnTimelist = null;
	/**
	 * Becomes null after clear(), after which calculateSummary does nothing.
	 */
	private HrvLibInterface mHrvLibInterface;
	
	public HrvShortTermReport(String name, HrvLibInterface mHrvLibInterface) {
		this.mHrvLibInterface = mHrvLibInterface;
		this.name = name;
	}

	public ArrayList<RrData> getRrTimelist()
	{
		return  rrTimelist;
	}
	/**
	 * Calls the interface's clear once; later calls find null and return.
	 */
	public void clear(){
		if(null!=mHrvLibInterface){
			mHrvLibInterface.clear();
			mHrvLibInterface=null;
		}
	}
	/**
	 * rr 输入要有序，第一个rrTime=第一个rr,第2个rrTime=第2个rr的和累加
	 * @param rrList
	 */
	public void inputAllRr(ArrayList<Double> rrList)
	{
		// Record times are cumulative sums including the current interval: 0.8, 0.9 gives 0.8 and
		// 1.7. Every record is marked normal.
		ArrayList<RrData> rrDatalist = new ArrayList<RrData>();
		double timeS=0.0;
		for (Double rr:rrList)
		{
			timeS+=rr;
			RrData rrData = new RrData();
			rrData.value=rr;
			rrData.timeSec=timeS;
			rrData.isN = true;
			rrDatalist.add(rrData);
		}
		inputAllRrData(rrDatalist);
	}

	public void inputAllRrData(ArrayList<RrData> rrTimelist) {
		// The 300 passed here has no effect, since the two-argument form ignores it.
		inputAllRrData(rrTimelist, 5 * 60);
	}

	/**
	 * @param rrTimelist
	 * @param cutSpanS
	 *            此处不切分，未使用
	 */
	public void inputAllRrData(ArrayList<RrData> rrTimelist, double cutSpanS) {
		// cutSpanS is ignored.
		this.rrTimelist = rrTimelist;
		// Summary is computed on the filtered list, so the first beat never reaches the interface.
		this.nnTimelist = getNNlist(this.rrTimelist);
		Log.i("HrvShortTermReport", "---inputAllRrData---rrTimelist.size:" + this.rrTimelist.size() + ",nnTimelist.size:" + this.nnTimelist.size());
		// 只需要全天，不必切分统计数据
		calculateSummary(nnTimelist);
	}

	public ArrayList<RrData> getNNlist() {
		return nnTimelist;
	}

	/**
	 * 复制rr值列表，空列表返回null
	 */
	public ArrayList<Double> copyRrDataList(ArrayList<RrData> rrlist)
	{
		ArrayList<Double> nnlist = new ArrayList<Double>();
		int size = rrlist.size();
		// An empty list gives null, not an empty list.
		if (size <= 0)
		{
			return null;
		}
		for (int j = 0; j < size; j++) {
			nnlist.add(rrlist.get(j).value);
		}
		return nnlist;
	}	

	/**
	 * 去除rr中，isN=false 及其后一个rr
	 * 
	 * @param rrlist
	 * @return
	 */
	private ArrayList<RrData> getNNlist(ArrayList<RrData> rrlist) {
		// Keeps beat j only when beats j and j-1 are both normal: flags N,X,N,N keep index 3 only.
		// Fewer than two beats give an empty list.
		ArrayList<RrData> nnlist = new ArrayList<RrData>();
		int size = rrlist.size();
		for (int j = 1; j < size; j++) {
			RrData rrdatanow = rrlist.get(j);
			RrData rrdatalast = rrlist.get(j - 1);
			if (rrdatalast.isN && rrdatanow.isN)// 不含有dropData
			{
				RrData rrdata = new RrData();				
				rrdata.timeSec = rrdatanow.timeSec;
				rrdata.value = rrdatanow.value;
				rrdata.isN = true;
				nnlist.add(rrdata);
			}
		}
		return nnlist;
	}

	/**
	 * 计算全天 rr输入简单参数
	 * 
	 * @param rrTimelist
	 */
	private void calculateSummary(ArrayList<RrData> rrTimelist) {
		// An empty NN list gives a zero-length array, because the inclusive range 0 to -1 has no
		// elements.
		double[] RRtime = copyArray(rrTimelist, 0, rrTimelist.size() - 1);
		if (mHrvLibInterface != null) {
			Log.i("HrvShortTermReport", "---calculateSummary---RRtime.len:"+RRtime.length);
			HrvSummary result = mHrvLibInterface.hrvSummaryInputNN(RRtime);
			if (result != null) {
				this.summary = result;
			}
		}
	}

	/**
	 * @param from
	 *            从0开始
	 * @param to
	 *            从0开始
	 * @return
	 */
	private double[] copyArray(ArrayList<RrData> rrTimelist, int from, int to) {
		// Inclusive on both ends and copies values only.
		double[] temp = new double[to - from + 1];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = rrTimelist.get(from + i).value;
		}
		return temp;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof HrvShortTermReport) {
			HrvShortTermReport o = (HrvShortTermReport) obj;
			// Two reports with null summaries count as equal even if their inputs differed.
			return o.summary == null ? summary == null : o.summary.equals(summary);
		} else {
			return false;
		}
	}

}
