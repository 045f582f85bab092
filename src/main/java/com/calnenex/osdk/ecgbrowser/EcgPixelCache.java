/*
 * Keeps one PixelQueue per ECG lead, all of the same width. Multi-lead samples are spread across
 * the queues: add and addAtHead give value i to channel i, and getValue gathers index i from every
 * channel. The scan direction and the current point are read from channel 0, and changeMode sets
 * the direction of every channel so the channels stay in step.
 */
package com.calnenex.osdk.ecgbrowser;

public class EcgPixelCache
{
	PixelQueue[] channels;
	int singleChannelWidth = 0;// 所有的通道数据长度一致

	public EcgPixelCache(int leadCount, int singleChannelWidth)
	{
		// Every channel is created with the same width, which keeps the equal-length rule in the
		// field comment true from the start.
		this.singleChannelWidth = singleChannelWidth;
		channels = new PixelQueue[leadCount];
		if (channels != null)
			for (int i = 0; i < channels.length; i++)
			{
				channels[i] = new PixelQueue(this.singleChannelWidth, 0, true);
			}
	}

	/**
	 * Replaces each queue with its copy and then reads the width back from channel 0, so
	 * singleChannelWidth follows whatever length copy() produces.
	 */
	public void redjust()
	{
		PixelQueue[] tmp = new PixelQueue[this.getChannelsNum()];
		for (int i = 0; i < tmp.length; i++)
		{
			tmp[i] = channels[i].copy();
		}
		channels = tmp;
		singleChannelWidth = channels[0].dataLength;
	}

	public int getChannelsNum()
	{
		return channels.length;
	}

	public void changeMode()
	{
		// The new direction is the opposite of channel 0's current direction, and it is applied to
		// every channel.
		this.changeMode(!channels[0].forward);
	}

	public void changeMode(boolean forward)
	{
		for (int i = 0; i < channels.length; i++)
			channels[i].changeMode(forward);
	}

	public int getPoint()
	{
		if (channels != null && channels[0] != null)
			return channels[0].getPoint();
		return 0;
	}

	public boolean isForward()
	{
		if (channels != null && channels[0] != null)
			return channels[0].isForward();
		return true;
	}

	/**
	 * data needs at least one entry per channel; entries beyond the channel count are ignored.
	 */
	public void add(int[] data)
	{
		for (int i = 0; i < channels.length; i++)
		{
			channels[i].add(data[i]);
		}
	}

	public void addAtHead(int[] data)
	{
		for (int i = 0; i < channels.length; i++)
		{
			channels[i].addAtHead(data[i]);
		}
	}

	public int getSingleChannelWidth()
	{
		return this.singleChannelWidth;
	}

	public PixelQueue[] getChannels()
	{
		return channels;
	}

	/**
	 * With 3 channels and i = 5, the result is [channel0[5], channel1[5], channel2[5]].
	 */
	public int[] getValue(int i)
	{
		int[] result = new int[this.getChannelsNum()];
		for (int j = 0; j < result.length; j++)
			result[j] = channels[j].getValue(i);
		return result;
	}

	public void init()
	{

		for (int i = 0; i < channels.length; i++)
		{
			channels[i].init();
		}
	}
	
	public void print()
	{
	}
}
