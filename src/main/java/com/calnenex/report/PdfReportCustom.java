/*
 * Writes caller-built pages to a PDF on an A4 sheet in a chosen orientation, adding no pagination
 * or labels of its own. setEcgParam fixes the sample scaling, gain and speed, and setPages stores
 * the page list and orientation. renderContent then sizes the paper, configures a PageRender and
 * draws each PdfPage onto its own PDF page in list order. Both setters must run before
 * renderContent, which reads the stored list's size and passes the stored scaling on.
 */
package com.calnenex.report;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import com.calnenex.print.ReportPrintAttributes;
import com.calnenex.report.page.PageRender;
import com.calnenex.report.page.PdfPage;
import com.valbedor.paper.EcgBitValue;
import com.valbedor.paper.Paper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfReportCustom {
	
	private Context appContext;
	private EcgBitValue ecgBitValue;
	/**
	 * No setter changes this, so pages are always measured at 72 dpi.
	 */
	private int dpi = 72;
	private float ecgGain = 10.0f;
	private float ecgSpeed = 25.0f;
	private ArrayList<PdfPage> list;
	/**
	 * Handed to Paper.setOrientation at render time; Paper defines which values it accepts.
	 */
	private int orientation = 1;
	
	public PdfReportCustom(Context mContext) {
		this.appContext = mContext.getApplicationContext();
	}
	
	/**
	 * Rebuilds the scaling object from the sample rate on each call, using the same constants
	 * EcgData2Pdf passes.
	 */
	public void setEcgParam(int ecgSampleRate,float ecgGain, float ecgSpeed){
		EcgBitValue ecgBitValue = new EcgBitValue();
		ecgBitValue.set(3, 4096, 200, ecgSampleRate);
		this.ecgBitValue = ecgBitValue;
		this.ecgGain = ecgGain;
		this.ecgSpeed = ecgSpeed;
	}
	
	/**
	 * Keeps the caller's list by reference, so changes made to it before rendering show up in the
	 * output.
	 */
	public void setPages(int orientation,ArrayList<PdfPage> list){
		this.list = list;
		this.orientation = orientation;
	}
	
	@TargetApi(19)
	public void renderContent(FileOutputStream stream) throws FileNotFoundException, IOException{
		renderContent(stream, null);
	}
	
	@TargetApi(19)
	public void renderContent(FileOutputStream stream,PrintAttributes mPrintAttributes) throws FileNotFoundException, IOException{
		renderContent(this.appContext,stream,this.ecgBitValue,this.list,this.dpi,this.ecgGain,this.ecgSpeed,this.orientation,mPrintAttributes);
	}
	
	@TargetApi(19)
	private void renderContent(Context mContext,FileOutputStream stream,EcgBitValue ecgBitValue,ArrayList<PdfPage> list,int dpi,float ecgGain,float ecgSpeed,int orientation,PrintAttributes mPrintAttributes) throws FileNotFoundException, IOException{
		
		Paper type = Paper.PAPER_TYPE.A4.getType();
		// Orientation is set before the dimensions are read, so the width and height read next
		// reflect it.
		type.setOrientation(orientation);
		//Paper类型创建一个大概的ReportPrintAttributes，它们完全一致即可。
		ReportPrintAttributes mReportPrintAttributes = new ReportPrintAttributes();
		mReportPrintAttributes.heightMm = type.getHeightMM();
		mReportPrintAttributes.widthMm = type.getWidthMM();
		mReportPrintAttributes.horizontalDpi = dpi;
		mReportPrintAttributes.verticalDpi = dpi;
		mReportPrintAttributes.marginBottomMinMm = 5f;// A4
		mReportPrintAttributes.marginLeftMinMm = 5f;
		mReportPrintAttributes.marginRightMinMm = 5f;
		mReportPrintAttributes.marginTopMinMm = 5f;
		
		PageRender mPageRender = new PageRender();
		mPageRender.setEcgParam(ecgBitValue, ecgGain, ecgSpeed, false);
		mPageRender.setPaperParam(mReportPrintAttributes.widthMm, mReportPrintAttributes.heightMm, mReportPrintAttributes.horizontalDpi, mReportPrintAttributes.verticalDpi);
		
		// No layout object is used here; the document attributes come straight from this
		// description.
		PrintAttributes buildPrintAttributes = mReportPrintAttributes.buildPrintAttributes();
		
		PrintedPdfDocument mPrintedPdfDocument = new PrintedPdfDocument(mContext, buildPrintAttributes);
		int size = list.size();
		for(int i=0;i<size;i++){
			PdfPage mEcgPage = list.get(i);
			
			// 开始新的一页的绘制
			PdfDocument.Page page = mPrintedPdfDocument.startPage(i);
			Canvas canvas = page.getCanvas();
			canvas.drawColor(Color.WHITE);
			
			//绘制页面内容
			mPageRender.renderContent(canvas, mEcgPage);
			
			// 完成一页
			mPrintedPdfDocument.finishPage(page);
		}
		// close runs in finally, so the document is released even if writing fails; the stream
		// stays open for the caller.
		try {
			mPrintedPdfDocument.writeTo(stream);
		} finally {
			mPrintedPdfDocument.close();
		}
	}
	
}
