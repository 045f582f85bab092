/*
 * Decides how many samples to output each frame from running totals of samples received and sent,
 * using three states. WAIT returns 0 until the backlog reaches bufferLength, NORMAL returns the
 * requested count, and OUTPUT adds extra samples per frame while the backlog exceeds bufferLength.
 * Each check passes the newly received count to a Counter, whose callback widens bufferLength from
 * the spread of the counts it reports. Without setEcgSample, bufferLength stays 0 because the cap
 * is then 0, so WAIT never ends and check always returns 0.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import com.calnenex.common.Counter;

public class CheckOutputAndInput {
	public static int maxBufferedSeconds = 1;
	private int   bufferLength       = 0;
	private int   ecgSample          = 0;
	private int   fps                = 0;
	private int	  addNum             = 0;
	private float addSpeed           = 0;
	private float addNumMore  	     = 0;
	private long  outputStartTime    = 0;
	private long  outputEndTime      = 0;
	private long  lastBufferedNum    = 0;
	private long inputEcgNum         = 0;
	private long outputEcgNum        = 0;
	private int state                = STATE_WAIT;
	
	int maxCount                     = 0;
	int minCount                     = 0;
	
	private Counter counter = new Counter("CheckOutputAndInput");

	public CheckOutputAndInput() {
		counter.setFrameSec(1);
		counter.setCallback(new Counter.CounterCallback() {
			@Override
			public void countNumPerFrame(float countPerFrame) {
				checkMaxBufferLength((int)countPerFrame);
			}
		});
	}
	
	public void setEcgSample (int ecgSample) {
		this.ecgSample = ecgSample;
		if(bufferLength < this.ecgSample) {
			bufferLength = this.ecgSample;
		}
	}
	public void setFPs(int fps) {
		this.fps       = fps;
	}

	public int getBufferLenght () {
		return bufferLength;
	}

	/**
	 * minCount starts at 0 and only moves down, so for non-negative counts diff is the highest
	 * count seen. Example: a highest count of 210 gives 420, which is capped at maxBufferedSeconds
	 * × ecgSample = 200 when ecgSample is 200, so bufferLength becomes 200 if it was lower; it
	 * never shrinks.
	 */
	private void  checkMaxBufferLength (int countPerS) {
		if (countPerS > maxCount) {
			maxCount = countPerS;
		} 

		if (countPerS < minCount) {
			minCount = countPerS;
		}
		
		int diff = Math.abs (maxCount - minCount);
		int maxDiff = diff * 2;
		int max = maxBufferedSeconds * ecgSample;
		
		if (maxDiff > max) {
			maxDiff = max;
		}
		
		if (maxDiff > bufferLength) {
			bufferLength = maxDiff;
			Log.d("CheckOI", "---checkMaxBufferLength--- bufferLength:" + bufferLength + ",diff=" + diff);
		}
	}
	
	public int check (long inputEcgNum,long outputCount,int outputNum) {
		counter.countNum((int)(inputEcgNum - this.inputEcgNum));
		this.inputEcgNum = inputEcgNum;
		this.outputEcgNum = outputCount;

		int count = 0;
		int perFrameCount = ecgSample;

		long BufferedNum      = this.inputEcgNum - this.outputEcgNum;
		switch (state) {
		case STATE_NORMAL: 
		{
			// Example: with ecgSample 200 and bufferLength 200, OUTPUT starts once more than 400
			// samples are waiting; this frame still returns only outputNum.
			if((BufferedNum > (perFrameCount + bufferLength))){
				addNum = 0;
				addNumMore = 0;
				addSpeed = 0;
				outputStartTime = 0;
				outputEndTime = 0;
				lastBufferedNum = 0;
				outputStartTime = System.currentTimeMillis();
				flushSpeed(BufferedNum);
				changeState(STATE_OUTPUT);
			} else if(BufferedNum <= 0) {
				// nothing buffered: output nothing this frame
				changeState(STATE_WAIT);
				break;
			}
			count = outputNum;
		}
		break;
		
		case STATE_OUTPUT:
			if (BufferedNum <= (bufferLength)) {
				changeState(STATE_NORMAL);
				addNum = 0;
				addNumMore = 0;
				addSpeed = 0;
				outputStartTime = 0;
				outputEndTime = 0;
				lastBufferedNum = 0;
			} else {
				flushSpeed(BufferedNum);
				// The fractional part carries over. With addSpeed 2.4, the first frame gives 2
				// extra and leaves 0.4, the next 2.8 gives 2 and leaves 0.8, and then 3.2 gives 3
				// and leaves 0.2.
				float newAdd =  addNumMore + addSpeed;
				addNum = (int) newAdd;
				addNumMore = newAdd - addNum;
			}
			
			count = outputNum + addNum;
			break;

		case STATE_WAIT: {
			if (bufferLength > 0
					&& BufferedNum >= (bufferLength)) {
				changeState(STATE_NORMAL);
			} 
		}
			break;

		default:
			break;
		}

		return count;
	}
	
	private void flushSpeed (long BufferedNum) {
		if(this.lastBufferedNum < BufferedNum) {
			this.lastBufferedNum = BufferedNum;
		}
	    // The division is done on longs before the cast, so it truncates: a peak backlog of 650
	    // with bufferLength 200 gives 450/200 = 2, times ecgSample 200 = 400, over fps 50 = 8
	    // extra per frame. bufferLength is positive here because WAIT ends only when it is, and it
	    // never decreases.
	    float newSpeed = calSpeed ((float)((this.lastBufferedNum - bufferLength) / bufferLength) * ecgSample);
		// The speed only rises during one OUTPUT episode and is reset to 0 when the backlog falls
		// back to bufferLength.
		if(newSpeed > addSpeed) {
			addSpeed = newSpeed;
		}
    }

	private float calSpeed (float bufferNum) {
		return bufferNum / fps;
	}
	
	public void changeState(int newState) {
		// Logs and assigns only on a real transition.
		if(state != newState) {
			long BufferedNum = inputEcgNum - outputEcgNum;
			Log.d("CheckOI", "---changeState--- bufferLength:" + bufferLength + ",bufferedNum:" + BufferedNum);
			Log.d("CheckOI", "---changeState--- oldstate:" +getStateName(state) + ",newstate:" + getStateName(newState));
			state = newState;
		}
	}
    private String getStateName (int state) {
    	switch (state) {
    	case STATE_NORMAL:
    		return "STATE_NORMAL(" + state + ")";
    	case STATE_WAIT:
    		return "STATE_WAIT(" + state + ")";
    	case STATE_OUTPUT:
    		return "STATE_OUTPUT(" + state + ")";
    	}

    	return "UNKNOWN-STATE(" + state + ")";
    }

	public int getState() {
		return state;
	}

	final static public int STATE_NORMAL = 0;
	final static public int STATE_OUTPUT = 1;
	final static public int STATE_WAIT   = 2;
}
