/*
 * Mutable holder for one short field, starting at 501.
 */
package com.valbedor.param.ecg;

public class TempData {
	public short temp=501;
}
