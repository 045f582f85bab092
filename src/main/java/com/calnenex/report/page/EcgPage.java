/*
 * Holds one page's lead groups in the order added; copyData returns a new list, so adding to it
 * leaves the page unchanged.
 */
package com.calnenex.report.page;

import java.util.ArrayList;

/**
 * 一页打印内容：自上而下排列的若干导联组
 */
public class EcgPage {

	private ArrayList<EcgLeadGroup> groups = new ArrayList<EcgLeadGroup>();

	public void addEcgLeadGroup(EcgLeadGroup group) {
		groups.add(group);
	}

	public ArrayList<EcgLeadGroup> copyData() {
		return new ArrayList<EcgLeadGroup>(groups);
	}
}
