/*
 * Turns multichannel ECG sample arrays into a paginated PDF by packing them into one lead group
 * and handing that to a PdfReport, which does the drawing. Callers pass samples through setData,
 * may adjust gain, speed, lead spacing and dpi, and then call output, which forwards the stored
 * settings. setData must run before output so the report has data to draw. The settings are plain
 * fields read only at output time, so they can be set in any order before it. A static helper
 * builds an instance filled with flat test data.
 */
package com.calnenex.report;

import android.content.Context;
import android.print.PrintAttributes;
import android.util.Log;

import com.calnenex.report.page.EcgLeadData;
import com.calnenex.report.page.EcgLeadGroup;
import com.valbedor.paper.EcgBitValue;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;

public class EcgData2Pdf {

	/**
	 * 默认完稿时候的72DPI分辨率
	 */
	private static final int DEF_DPI = 72;
	/**
	 * Owns the lead data and does the rendering; each setData call replaces what it holds.
	 */
	private PdfReport mPdfReport;
	private float ecgGain=10;
	private float ecgSpeed=25;
	private int dpi = DEF_DPI;
	/**
	 * Zero or less means output derives the spacing from the gain instead.
	 */
	private float ecgLeadSpaceMm = 0;

	public EcgData2Pdf(Context context) {
		this.mPdfReport = new PdfReport(context);
		setRenderDpi(DEF_DPI);
		setRenderParam(10f, 25f);
	}
	
	public String info(){
		return new StringBuilder().append(new Date(System.currentTimeMillis()).toLocaleString()).append("-").append(this.ecgGain).append("-").append(this.ecgSpeed).toString();
	}
	
	public void setRenderParam(float ecgGain, float ecgSpeed){
		this.ecgGain = ecgGain;
		this.ecgSpeed = ecgSpeed;
	}
	
	public void setLeadSpace(float ecgLeadSpaceMm){
		this.ecgLeadSpaceMm = ecgLeadSpaceMm;
	}
	
	/**
	 * Non-positive values fall back to 72 rather than being rejected, e.g. setRenderDpi(0) leaves
	 * dpi at 72.
	 */
	public void setRenderDpi(int dpi){
		if(dpi<=0){
			this.dpi=DEF_DPI;
		}else{
			this.dpi=dpi;
		}
	}

	/**
	 * Wraps each row of ecgData as one tagged lead in a single group starting at startTimePointMs;
	 * row i gets tag ecgLeadTagArr[i], so the tag array needs at least as many entries as there
	 * are rows.
	 */
	public void setData(long startTimePointMs, int ecgSampleRate, short[][] ecgData, String[] ecgLeadTagArr){
		EcgLeadGroup mData = new EcgLeadGroup();
		EcgBitValue mBitValue = new EcgBitValue();
		mBitValue.set(3, 4096, 200, ecgSampleRate);
		mData.set(startTimePointMs, ecgSampleRate, 0, mBitValue.getBaseline());
		for (int i = 0; i < ecgData.length; i++) {
			EcgLeadData mLeadData = new EcgLeadData();
			mLeadData.setData(ecgData[i]);
			mLeadData.setTag(ecgLeadTagArr[i]);
			mData.addEcgLeadData(mLeadData);
		}
		// Replaces any data set earlier in the report.
		mPdfReport.setData(mBitValue, mData);
	}
	
	/**
	 * Copies the list into a rectangular array sized by the first entry, then delegates to the
	 * array overload; an entry shorter than the first leaves its tail at zero.
	 */
	public void setData(long startTimePointMs, int ecgSampleRate, ArrayList<short[]> ecgData, String[] ecgLeadTagArr){
		// 每个导联里面的数据，每个导联内必须长度一致
		int chCount = ecgData.size();
		// The array has one row per list entry and one column per sample index of the first entry,
		// so entry i fills row i.
		short[][] data = (short[][]) Array.newInstance(short.class, new int[]{chCount, ecgData.get(0).length});
		for (int i = 0; i < chCount; i++) {
			short[] partData = ecgData.get(i);
			// A null entry leaves its row at zero.
			if (partData != null) {
				for (int row = 0; row < partData.length; row++) {
					data[i][row] = partData[row];
				}
			}
		}
		setData(startTimePointMs, ecgSampleRate, data, ecgLeadTagArr);
	}

	public void output(FileOutputStream stream) throws FileNotFoundException, IOException {
		output(stream, null);
	}
	
	public void output(FileOutputStream stream,PrintAttributes mPrintAttributes) throws FileNotFoundException, IOException {
		// A non-positive lead space becomes twice the gain, e.g. gain 10 with no lead space set
		// gives 20.
		float ecgLeadSpaceMm = this.ecgLeadSpaceMm<=0 ? this.ecgGain * 2 : this.ecgLeadSpaceMm;
		this.mPdfReport.renderContent(stream, dpi, ecgGain, ecgSpeed, ecgLeadSpaceMm, mPrintAttributes);
	}
	
	public static EcgData2Pdf print2pdfForTest(Context mContext){
		return print2pdfForTest(mContext,12,500,7,10f,25f,0f);
	}
	
	/**
	 * Builds chCount leads of utcSecond*ecgSampleRate samples each, all 2048; the defaults give 12
	 * leads of 7*500 = 3500 samples. chCount must be 1 to 12, because the log reads printData[0]
	 * and the tag array holds twelve names. The returned instance still needs output to write a
	 * file.
	 */
	public static EcgData2Pdf print2pdfForTest(Context mContext,int chCount,int ecgSampleRate,int utcSecond,float ecgGain,float ecgSpeed,float leadSpaceMm){
		int len = utcSecond*ecgSampleRate;
		long startTimeMs = System.currentTimeMillis();
		short[][] printData = new short[chCount][];
		for(int i=0;i<printData.length;i++){
			short[] sub = new short[len];
			for(int j=0;j<sub.length;j++){
				sub[j] = 2048;
			}
			printData[i] = sub;
		}
		Log.i("EcgData2Pdf", "print---data["+printData.length+"]["+printData[0].length+"]");
		
		EcgData2Pdf mEcg2pdf = new EcgData2Pdf(mContext);
		mEcg2pdf.setData(startTimeMs, ecgSampleRate, printData, new String[]{"I","II","III","aVR","aVL","aVF","V1","V2","V3","V4","V5","V6"});
		// Set after setData; the order does not matter because these fields are read only when
		// output runs.
		mEcg2pdf.setRenderParam(ecgGain, ecgSpeed);
		mEcg2pdf.setLeadSpace(leadSpaceMm);
		return mEcg2pdf;
	}

}
