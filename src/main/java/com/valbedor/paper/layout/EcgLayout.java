/*
 * Places ECG lead waveforms in the page body and adds a filled background, small frame marks and a
 * time-scale footer through the base-class hooks. One initEcgData takes ready-made lead elements
 * and optional cumulative offsets. The other takes a report type and raw sample rows, picks the
 * lead labels from EcgReportConstant.LeadString, and sends them to the placement routine for that
 * type. Each lead is put at the tag-left x and a computed y and goes into the body list, which
 * prepareRender later emits.
 */
package com.valbedor.paper.layout;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.valbedor.paper.Element;
import com.valbedor.paper.ElementFactory;
import com.valbedor.paper.element.EcgLeadElement;
import com.valbedor.paper.element.LineElement;

import java.util.LinkedList;

public class EcgLayout extends BasePaperLayout {

	public EcgLayout() {
		super();
		// Header text here is larger than the base default of 3.
		textSize = 5;
	}

	/**
	 * 初始化心电数据到页面中
	 * @param data
	 */
	public void initEcgData(EcgLeadElement[] data,float[] offsetArray) {
		// With a null array nothing is placed; data must also have at least one entry, because num
		// is used as a divisor below.
		if(null==data) return ;
		boolean bOffSet=false;
		if(null!=offsetArray){
			bOffSet = true;
		}
		int num = data.length;
		int topMargin = 40;
		int offsetY = 0;
		// Even spacing: on height 297 with 12 leads, (297 - 40) / 12 = 21 by integer division,
		// giving y values 40, 61, 82, and so on.
		int stepY = (paper.getHeightMM()-topMargin)/num;
		if(bOffSet){
			offsetY = 0;
		}else{
			offsetY = topMargin;
		}
		Log.d(EcgLayout.class.getSimpleName(),"initEcgData offsetArray---  num="+num+",stepY="+stepY);
		for (int i = 0;i < num; i++) {
			EcgLeadElement  e = data[i];
			// A null entry is skipped before offsetY is advanced, so the leads after it move up by
			// one slot or one offset.
			if(e==null){
				continue;
			}
			if(bOffSet){
				// Offset mode adds offsetArray[i] + 1 to a running y that starts at 0; offsets 28
				// and 16 give y 29 and then 46. offsetArray must be at least as long as data.
				offsetY += (offsetArray[i]+1);
				e.setPoint(getEcgLeadTagLeft(),offsetY);
			}else{
				e.setPoint(getEcgLeadTagLeft(),offsetY);
				offsetY+=stepY;
			}
			e.setType(2);
			addEcg(e);
		}
	}
	
	/**
	 * A null type places nothing; data must have at least as many rows as there are labels for the
	 * type.
	 */
	public void initEcgData(EcgReportConstant.ECG_REPORT_TYPE type,short[][] data){
		if(null==type) return;
		String[] leadString = getTags(type);
		for(int i = 0 ; i < leadString.length ; i++){
			Log.d(EcgLayout.class.getName(), "initEcgData tag["+i+"]="+leadString[i]);
		}
		// ECG_1 uses only data[0], and ECG_8 uses the fixed-offset layout with 12 labels.
		switch (type) {
		case ECG_1:
			init1(data[0],leadString[0]);
			break;
		case ECG_3:
			init3(data,leadString);
			break;
		case ECG_4:
			init4(data,leadString);
			break;
		case ECG_8:
			init8Static(data,leadString);
			break;
		}
	}
	
	/**
	 * Each type's code is used as the row index into LeadString, so the labels returned are 1, 7,
	 * 8 or 12 in number.
	 */
	public static String[] getTags(EcgReportConstant.ECG_REPORT_TYPE type) {
		String[] leadString=null;
		switch (type) {
		case ECG_1:
			// 通道1
			leadString = EcgReportConstant.LeadString[EcgReportConstant.ECG_1];
			break;
		case ECG_3:
			leadString = EcgReportConstant.LeadString[EcgReportConstant.ECG_3];
			break;
		case ECG_4:
			leadString = EcgReportConstant.LeadString[EcgReportConstant.ECG_4];
			break;
		case ECG_8:
			leadString = EcgReportConstant.LeadString[EcgReportConstant.ECG_8];
			break;
		default:
			break;
		}
		return leadString;
	}

	private void init1(short[]data,String leadString){
		if(null==data) return ;
		int topMargin = 40;
		// The single lead sits at y 40, matching the top margin of the multi-lead layouts.
		EcgLeadElement e = ElementFactory.makeEcgLeadElement(leadString, data,getEcgLeadTagLeft() , topMargin);
		
		addEcg(e);
	}
	

	
	
	private void init3(short[][] data, String[] leadString) {
		if(null==data) return ;
		int num = data.length;
		int topMargin = 40;
		// For 7 leads on height 297: (297 - 40) / 7 = 36, so y runs 40, 76, 112, and so on.
		int stepY = (paper.getHeightMM()-topMargin)/num;
		
		int offsetY = topMargin;
		Log.d(EcgLayout.class.getSimpleName(),"init3---  num="+num+",stepY="+stepY);
		for (int i = 0;i < data.length; i++) {
			EcgLeadElement e = ElementFactory.makeEcgLeadElement(leadString[i], data[i],getEcgLeadTagLeft(), offsetY);
			offsetY += stepY;
			addEcg(e);
		}
	}
	


	/**
	 * 4通道的布局
	 * @param data
	 * @param leadString
	 */
	private void init4(short[][] data, String[] leadString) {
		if(null==data) return ;
		
		// Fixed spacing: 8 leads land at y 20, 37, 54, up to 139. The loop runs over data.length,
		// so leadString must be at least that long.
		int offsetY = 20;
		for (int i = 0;i < data.length; i++) {
			EcgLeadElement e = ElementFactory.makeEcgLeadElement(leadString[i], data[i],getEcgLeadTagLeft(), offsetY);
			
			offsetY += 17;
			addEcg(e);
		}
	}

	/**
	 * 8通道的布局
	 * @param data
	 * @param leadString
	 */
	private void init8(short[][] data, String[] leadString) {
		if(null==data) return ;
		int num = data.length;
		int topMargin = 25;
		int stepY = (paper.getHeightMM()-topMargin)/num;
		
		int offsetY = 25;
		// This loop is driven by the label count, so data needs one row per label.
		for (int i = 0;i < leadString.length; i++) {
			EcgLeadElement e = ElementFactory.makeEcgLeadElement(leadString[i], data[i],getEcgLeadTagLeft(), offsetY);
			offsetY += stepY;
			addEcg(e);
		}
	}
	
	private void init8Static(short[][] data, String[] leadString) {
		if(null==data) return ;
		float offsetY = 0;
		// Running y from these offsets: 29, 46, 57, 61, and so on. The loop runs over
		// leadString.length, so data and this array must cover every label. The values equal
		// EcgReportConstant.offsetarray_12.
		float[] offsetArray = {28,16,10,3,15,15,5,11,19,18,16,15};
		for (int i = 0;i < leadString.length; i++) {
			offsetY +=(offsetArray[i]+1);
			EcgLeadElement e = ElementFactory.makeEcgLeadElement(leadString[i], data[i],getEcgLeadTagLeft(), offsetY);
			addEcg(e);
		}
	}
	
	
	/**
	 * The single place where lead elements enter the body list.
	 */
	private void addEcg(EcgLeadElement e) {
		addElementInBody(e);
	}

	@Override
	protected void addBackgroundElements(
			LinkedList<Element> backgroundElements2) {
		super.addBackgroundElements(backgroundElements2);
		
		int height = paper.getHeightMM();
		int width = paper.getWidthMM();
		
		RectF rect = new RectF();
		// The fill rectangle is the paper inside the margins; on 210 by 297 with margins of 5 it
		// spans (5,5) to (205,292).
		rect.set(margin.left,margin.top,width-margin.right,height-margin.bottom);
		
		backgroundElements2.add(ElementFactory.makeFillBackgroundElement(rect));
	}

	@Override
	protected void addFooterElements(LinkedList<Element> footerElements2) {
		super.addFooterElements(footerElements2);
		
		int mStandLeft = getEcgLeadWaveLeft();
		float speed = this.speed;
		float gain = this.gain;
		/**
		 * 走纸速度 宽度 mWaveRight - mWaveLeft
		 */
		

		int mWaveRight = getEcgLeadWaveRight();
		
		// Whole seconds that fit in the wave width, truncated: 178 / 25 = 7.12 gives 7, so labels
		// run 0s to 7s, with 8 ticks.
		int numXLine = (int)((mWaveRight - mStandLeft)/speed);
		int bottom = paper.getHeightMM() - margin.bottom;
		// Labels sit 3 above the bottom margin line, and each tick runs from that baseline down to
		// the margin line.
		int y = bottom-3;
		for(int i = 0 ; i <= numXLine  ; i++){
			float x = mStandLeft + i * speed;
			footerElements2.add(ElementFactory.makeTextElement(""+i+"s", 2.0f,Color.BLACK,x,y,Paint.Align.CENTER));
			LineElement xl = ElementFactory.makeLineElement(1.0f,0,Color.BLACK,x,y, x, bottom);
			footerElements2.add(xl);
		}
		// A horizontal rule 1.5 below the label baseline, spanning wave left to wave right.
		float lineY = y + 1.5f;
		footerElements2.add(ElementFactory.makeLineElement(1.0f,1,Color.BLACK, mStandLeft, lineY, mWaveRight, lineY));
		
		// Paper size and PPI text, right-aligned 10 short of wave right and 2 below the bottom
		// margin line.
		footerElements2.add(ElementFactory.makeTextElement("("+paper.getWidthMM()+"mm * "+paper.getHeightMM() + " mm)  @ (" + paper.getPPI() +" dpi)", 2.0f,Color.BLACK,mWaveRight-10,bottom+2,Paint.Align.RIGHT));
		
	}

	@Override
	protected void addFrameElements(LinkedList<Element> backgroundElements2) {
		super.addFrameElements(backgroundElements2);
		
		// x_0 is 0.5 inside the right edge; the marks are 2-long strokes at the bottom corners and
		// at the top and bottom of the right edge.
		float x_0 = paper.getWidthMM() - 0.5f;
		int height = paper.getHeightMM();
		float y_0 = height-2;
		float y_1 = height;
		//左侧竖线
		LineElement le_left = ElementFactory.makeLineElement(1.0f,0,Color.BLACK, 0, y_0, 0, y_1);
		//右侧竖线
		LineElement le_right = ElementFactory.makeLineElement(1.0f,0,Color.BLACK, x_0, y_0, x_0, y_1);
		//顶部黑线划线
		LineElement le_top = ElementFactory.makeLineElement(1.0f,0,Color.BLACK, x_0-2, 0,x_0, 0);
		//底部划线
		LineElement le_bottom = ElementFactory.makeLineElement(1.0f,0,Color.BLACK, x_0-2,y_1, x_0, y_1);

		backgroundElements2.add(le_left);
		backgroundElements2.add(le_right);
		backgroundElements2.add(le_top);
		backgroundElements2.add(le_bottom);
		
	}
	
	
	
}
