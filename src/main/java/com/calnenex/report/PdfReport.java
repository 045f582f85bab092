/*
 * Lays ECG lead groups out on A4-style pages and writes them as a PDF through Android's
 * PrintedPdfDocument. setData stores the sample scaling and the lead group, and the public
 * renderContent overloads pass those fields, with the caller's dpi, gain, speed and spacing, to
 * the private renderContent. That method builds a page layout and cuts the leads into pages with
 * EcgPageCuter. For each page it draws the layout background, then a Content holding the traces, a
 * time scale, the speed and gain label and a page footer. Calling renderContent before setData
 * passes null data down.
 */
package com.calnenex.report;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import com.calnenex.print.ReportPrintAttributes;
import com.calnenex.report.page.A4BackgroundLayoutVertical;
import com.calnenex.report.page.EcgLeadData;
import com.calnenex.report.page.EcgLeadGroup;
import com.calnenex.report.page.EcgPage;
import com.calnenex.report.page.EcgPageCuter;
import com.calnenex.report.page.PageRender;
import com.valbedor.paper.Content;
import com.valbedor.paper.EcgBitValue;
import com.valbedor.paper.ElementFactory;
import com.valbedor.paper.Paper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PdfReport {
	
	/**
	 * Application context, kept in place of the caller's context and later used to create the
	 * PdfDocument.
	 */
	Context appContext;
	EcgBitValue ecgBitValue;
	EcgLeadGroup leadGroup;
	
	public PdfReport(Context mContext) {
		this.appContext = mContext.getApplicationContext();
	}
	
	/**
	 * Both values are stored by reference and read only at render time.
	 */
	public void setData(EcgBitValue ecgBitValue, EcgLeadGroup leadGroup){
		this.ecgBitValue = ecgBitValue;
		this.leadGroup = leadGroup;
	}
	
	@TargetApi(19)
	public void renderContent(FileOutputStream stream,int dpi,float ecgGain,float ecgSpeed,float ecgLeadSpaceMm) throws FileNotFoundException, IOException{
		renderContent(stream, dpi, ecgGain, ecgSpeed, ecgLeadSpaceMm, null);
	}
	
	@TargetApi(19)
	public void renderContent(FileOutputStream stream,int dpi,float ecgGain,float ecgSpeed,float ecgLeadSpaceMm,PrintAttributes mPrintAttributes) throws FileNotFoundException, IOException{
		renderContent(this.appContext, stream, this.ecgBitValue, this.leadGroup, dpi, ecgGain, ecgSpeed, ecgLeadSpaceMm, mPrintAttributes);
	}
	
	@TargetApi(19)
	private void renderContent(Context mContext,FileOutputStream stream,EcgBitValue ecgBitValue,EcgLeadGroup leadGroup,int dpi,float ecgGain,float ecgSpeed,float ecgLeadSpaceMm,PrintAttributes mPrintAttributes) throws FileNotFoundException, IOException{
		A4BackgroundLayoutVertical mContentPageLayout = new A4BackgroundLayoutVertical();
		// Caller-supplied print attributes take priority; otherwise an A4 page with 5 mm minimum
		// margins is described at the requested dpi.
		if(mPrintAttributes!=null){
			mContentPageLayout.setPrintAttributes(mPrintAttributes);
		}else{
			//Paper类型创建一个大概的ReportPrintAttributes，它们完全一致即可。
			Paper type = Paper.PAPER_TYPE.A4.getType();
			ReportPrintAttributes mReportPrintAttributes = new ReportPrintAttributes();
			mReportPrintAttributes.heightMm = type.getHeightMM();
			mReportPrintAttributes.widthMm = type.getWidthMM();
			mReportPrintAttributes.horizontalDpi = dpi;
			mReportPrintAttributes.verticalDpi = dpi;
			mReportPrintAttributes.marginBottomMinMm = 5f;// A4
			mReportPrintAttributes.marginLeftMinMm = 5f;
			mReportPrintAttributes.marginRightMinMm = 5f;
			mReportPrintAttributes.marginTopMinMm = 5f;
			mContentPageLayout.setReportPrintAttributes(mReportPrintAttributes);
		}
		
		// Read back from the layout so both branches continue with the same attributes object.
		ReportPrintAttributes reportPrintAttributes = mContentPageLayout.getReportPrintAttributes();
		//根据用户要求的分辨率，修改页面的分辨率
		reportPrintAttributes.horizontalDpi = dpi;
		reportPrintAttributes.verticalDpi = dpi;
		
		PageRender mPageRender = new PageRender();
		mPageRender.setEcgParam(ecgBitValue, ecgGain, ecgSpeed, false);
		mPageRender.setPaperParam(reportPrintAttributes.widthMm, reportPrintAttributes.heightMm, reportPrintAttributes.horizontalDpi, reportPrintAttributes.verticalDpi);
		PrintAttributes buildPrintAttributes = mContentPageLayout.buildPrintAttributes();
		EcgPageCuter mEPaperCuter = new EcgPageCuter();
		// Pages are cut to fit the layout's small rectangle; 10 is taken off its width because
		// traces and the time scale start 10 to the right of its left edge.
		ArrayList<EcgPage> list = mEPaperCuter.buildPagesByHeight(dpi, 
					mContentPageLayout.getSmallRect().width()-10, 
					mContentPageLayout.getSmallRect().height(), 
					ecgLeadSpaceMm,ecgGain, ecgSpeed,leadGroup);
		
		PrintedPdfDocument mPrintedPdfDocument = new PrintedPdfDocument(mContext, buildPrintAttributes);
		int size = list.size();
		for(int i=0;i<size;i++){
			EcgPage mEcgPage = list.get(i);
			
			// 开始新的一页的绘制
			PdfDocument.Page page = mPrintedPdfDocument.startPage(i);
			Canvas canvas = page.getCanvas();
			canvas.drawColor(Color.WHITE);
			
			// The layout background is drawn first so that the traces and labels rendered later
			// lie on top of it.
			mPageRender.renderContent(canvas, mContentPageLayout.build());
			
			//这里的背景大矩形尺寸是小矩形包括了标头，所以补齐数据时还是以上一步的小矩形坐标系为准
			RectF smallRect = mContentPageLayout.getSmallRect(); 
			
			Content write = buildContent(mEcgPage, mContentPageLayout.getSmallRect().left, mContentPageLayout.getSmallRect().top, ecgLeadSpaceMm);
			//时间刻度
			write.add(ElementFactory.makeTimeLineElement(Color.BLACK, 3, 1, smallRect.left+10, smallRect.bottom, 1, smallRect.width()-10));
			//走速和增益，设置右对齐
			write.add(ElementFactory.makeTextElement(ecgSpeed+" mm/s   "+ecgGain+" mm/mV ", 3, Color.BLACK, smallRect.right, smallRect.top-2, Paint.Align.RIGHT));
			
			//页脚 (第 nPageCount 页/共nTotalPage 页)
			//设置右对齐
			write.add(ElementFactory.makeTextElement("(第 "+(i+1)+" 页 / 共 "+size+" 页)", 3, Color.BLACK, smallRect.right, mContentPageLayout.getBigRect().bottom + 6, Paint.Align.RIGHT));
			
			mPageRender.renderContent(canvas, write);
			// 完成一页
			mPrintedPdfDocument.finishPage(page);
		}
		// close runs even when writeTo throws, so the document is released; the stream itself
		// stays open for the caller.
		try {
			mPrintedPdfDocument.writeTo(stream);
		} finally {
			mPrintedPdfDocument.close();
		}
	}

	/**
	 * Keeps one running lead index across all groups, so leads stack down the page past group
	 * boundaries; lead k is drawn at y0 + k*ecgLeadSpaceMm, with k starting at 1.
	 */
	private Content buildContent(EcgPage mEcgPage,float x0,float y0,float ecgLeadSpaceMm) {
		Content write = new Content() {};
		ArrayList<EcgLeadGroup> leads = mEcgPage.copyData();
		int lead = 0;
		for(int i=0,lenGroup = leads.size();i<lenGroup;i++){
			EcgLeadGroup leadGroup = leads.get(i);
			ArrayList<EcgLeadData> mEcgLeads = leadGroup.copyData();
			// Index before this group's first lead. With spacing 20 and three leads per group,
			// group one's leads sit at y0+20, 40 and 60 and its date at y0+5; group two's date is
			// at y0+65, above its first lead at y0+80.
			int groupStartLead = lead;
			for(int j=0;j<mEcgLeads.size();j++){
				EcgLeadData mEcgLeadData = mEcgLeads.get(j);
				lead++;
				write.add(ElementFactory.makeEcgLeadElement(mEcgLeadData.getTag(), mEcgLeadData.getData(), x0+10, y0+lead*ecgLeadSpaceMm));
			}
			//导联组的起始时间，画在该组第一个导联的上方
			write.add(ElementFactory.makeTextElement(new Date(leadGroup.startTimeMsUTC).toLocaleString(), 3, Color.BLACK, x0+5, y0 + groupStartLead*ecgLeadSpaceMm + 5, Paint.Align.LEFT));
		}
		return write;
	}

}
