package com.talsavel.framework;

/**
 * Holds a start time and a fixed interval of one second.
 */
public final class IntervalTimer
{
	//Attributes
	long startTime = 0;
	int intervalMs = 0;
	
	boolean expired = false;

	/**
	 * intervalMs is always 1000, whatever duration is passed.
	 */
	public IntervalTimer(int duration)
	{
		this.startTime  = System.currentTimeMillis();
		this.intervalMs = 1000;
		this.expired    = false;
	}

	public final void restart()
	{
		startTime = System.currentTimeMillis();
		expired   = false;
	}
}
