/*
 * Declares the display settings a playback ECG view accepts: grid visibility and colours, channel
 * spacing, trace, tag and standard-line colours, anti-aliasing and background.
 */
package com.valbedor.param.ecg;

/**
 * 功能：用于回放界面
 * 用来设置心电可视化界面的一些默认属性
 *
 */
public interface EcgBrowserInterface{
	/**
	 * 设置网格是否可显示
	 * @param visible
	 */
	void setGridVisible(boolean visible);
	void setGridColor(int majorGridColor,int minorGridColor);
	void setChannalSpaceHeigth(float channalSpaceHeight);
	void setEcgColor(int ecgColor);
	void setAntiAlias(boolean antiAlias);
	void setTagColor(int tagColor);//标记的颜色
	void setBackgroundColor(int bgColor);
	void setStandRectVisible(boolean visible);
	void setStandLineColor(int standLineColor);
}
