/*
 * Detects movement from acceleration magnitudes kept in a ring buffer of second × sample readings.
 * Each add stores a value, takes the mean of the valid entries and counts the entries that deviate
 * from it by at least mCheckValue percent. It reports movement when that count is at least
 * mAccMinMoveValue percent of the entries. setLevel copies a preset's three values into this
 * state.
 */
package com.valbedor.acclib;

public class AccVector {

	private AccConstant.ACC_SET_GROUP level = AccConstant.ACC_SET_GROUP.MID;

	private float[] accVectorSumList;

	private int point = 0;

	/**
	 * acc会被数组初始化
	 */
	private int second = 1;

	private int mSample = 5;

	private int mCheckValue = 10;

	private int mCheckValueNum = 0;

	private int mAccMinMoveValue = 0;

	int dynamicAcc = 0;

	float lastSample = 0f;

	boolean filled = false;

	boolean moved = false;

	public AccVector(int second, int sample) {
		this.mSample = sample;
		init(second);
	}

	public AccVector(AccConstant.ACC_SET_GROUP level, int sample) {
		this.mSample = sample;
		setLevel(level);
	}

	public void setLevel(AccConstant.ACC_SET_GROUP level) {

		this.level = level;

		init(this.level.accSecond);

		setCheckValue(this.level.accCheckValue);

		setmAccMinMoveValue(this.level.accMinMoveValue);

	}

	public int getSecond() {
		return second;
	}

	public int getmAccMinMoveValue() {
		return mAccMinMoveValue;
	}

	public void setmAccMinMoveValue(int mAccMinMoveValue) {
		this.mAccMinMoveValue = mAccMinMoveValue;
	}

	public int getmCheckValueNum() {
		return mCheckValueNum;
	}

	public synchronized String getResult() {
		return mCheckValueNum + "/" + accVectorSumList.length;
	}

	public int getDynamicAcc() {
		return dynamicAcc;
	}

	public int getCheckValue() {
		return mCheckValue;
	}

	public void setCheckValue(int mCheckValue) {
		this.mCheckValue = mCheckValue;
	}

	public synchronized void init(int second) {
		this.second = second;
		point = 0;
		filled = false;
		moved = false;
		// Replacing the window drops all history; a zero length makes add throw
		// ArrayIndexOutOfBoundsException.
		accVectorSumList = new float[second * mSample];
	}

	public synchronized boolean add(float sample) {

		accVectorSumList[point] = sample;
		lastSample = sample;
		point++;

		if (point >= accVectorSumList.length) {
			if (!filled)
				filled = true;
			point = 0;
		}
		return check();

	}

	public synchronized boolean add(float x, float y, float z) {

		float p = vectorSum(x, y, z);

		return add(p);
	}

	public static float vectorSum(float x, float y, float z) {
		float sum = (float) Math.sqrt((x * x + y * y + z * z));
		return sum;
	}

	public static float floatAcc(int p, float b) {
		return p * b;
	}

	public boolean isMoved() {
		return moved;
	}

	private boolean check() {

		int n = accVectorSumList.length;

		if (!filled) {

			// Before the first wrap, only the first point entries hold samples.
			n = point;

		}

		float average = 0;

		for (int i = 0; i < n; i++) {
			average = average + accVectorSumList[i];
		}

		// Keeps getChange from dividing by zero when all samples are zero.
		if (average == 0f) {

			average = 0.0001f;

		}

		average = average / n;

		// Deviation of the newest sample from the mean, exposed by getDynamicAcc.
		dynamicAcc = getChange(average, lastSample);

		int result = 0;

		for (int i = 0; i < n; i++) {

			int dPer = getChange(average, accVectorSumList[i]);
			if (dPer >= mCheckValue) {

				result++;

			}
		}

		mCheckValueNum = result;

		// For example, MID at 5 samples per second gives n = 10; 3 deviating entries give 30,
		// which is at least 20, so moved is true.
		int moveAvg = result * 100 / n;

		moved = moveAvg >= mAccMinMoveValue;

		return moved;

	}

	private int getChange(float standardP, float p) {

		// Percent distance from the mean, rounded: a mean of 1.0 and a sample of 1.2 give 20.
		float changePer = (Math.abs((standardP - p)) / standardP) * 100;
		return Math.round(changePer);

	}
}
