/*
 * The server's stand-in: the console service of the server (not in this repo), which the desktop console checks
 * when it logs in. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.server.beans.console.ConsoleEventNotification;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the console the version of the console protocol the stand-in speaks, ends its session at its logout and
 * shuts the stand-in down at its request.
 */
final class ConsoleService implements IConsoleService {

	/** the callbacks of the consoles that registered, by session */
	private final Map<SessionToken, ConsoleEventNotification> fConsoles = new HashMap<SessionToken, ConsoleEventNotification>();

	private final SessionManagerService fSessions;
	private final PrintStream fOut;
	/** shuts the stand-in down once the caller has its answer **/
	private final Runnable fShutDown;

	ConsoleService(SessionManagerService sessions, PrintStream out, Runnable shutDown) {
		fSessions = sessions;
		fOut = out;
		fShutDown = shutDown;
	}

	public int getConsoleServiceVersion() {
		return kConsoleServiceVersion;
	}

	/**
	 * Keeps the console's callback; the stand-in holds no constructs, so it has no events to send it yet.
	 */
	public synchronized void registerConsoleAndGetEvents(SessionToken aSession, ConsoleEventNotification aNotification) {
		fConsoles.put(aSession, aNotification);
	}

	public void consoleConstructed(SessionToken aSession) {
		throw unsupported();
	}

	/**
	 * @return the name of the stand-in's host (the maps show it)
	 */
	public String getFullyQualifiedEMHostName() {
		return java.net.InetAddress.getLoopbackAddress().getCanonicalHostName();
	}

	/**
	 * The stand-in shuts down after its answer: its consoles and agents see the server go.
	 */
	public void shutDownEM(SessionToken aSession) throws IllegalSessionException {
		fOut.println("Shut down by user " + fSessions.getUser(aSession));
		fShutDown.run();
	}

	public void ping() {
		throw unsupported();
	}

	/**
	 * Ends the console's session.
	 */
	public synchronized void logout(SessionToken aSession) {
		fConsoles.remove(aSession);
		fSessions.releaseToken(aSession);
	}

	public void testAlertActionImmediately(SessionToken aSessionToken, ESEAlertActionID aAlertActionId) {
		throw unsupported();
	}

	public boolean isCollector() {
		throw unsupported();
	}

	public TimeMarker getCurrentHarvestTime() {
		throw unsupported();
	}

	public Locale getServerLocale() {
		return Locale.getDefault();
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("The server stand-in serves the console's login only");
	}
}
