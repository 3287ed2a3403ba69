package com.dorratra.introscope.client;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Classes implementing this abstract class may listen to firings of connection
 * events. However, do <u>not</u> attempt to make any synchronous calls to the
 * connection manager from the {@link #connected(PostOffice)} or
 * {@link #sessionCreated(PostOffice, SessionToken)} method. It can lead to
 * deadlocks. The {@link #disconnected()} and {@link #disconnecting()} methods
 * are safe, however. All methods get called through the notification executor
 * of the connection manager.
 */
public abstract class AConnectionListener implements Comparable {

	/**
	 * Constant indicating the default value to use for the order.
	 */
	public final static int kDefaultOrder = 100;

	/**
	 * Constructor. Uses default order.
	 */
	public AConnectionListener() {
		this(kDefaultOrder);
	}

	/**
	 * Constructor.
	 * 
	 * @param order The order in which this listener is notified.
	 */
	public AConnectionListener(int order) {
		// Lower orders sort first. For example, 50 comes before the default 100.
		fOrder = order;
	}

	/**
	 * The connection has been made.
	 * @param postOffice The postoffice.
	 */
	public void connected(PostOffice postOffice) {
		// nothing
	}

	/**
	 * A session with the server has been created.
	 * @param postOffice The postoffice.
	 * @param sessionToken The sessiontoken.
	 */
	public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
		// nothing
	}

	/**
	 * The connection is still intact, but is in the process of disconnecting.
	 */
	public void disconnecting() {
		// nothing
	}

	/**
	 * The connection has been severed.
	 */
	public void disconnected() {
		// nothing
	}

	private final int fOrder;

	public int order() {
		return fOrder;
	}

	/**
	 * ConnectionListenerList keeps listeners in a TreeSet ordered by this method. A result of 0
	 * makes the set treat two listeners as one, so only equal listeners may compare as 0.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof AConnectionListener)) {
			// A non-listener always sorts as smaller, whichever side it is on.
			return -1;
		}
		AConnectionListener other = (AConnectionListener) o;
		// The difference of the two orders. For example, 100 - 50 = 50, so this listener sorts
		// after the one with order 50.
		int val = fOrder - other.fOrder;
		if (val == 0) {
			// same order: fall back to identity so distinct listeners are kept apart
			String thisObject = getClass().getName() + "@" + Integer.toHexString(hashCode());
			String otherObject = o.getClass().getName() + "@" + Integer.toHexString(o.hashCode());
			return o.equals(this) ? 0 : thisObject.compareTo(otherObject);
		}
		return val;
	}

}
