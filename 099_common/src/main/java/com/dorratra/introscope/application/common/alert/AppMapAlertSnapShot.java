package com.dorratra.introscope.application.common.alert;

import com.dorratra.introscope.spec.metric.Metric;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** WARNING: This class should never be exposed to any non-admin clients.
 *
 * A vehicle for sending an Alert Snapshot back to an Appmap
 *
 *
 */

public class AppMapAlertSnapShot
implements Externalizable
{
	private Metric fMetric;
	private int fStatus;
	private boolean fBlackedOut;

	/**
	 * Default constructor (for reflection)
	 **/
	public AppMapAlertSnapShot()
	{
		// Externalizable creates the instance through this public no-arg constructor, then
		// readExternal fills the fields.
		super();
	}
	/**
	 * @param metric The performance problem metric
	 * @param status The perf problem status
	 * @param blackedOut Is the alert blacked out
	 */
	public AppMapAlertSnapShot(
			final Metric metric,
			final int status,
			final boolean blackedOut
	)
	{
		super();
		fMetric = metric;
		fStatus = status;
		fBlackedOut = blackedOut;
	}
	/**
	 * @return Returns the metric.
	 */
	public Metric getMetric()
	{
		return fMetric;
	}
	/**
	 * @return Returns the status.
	 */
	public int getStatus()
	{
		return fStatus;
	}
	/**
	 * @return Returns if it is blacked out.
	 */
	public boolean isBlackedOut()
	{
		return fBlackedOut;
	}
	/** @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(
			final ObjectInput in
	)
	throws IOException, ClassNotFoundException
	{
		// Order must match writeExternal: metric object, then status int, then blacked-out flag.
		// Changing one side alone misreads the stream.
		fMetric = (Metric)in.readObject();
		fStatus = in.readInt();
		fBlackedOut = in.readBoolean();
	}
	/** @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(
			final ObjectOutput out
	)
	throws IOException
	{
		// Any field added here must be read back in the same position in readExternal.
		out.writeObject(fMetric);
		out.writeInt(fStatus);
		out.writeBoolean(fBlackedOut);
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		final StringBuilder strBldr = new StringBuilder("Class:  AppMapAlertSnapShot");
		strBldr.append("\n\tMetric:        [").append(fMetric).append("]")
			.append("\n\tStatus:       [").append(fStatus).append("]")
			.append("\n\tBlacked Out:  [").append(fBlackedOut).append("]");
		return strBldr.toString();
	}
}
