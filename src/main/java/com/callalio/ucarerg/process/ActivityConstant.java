/*
 * Maps an activity type number to its display name by indexing a fixed name table, and gives an
 * empty string for numbers outside it.
 */
package com.callalio.ucarerg.process;

/**
 * 运动相关常量的辅助类
 *
 */
public class ActivityConstant {
	
	/** 运动类型的名称 **/
	final static  String[] activityTypeNames = {
		"","走","站/坐","跑","躺","摔倒"
	};
	/**
	 * 根据运动类型返回它的名称
	 * @param activityType 运动类型
	 * @return 运动的名称
	 */
	public static String getTypeName(int activityType){
		int length = activityTypeNames.length; 
		// Index 0 is rejected along with negatives and numbers at or past the table length, so
		// only 1 to length-1 read the table.
		if(activityType>0&&activityType<length){
			return activityTypeNames[activityType];
		}
		return "";
	}
}
