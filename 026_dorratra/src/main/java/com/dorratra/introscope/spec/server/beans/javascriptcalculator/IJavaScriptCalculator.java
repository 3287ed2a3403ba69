package com.dorratra.introscope.spec.server.beans.javascriptcalculator;

import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Interface to receive/sent messages about JavaScript Calculators
 */
public interface IJavaScriptCalculator extends IMessageService {

	/**
	 * Sent JavaScript Calculators to Workstation.
	 * @param token
	 * @param fEvent
	 * @throws IllegalActivityException
	 * @throws ConnectionException
	 */
	public void initialJavaScriptCalculators(SessionToken token, JavaScriptCalculatorEvent[] fEvent) throws IllegalActivityException, ConnectionException;

	/**
	 * Handles a single JavaScript Calculator event.
	 * @param token
	 * @param fEvent
	 * @throws IllegalActivityException
	 * @throws ConnectionException
	 */
	public void handleJavaScriptCalculatorEvent(SessionToken token, JavaScriptCalculatorEvent fEvent) throws IllegalActivityException, ConnectionException;
}
