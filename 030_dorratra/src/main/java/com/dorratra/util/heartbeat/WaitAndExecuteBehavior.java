package com.dorratra.util.heartbeat;

/**
 * Registers itself on the heartbeat when made and calls {@link #execute()} every wait
 * milliseconds until it returns true, for work that must wait for a condition (such as a server
 * connection) and then be done once.
 */
public abstract class WaitAndExecuteBehavior implements ITimestampedRunnable
{
	private final IntervalHeartbeat fHeartbeat;
	private volatile IRegisteredBehavior fBehavior;
	private volatile boolean fKilled;

	public WaitAndExecuteBehavior(IntervalHeartbeat register, long wait, String name)
	{
		fHeartbeat = register;
		fBehavior = register.addBehavior(this, name, true, wait, false);
	}

	/**
	 * @return true when the work is done and the behavior should stop
	 */
	protected abstract boolean execute();

	public final void ITimestampedRunnable_execute(long nowInMillis)
	{
		if (fKilled)
		{
			// Killed before the registration handle was stored: take it off now.
			fHeartbeat.removeBehavior(fBehavior);
		}
		else if (execute())
		{
			kill();
		}
	}

	/**
	 * Takes the behavior off the heartbeat; it runs no more.
	 */
	public void kill()
	{
		fKilled = true;
		fHeartbeat.removeBehavior(fBehavior);
	}
}
