/*
 * Contract for a layout that emits its background, body, header and footer parts and exposes its
 * paper, gain, speed and bit value.
 */
package com.valbedor.paper.layout;

import com.valbedor.paper.EcgBitValue;
import com.valbedor.paper.Paper;

/**
 * PaperLayout,
 * 	实现此接口即可定义自己的布局;
 * 	通过覆写prepareRender构造自己所需的布局
 * @see BasePaperLayout
 */
public interface PaperLayout {
	/**
	 * 便于覆写prepareRender实现自己的布局结构
	 */
	void background();
	 
	void body();

	void pageHeader();

	void pageFooter();
	
	EcgBitValue getEcgBitValue();
	/*
	 * 纸的属性
	 */
	Paper getPaper();
	
	float getGain();
	
	float getSpeed();
}
