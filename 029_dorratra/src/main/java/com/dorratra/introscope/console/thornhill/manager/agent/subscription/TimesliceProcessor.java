/*
 * Gathers the distinct handlers of the subscriptions due in one quantum and calls their timeslice
 * start and finish callbacks. Each pass runs over a snapshot array of those handlers.
 */
package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TimesliceProcessor {
	/**
	 * Keyed by the handler itself, so a handler shared by several subscriptions is called once per
	 * pass.
	 */
	private Hashtable fTable = new Hashtable();
		
	public TimesliceProcessor() {
		super();
	}

	public void addSubscriptionHandler(ITimesliceSubscription handler) {
		if (!fTable.containsKey(handler)) {
			fTable.put(handler, handler);
		}
	}
	
	public void runStartHandlers(long qIndex) {
		ITimesliceSubscription[] handlers = getMembers();
		for (int i = 0; i < handlers.length; i++) {
			// Each handler's failure is caught and printed, so the remaining handlers still get
			// the callback.
			try {
				handlers[i].ITimesliceSubscription_timesliceStart(qIndex);
			}
			catch (Throwable t) {
				System.out.println("Subscription tsstart handler threw unexpectedly: " + t.getMessage());
				t.printStackTrace();
			}
		}
	}
	
	public void runFinishHandlers(long qIndex) {
		ITimesliceSubscription[] handlers = getMembers();
		for (int i = 0; i < handlers.length; i++) {
			try {
				handlers[i].ITimesliceSubscription_timesliceFinish(qIndex);
			}
			catch (Throwable t) {
				System.out.println("Subscription tsfinish handler threw unexpectedly: " + t.getMessage());
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the handlers into an array in hashtable order, not insertion order.
	 */
	private ITimesliceSubscription[] getMembers() {
		Enumeration hashEnum = fTable.elements();
		Vector thornhillVector = new Vector();
		while (hashEnum.hasMoreElements()) {
			thornhillVector.addElement(hashEnum.nextElement());
		}
		
		ITimesliceSubscription[] dataHandlers = new ITimesliceSubscription[thornhillVector.size()];
		thornhillVector.copyInto(dataHandlers);
		
		return dataHandlers;
	}
}
