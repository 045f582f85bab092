package com.valbedor.param.ecg;

/**
 * 初始化信息变动监听者
 */
public interface InitInfoStringListener {
	/**
	 * 此信息改变回调
	 * @param whatsIsChange
	 * @param start
	 */
	void infoChanged(int whatsIsChange, int start);
}
