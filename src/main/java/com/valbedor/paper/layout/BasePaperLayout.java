/*
 * Collects page elements into four lists (background, header, footer, body), and prepareRender
 * passes them all to the inherited Content via add, in the order background, body, header, footer.
 * The user-info header items and the hook-made footer items are also kept in private lists, so
 * each prepareRender call first removes the previous generated items and then adds new ones, while
 * items added through the addElementIn methods stay. Subclasses fill the background, frame and
 * footer by overriding the three protected hooks, which are empty here. Call init before
 * prepareRender so the paper, user info, gain and speed are set.
 */
package com.valbedor.paper.layout;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Rect;

import com.valbedor.paper.Content;
import com.valbedor.paper.EcgBitValue;
import com.valbedor.paper.Element;
import com.valbedor.paper.ElementFactory;
import com.valbedor.paper.Paper;
import com.valbedor.paper.UserInfo;

import java.util.LinkedList;

public class BasePaperLayout extends Content implements PaperLayout {
	
	/**
	 * Used until init replaces it; every width and height lookup below reads whichever paper is
	 * current.
	 */
	Paper paper = Paper.PAPER_TYPE.A4.getType(); //默认
	
	/**
	 * Speed and gain appear in the header as mm/s and mm/mV; EcgLayout also uses speed as the
	 * spacing between its footer second marks.
	 */
	float speed=25f;
	float gain=10f;
	EcgBitValue ecgBitValue;
	
	UserInfo userInfo=null;
	Rect margin = new Rect(5, 5, 5, 5);
	
	/**
	 * Height of the header text, also added to each row's y to get the text baseline; EcgLayout
	 * raises it to 5.
	 */
	int textSize = 3;
	
	/**
	 * 心电绘图左边开始位置
	 */
	int ecgLeadTagLeft = 15;
	/**
	 * With the defaults, tag left is 15, stand left is 22 and wave left is 27; on a paper 210
	 * wide, wave right is 205.
	 */
	int ecgLeadStandOffset = 7;
	int ecgLeadWaveOffset = 5;
	int ecgLeadWaveRightMargin = 5;
	
	/**
	 * 心电绘制范围宽度
	 * @return
	 */
	public int getEcgWidth(){
		// Worked example: 205 - 27 = 178 for the defaults on a paper 210 wide.
		return getEcgLeadWaveRight()-getEcgLeadWaveLeft();
	}
	
	/**
	 * 心电标签左边开始位置
	 * @return
	 */
	public int getEcgLeadTagLeft(){
		return ecgLeadTagLeft;
	}
	
	/**
	 * 心电走纸定标左边开始位置
	 * @return
	 */
	public int getEcgLeadStandLeft(){
		return ecgLeadTagLeft + ecgLeadStandOffset;
	}
	
	/**
	 * 心电波形开始位置
	 * @return
	 */
	public int getEcgLeadWaveLeft(){
		return getEcgLeadStandLeft() + ecgLeadWaveOffset;
	}
	
	/**
	 * 心电波形最右侧位置
	 * @return
	 */
	public int getEcgLeadWaveRight(){
		return paper.getWidthMM() - ecgLeadWaveRightMargin;
	}
	
	
	/**
	 * element lists drawn in background, header, footer and body.
	 */
	LinkedList<Element> backgroundElements = new LinkedList<Element>();
	LinkedList<Element> headerElements = new LinkedList<Element>();
	LinkedList<Element> footerElements = new LinkedList<Element>();
	LinkedList<Element> bodyElements = new LinkedList<Element>();
	/**
	 * These private lists remember which header and footer items prepareRender generated, so the
	 * next call can remove exactly those items.
	 */
	private LinkedList<Element> userInfoElements = new LinkedList<Element>();
	private LinkedList<Element> madeFooterElements = new LinkedList<Element>();
	
	/**
	 * Replaces all five settings; a null user info means no user header is generated.
	 */
	public void init(Paper defaultPaper,UserInfo paramUserInfo,EcgBitValue paramEcgBitValue,float gain,float speed){
		this.paper = defaultPaper;
		this.userInfo = paramUserInfo;
		this.speed = speed;
		this.gain = gain;
		this.ecgBitValue = paramEcgBitValue;
	}
	
	/**
	 * Items are added to Content in header-list order, so adding at the front places an item ahead
	 * of everything already queued.
	 */
	public void addElementInHeaderFirst(Element element) {
		headerElements.addFirst(element);
	}
	
	public void addElementInHeaderLast(Element element) {
		headerElements.addLast(element);
	}
	
	
	public void addElementInFoot(Element element) {
		footerElements.add(element);
	}
	
	public void addElementInBody(Element element) {
		bodyElements.add(element);
	}
	
	
	/**
	 * all initialization  in prepareRender.
	 */
	public void prepareRender() {
		// The inherited clear() is called first, then removeAll drops last call's user-info items,
		// so repeated calls do not stack duplicates.
		clear();
		
		headerElements.removeAll(userInfoElements);
		userInfoElements.clear();
		fillUserInfo(userInfoElements);
		headerElements.addAll(userInfoElements);
		
		// This list is rebuilt from scratch each time, because only the hooks fill it and no
		// public method adds to it here.
		backgroundElements.clear();
		footerElements.removeAll(madeFooterElements);
		madeFooterElements.clear();
		// Background hook runs before the frame hook, so frame items come later in the list and
		// are added after the fill.
		addBackgroundElements(backgroundElements);
		addFrameElements(backgroundElements);
		addFooterElements(madeFooterElements);
		footerElements.addAll(madeFooterElements);
		
		// Add order: background, then body, then header, then footer.
		background();
		body();
		pageHeader();
		pageFooter();
	}
	
	/**
	 * fill head UserInfo to headerElements list
	 * @param headerList
	 */
	private void fillUserInfo(LinkedList<Element> headerList){
		// Without user info, no header items are generated.
		if(null==userInfo)return ;
		int y = margin.top;
		int mPaperHeight = paper.getHeightMM();
		
		// The time and the gain/speed text sit on a second row, 4 below the top margin; with
		// margin 5 and text size 3, the baselines are 8 for the first row and 12 for the second.
		y += 4;
		headerList.add(ElementFactory.makeTextElement(userInfo.time,textSize,Color.BLACK,0,y+textSize,Align.LEFT));
		
		mPaperHeight = paper.getHeightMM();
		// Float concatenation gives text such as "10.0mm/mV   25.0mm/s", right-aligned 5 in from
		// the paper's right edge.
		headerList.add(ElementFactory.makeTextElement(""+gain+"mm/mV"+"   "+""+speed+"mm/s",textSize,Color.BLACK,paper.getWidthMM()-5,y+textSize,Align.RIGHT));
		
		
		//id
		y=margin.top;
		headerList.add(ElementFactory.makeTextElement("ID:"+userInfo.id,textSize,Color.BLACK,0,y+textSize,Align.LEFT));
		
		//name
		headerList.add(ElementFactory.makeTextElement("姓名："+userInfo.name,textSize,Color.BLACK,50,y+textSize,Align.LEFT));
		
		//sex
		headerList.add(ElementFactory.makeTextElement("性别："+userInfo.sex,textSize,Color.BLACK,80,y+textSize,Align.LEFT));
		
		//age
		headerList.add(ElementFactory.makeTextElement("年龄："+userInfo.age,textSize,Color.BLACK,110,y+textSize,Align.LEFT));
		
		//hr
		headerList.add(ElementFactory.makeTextElement("HR:"+userInfo.hr,textSize,Color.BLACK,140,y+textSize,Align.LEFT));
	}

	/**
	 * fill  with background elements.
	 */
	protected void addBackgroundElements(
			LinkedList<Element> backgroundElements2) {

	}

	/**
	 * add frame of paper to background elements
	 */
	protected void addFrameElements(LinkedList<Element> backgroundElements2) {
	}

	/**
	 * add footer info to footer elements
	 * */
	protected void addFooterElements(LinkedList<Element> footerElements2) {
	}

	public EcgBitValue getEcgBitValue(){
		return this.ecgBitValue;
	}
	
	public Paper getPaper() {
		return paper;
	}

	public float getGain() {
		return gain;
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * Passes each body element to Content in list order; body(), pageHeader(), pageFooter() and
	 * background() all work the same way.
	 */
	public void body() {
		for(Element e:bodyElements){
			add(e);
		}
	}

	public void pageHeader() {
		for(Element e:headerElements){
			add(e);
		}
	}

	public void pageFooter() {
		for(Element e:footerElements){
			add(e);
		}
	}

	public void background() {
		for(Element e:backgroundElements){
			add(e);
		}
	}

}
