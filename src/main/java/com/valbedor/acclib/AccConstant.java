/*
 * Defines a scale constant and three motion-sensitivity presets, each giving AccVector its window
 * length in seconds, its per-sample deviation threshold in percent and its minimum share of
 * deviating samples in percent.
 */
package com.valbedor.acclib;

public interface AccConstant {

	public static final float DEFALUT_BIT_ACC_VALUE = 0.0039F;

	public static enum ACC_SET_GROUP {
		LOW(1),

		MID(2),

		HIGH(3);

		public int accSecond = 1;
		public int accCheckValue = 10;
		public int accMinMoveValue = 60;

		final int type;

		ACC_SET_GROUP(int type) {

			this.type = type;
			// This runs after the field initializers, so each constant's presets replace the
			// defaults.
			applyLevelSettings();

		}

		public int getType() {
			return this.type;
		}

		void applyLevelSettings() {

			/**
			 * accSecond 晃动的时间
			 */
			switch (this.type) {

			/**
			 * 死挺 20 3 20
			 */

			case 1:

				accCheckValue = 20;

				accSecond = 3;

				accMinMoveValue = 20;

				break;
			/**
			 * 低晃动仪器环境下, 15 2 20
			 */
			case 2:
				accCheckValue = 15;

				accSecond = 2;

				accMinMoveValue = 20;
				break;
			/**
			 * 10 1 15
			 */
			case 3:
				accCheckValue = 10;

				accSecond = 1;

				accMinMoveValue = 15;
				break;

			}

		}
	}
}
