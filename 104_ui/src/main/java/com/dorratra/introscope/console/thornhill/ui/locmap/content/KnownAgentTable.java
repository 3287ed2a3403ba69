/*
 * Keeps a map of hosts and their agents, fed by agent service notifications. startKnownAgentTable
 * registers a notification bound to this table and requests the agent list asynchronously; added
 * and changed agents go through addAgent, removed ones through removeAgent, and
 * stopKnownAgentTable closes the notification, so it needs start to have run first. Agents on
 * hosts whose name starts with the localized calculated-metric host name are ignored. Every read
 * and update of the map synchronizes on the map itself.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostName;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentservice.AAgentNotification;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentNotification;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashMap;

/**
 * Holds the list of all agents known by the EM.
 */
public class KnownAgentTable {

	private static class KnownAgentNotification extends AAgentNotification {
		/**
		 * Encompassing table
		 */
		private final KnownAgentTable fTable;

		private KnownAgentNotification(KnownAgentTable table) {
			fTable = table;
		}

		/**
		 * An agent counts as aged when it is not supplying data; agentChanged takes the same path,
		 * so a change just updates the aged flag of an agent already present.
		 */
		public void agentAdded(ESEAgentIntrinsics agent) {
			boolean aged = !agent.isSupplyingData();
			fTable.addAgent(agent.getAgentName(), aged);
		}

		public void agentRemoved(ESEAgentIntrinsics agent) {
			fTable.removeAgent(agent.getAgentName());
		}

		public void agentChanged(ESEAgentIntrinsics agent) {
			boolean aged = !agent.isSupplyingData();
			fTable.addAgent(agent.getAgentName(), aged);
		}
	}

	/**
	 * Map of known hosts, indexed by HostName
	 */
	private final HashMap<HostName, ContentHost> fHosts = new HashMap<HostName, ContentHost>();

	private AgentNotification fNotification;
	
	private final TypeViewerHelper fHelper;

	private IModuleFeedbackChannel fLog; 
	private IStringLocalizer fStringLocalizer;
	
	public KnownAgentTable(TypeViewerHelper helper) {
		fHelper = helper;
		
		// With a null helper the log and localizer stay null, and isCustomMetricHost then treats
		// no host as custom.
		if (helper != null) {
			fLog = helper.getFeedback();
			fStringLocalizer = helper.getStringLocalizer();
		}	
	}

	public void startKnownAgentTable() {
		fNotification = new AgentNotification(fHelper.getMainPostOffice(), new KnownAgentNotification(this));

		// Connection, service and session failures are only logged at debug level, so the table
		// stays empty and the caller is not told.
		try {
			IAgentService agentService = MessageServiceFactory2
					.getService(fHelper.getMainPostOffice(), IAgentService.class);
			agentService.getAgentsAsync(fHelper.getSessionToken(), fNotification);
		} catch (ConnectionException e) {
			fLog.debug("AgentService cannot connect to EM", e); //$NON-NLS-1$
		} catch (ServiceException e) {
			fLog.debug("AgentService exception", e); //$NON-NLS-1$
		} catch (IllegalSessionException e) {
			fLog.debug("AgentService illegal session", e); //$NON-NLS-1$
		}
	}
	
	public void stopKnownAgentTable() {
		fNotification.close();
	}

	private boolean addHost(ContentHost host) {
		synchronized (fHosts) {
			// True when the map held no entry for this name or held a different object; putting
			// the same instance again gives false.
			return (fHosts.put(host.getHostName(), host) != host);
		}
	}

	private ContentHost getHost(HostName hostName) {
		synchronized (fHosts) {
			return fHosts.get(hostName);
		}
	}
	
	/**
	 * An unknown host is created with the given aged flag and a known one has its flag
	 * overwritten; addAgent always passes false, so a host is marked not aged whenever any of its
	 * agents is added or changed.
	 */
	private ContentHost findOrAddHost(String hostName, boolean aged) {
		final HostName hn = new HostName(hostName);
		ContentHost h = getHost(hn);
		if (h == null) {
			h = new ContentHost(hostName, aged);
			addHost(h);
		} else {
			h.setAged(aged);
		}
		return h;
	}

	/**
	 * Lookup uses the agent part of the name within this host; new agents are created as
	 * ContentAgent, existing ones only get their aged flag updated.
	 */
	private Agent findOrAddAgent(ContentHost host, AgentName agentName, boolean aged) {
		Agent a = host.getAgent(agentName.getAgentName());
		if (a == null) {
			a = new ContentAgent(agentName, aged);
			host.addAgent(a);
		} else {
			a.setAged(aged);
		}
		
		return a;
	}
	
	private boolean isCustomMetricHost(String hostName) {
		
		if (fStringLocalizer != null) {
			final String customHostName = fStringLocalizer.IStringLocalizer_getLocalizedString("Calculated_Metric_Virtual_Host_Name"); //$NON-NLS-1$
			// A prefix match, so any host name that begins with the localized string, whatever
			// follows it, is skipped.
			return hostName.startsWith(customHostName);
		} else {
			return false;
		}
	}
	
	public void addAgent(AgentName agentName, boolean agentAged) {
		String hostName = agentName.getHost();
		
		if (isCustomMetricHost(hostName))
			return;
		
		// Holding the lock across the lookup and the insert keeps two calls from creating separate
		// hosts for one name; the synchronized blocks in getHost and addHost re-enter the same
		// monitor.
		synchronized (fHosts) {
			final ContentHost h = findOrAddHost(hostName, false);
			findOrAddAgent(h, agentName, agentAged);
		}
	}
	
	public void removeAgent(AgentName agentName) {
		
		if (isCustomMetricHost(agentName.getHost()))
			return;
			
		// A missing host or agent is ignored, and the host entry stays in the map even after its
		// last agent is removed.
		final HostName hostName = new HostName(agentName.getHost());

		synchronized (fHosts) {
			final ContentHost h = getHost(hostName);
			if (h != null) {
				final Agent a = h.getAgent(agentName.getAgentName());
				if (a != null) {
					h.removeAgent(a);
				}
			}
		}
	}

	public ContentAgent[] getAgentsForHost(HostName hostName) {
		
		synchronized (fHosts) {
			final ContentHost h = getHost(hostName);
			if (h != null) {
				Agent[] agents = h.getAgents();
				// Each agent is cast to ContentAgent; findOrAddAgent creates every agent it adds
				// as a ContentAgent.
				ContentAgent[] results = new ContentAgent[agents.length];
				for (int i = 0; i < agents.length; i++) {
					results[i] = (ContentAgent) agents[i];
				}
				return results;
			}
		}  	

		// An unknown host gives an empty array rather than null.
		return new ContentAgent[0];
	}
	
}
