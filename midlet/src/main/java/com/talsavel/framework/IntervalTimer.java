package com.talsavel.framework;

/**
 * Holds a start time and the interval it was given; isExpired turns true once the interval has
 * passed and stays true until restart.
 */
public final class IntervalTimer
{
	//Attributes
	long startTime = 0;
	int intervalMs = 0;
	
	boolean expired = false;

	public IntervalTimer(int duration)
	{
		this.startTime  = System.currentTimeMillis();
		this.intervalMs = duration;
		this.expired    = false;
	}

	public final void restart()
	{
		startTime = System.currentTimeMillis();
		expired   = false;
	}

	public final boolean isExpired()
	{
		// Latched: once expired, the clock is not read again until restart.
		if (!expired)
		{
			expired = (System.currentTimeMillis() - startTime >= intervalMs);
		}
		return expired;
	}
}
