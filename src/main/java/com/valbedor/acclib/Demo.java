/*
 * Sets up a detector at MID with five samples per second, raises it to HIGH and feeds it one
 * reading.
 */
package com.valbedor.acclib;

public class Demo {

	Demo() {

		/**
		 * 挺尸状态，2秒间惯性范围 ,每秒钟采样5次
		 */
		AccVector stop = new AccVector(AccConstant.ACC_SET_GROUP.MID, 5);

		/**
		 * 改变为1秒的状态，更加灵敏
		 */
		stop.setLevel(AccConstant.ACC_SET_GROUP.HIGH);

		float value = 1.0f;

		stop.add(value);
	}
}
