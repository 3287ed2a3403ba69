/*
 * The server's stand-in: the server's (not in this repo) thread dump service, which takes the agents' thread dumps
 * for the console. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.threaddump.common.IAgentThreadDumpService;
import com.dorratra.introscope.threaddump.common.KConstants;
import com.dorratra.introscope.threaddump.common.TDAgentException;
import com.dorratra.introscope.threaddump.common.TDFileInfo;
import com.dorratra.introscope.threaddump.common.WrapperWilyThreaddump;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks an agent for a thread dump through the IAgentThreadDumpService that the agent's ThreadDumpBean registers under
 * its name host|process|agent, and keeps the dumps taken in memory under the names the console gives them (agent name,
 * "_TD_", time), for the console's IThreadDumpService (answered through {@link PartialService}). Its setting
 * <code>standin.threaddump.enable</code> (default true) says whether thread dumps are enabled on the server.
 */
final class ThreadDumpService {

	static final String kEnableProperty = "standin.threaddump.enable";

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final PrintStream fOut;
	private final Map<String, WrapperWilyThreaddump> fDumps = new LinkedHashMap<String, WrapperWilyThreaddump>();

	ThreadDumpService(PostOffice po, SessionManagerService sessions, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fOut = out;
	}

	/**
	 * @return the thread dump of the agent host|process|agent, taken now by the agent
	 */
	WrapperWilyThreaddump takeThreadDump(String fullAgentName, String note)
			throws ConnectionException, ServiceException, TDAgentException {
		WrapperWilyThreaddump dump = MessageServiceFactory.getService(fPostOffice, IAgentThreadDumpService.class, fullAgentName)
				.getThreadDump(fullAgentName, note);
		if (dump != null && !dump.getErrorFlag()) {
			synchronized (fDumps) {
				fDumps.put(getFileName(fullAgentName, dump.getTimestamp()), dump);
			}
		}
		fOut.println("Agent " + fullAgentName + ": thread dump " + (dump == null ? "none" : dump.getErrorFlag() ? "error" : "taken"));
		return dump;
	}

	/**
	 * @return the name the console keeps the dump under: the agent's name with '|', '.' and ' ' as '_', "_TD_", the time
	 */
	static String getFileName(String fullAgentName, long time) {
		return fullAgentName.replace('|', '_').replace('.', '_').replace(' ', '_') + KConstants.kFileStampSeperator + time;
	}

	boolean checkEMThreadDumpEnableProperty(SessionToken session, AgentName agentName) throws ConnectionException {
		checkSession(session);
		return Boolean.parseBoolean(System.getProperty(kEnableProperty, "true"));
	}

	/**
	 * @return whether the agent registered its thread dump service and says it takes dumps
	 */
	boolean isThreadDumpSupported(AgentName agentName) throws ConnectionException {
		boolean supported;
		try {
			supported = MessageServiceFactory.getService(fPostOffice, IAgentThreadDumpService.class,
					agentName.getProcessURLWithoutDomain()).isThreadDumpSupported();
		} catch (ServiceException e) {
			supported = false;
		}
		fOut.println("Agent " + agentName.getProcessURLWithoutDomain() + ": thread dumps " + (supported ? "supported" : "not supported"));
		return supported;
	}

	/**
	 * A dump taken now (the console's "collect"), noted with how and by whom it was asked for.
	 */
	WrapperWilyThreaddump getThreadDump(SessionToken session, AgentName agentName, String creation, String user)
			throws ConnectionException, ServiceException, TDAgentException {
		checkSession(session);
		return takeThreadDump(agentName.getProcessURLWithoutDomain(), creation + " " + user);
	}

	TDFileInfo[] getFileNamesofAgent(SessionToken session, AgentName agentName) throws ConnectionException {
		checkSession(session);
		String prefix = getFileName(agentName.getProcessURLWithoutDomain(), 0);
		prefix = prefix.substring(0, prefix.length() - 1);
		List<TDFileInfo> files = new ArrayList<TDFileInfo>();
		synchronized (fDumps) {
			for (String name : fDumps.keySet()) {
				if (name.startsWith(prefix)) {
					files.add(new TDFileInfo(name, null, 0, 0, false));
				}
			}
		}
		return files.toArray(new TDFileInfo[0]);
	}

	/**
	 * @return a dump taken before, by its name, or null
	 */
	WrapperWilyThreaddump getThreadDump(SessionToken session, TDFileInfo file, AgentName agentName) throws ConnectionException {
		checkSession(session);
		synchronized (fDumps) {
			return fDumps.get(file.getFFilename());
		}
	}

	private void checkSession(SessionToken session) throws ConnectionException {
		try {
			fSessions.getSession(session);
		} catch (IllegalSessionException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}
}
