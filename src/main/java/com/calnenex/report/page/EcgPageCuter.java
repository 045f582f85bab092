package com.calnenex.report.page;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 按页面尺寸把一个导联组切成若干页。
 * 每行宽 widthMm，按走速 speed (mm/s) 容纳 widthMm/speed 秒数据；导联间距 leadSpaceMm，
 * 一页高度 heightMm 可放 heightMm/leadSpaceMm 个导联位，按整组排满为止（至少一组）。
 */
public class EcgPageCuter {

	/**
	 * @param dpi         输出分辨率，版面以毫米计算，此处不用
	 * @param widthMm     心电波形可用宽度 (mm)
	 * @param heightMm    心电区域高度 (mm)
	 * @param leadSpaceMm 导联间距 (mm)，<=0 时取增益的2倍
	 * @param gain        增益 (mm/mV)
	 * @param speed       走速 (mm/s)
	 */
	public ArrayList<EcgPage> buildPagesByHeight(int dpi, float widthMm, float heightMm, float leadSpaceMm, float gain, float speed, EcgLeadGroup group) {
		ArrayList<EcgPage> pages = new ArrayList<EcgPage>();
		ArrayList<EcgLeadData> leads = group.copyData();
		int leadNum = leads.size();
		if (leadNum == 0) {
			return pages;
		}
		float space = leadSpaceMm > 0 ? leadSpaceMm : gain * 2;
		// 一行的采样点数：第 n 点画在 n 个点距处，不能超出宽度
		int rowSamples = (int) (widthMm / speed * group.sampleRate);
		int groupsPerPage = Math.max(1, ((int) (heightMm / space)) / leadNum);

		int length = 0;
		for (EcgLeadData lead : leads) {
			length = Math.max(length, lead.getData().length);
		}

		EcgPage page = null;
		for (int from = group.startIndex; from < length; from += rowSamples) {
			EcgLeadGroup row = new EcgLeadGroup();
			row.set(group.startTimeMsUTC + (long) from * 1000 / group.sampleRate, group.sampleRate, 0, group.baseline);
			for (EcgLeadData lead : leads) {
				short[] data = lead.getData();
				EcgLeadData part = new EcgLeadData();
				part.setTag(lead.getTag());
				part.setData(Arrays.copyOfRange(data, Math.min(from, data.length), Math.min(from + rowSamples, data.length)));
				row.addEcgLeadData(part);
			}
			if (page == null || page.copyData().size() >= groupsPerPage) {
				page = new EcgPage();
				pages.add(page);
			}
			page.addEcgLeadGroup(row);
		}
		return pages;
	}
}
