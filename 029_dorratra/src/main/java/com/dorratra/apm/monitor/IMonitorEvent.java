package com.dorratra.apm.monitor;

/**
 * An event of one of the server's monitors: a limit that was reached (and may since have been
 * cleared) on a component of a server.
 */
public interface IMonitorEvent
{
	public String getName();

	public String getDescription();

	public String getLocalizedHelpText();

	/**
	 * @return the value that reached the threshold
	 */
	public Number getValue();

	public Number getThreshold();

	/**
	 * @return the component the event comes from
	 */
	public String getSource();

	/**
	 * @return false once the limit is no longer reached
	 */
	public boolean isActive();

	/**
	 * @return when the limit was last reached, in milliseconds since the epoch
	 */
	public long getLatestClampedTime();

	public IMonitorEventContext getClampContext();

	/**
	 * @return the server the event happened on
	 */
	public CollectorInfo getCollectorInfo();
}
