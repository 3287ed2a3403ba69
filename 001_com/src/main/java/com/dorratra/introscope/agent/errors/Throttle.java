package com.dorratra.introscope.agent.errors;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * Manages limiting the number of errors flagged within some time period
 *
 */
public class Throttle implements ITimestampedRunnable
{
	private int							throttle;
	private int							currentCount;
	private final IModuleFeedbackChannel feedbackChannel;	// used to warn when the throttle is reached


	public Throttle (IntervalHeartbeat heart, IModuleFeedbackChannel feedback, int _throttle)
	{
		feedbackChannel = feedback;
		throttle = _throttle;
		currentCount = 0;
		// The heartbeat resets the count every 15 * 1000 ms, so the throttle limits flagged errors
		// per 15-second window.
		heart.addBehavior (this, "Throttle clear", true, 15 * 1000, false);
	}

    public void ITimestampedRunnable_execute (long doNotUseClockMillis)
    {
    	synchronized (this)
    	{
    		currentCount = 0;
    	}
    }

    /**
     * Checks the limit without using up a slot, unlike request.
     */
    public boolean peekIsOK ()
    {
    	synchronized (this)
    	{
    		return (currentCount < throttle);
    	}
    }

	public void setThrottle (int throttle)
	{
		synchronized (this)
		{
			this.throttle = throttle;
		}
	}

	/**
	 * Returns true if an error should be flagged, false once the threshold has been reached.
	 */
	public boolean request ()
	{
		int prevCount = 0;

		synchronized (this)
		{
			// Post-increment yields the count before this request. With throttle 10, requests see
			// 0..9 and pass; the 11th sees 10, warns once and is refused; later ones are refused
			// silently until the reset.
			prevCount = currentCount++;
		}

		if (prevCount == throttle)
		{
			feedbackChannel.warn (
											  "Temporarily throttling the errors sent because more than "
											+ throttle
											+ " have occurred in a short time");
		}

		return (prevCount < throttle);
	}

	public String toString ()
	{
		return String.valueOf (throttle);
	}
}
